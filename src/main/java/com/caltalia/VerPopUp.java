package com.caltalia;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class VerPopUp extends AppCompatActivity {
    public String UrlWeb = "http://www.appserver.example/AplicacionesAndroidPublicadas/";
    String urlPorVisitar = "";
    String urlPrincipal = "";
    private ProgressBar progressBarLoadingWeb;
    String CargaCompleta = "No";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver_pop_up);

        //Recogemos los datos iniciales, en este caso la url por visitar
        Intent intent = getIntent();
        urlPorVisitar = intent.getStringExtra("urlPorVisitar");

        //para saber si la url es interna o externa
        if (urlPorVisitar.contains("popUpInterno")) {
            urlPorVisitar = UrlWeb+urlPorVisitar;
        }

        if (urlPorVisitar.contains("ver_galeriaFotos_iframe")) {
            urlPorVisitar = UrlWeb + urlPorVisitar;
        }
        if (urlPorVisitar.contains("ver_galeriaVideos_iframe")) {
            urlPorVisitar = UrlWeb + urlPorVisitar;
        }
        urlPrincipal = urlPorVisitar; //usaremos esto como link en caso de falla de conexion


        //aqui el PopUp donde se lleva el parametro muestratexto
        CargarURL(urlPorVisitar);

        //para poder recuperar el texto para mostrar, con el separador
        if (urlPorVisitar.contains("muestratexto=")) {
            String[] CriterioArray = urlPorVisitar.split("muestratexto=");
            int tamanio = CriterioArray.length;
            if (tamanio > 1) {
                String s = CriterioArray[1];
                Toast toast1 = Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG);
                toast1.show();
            }
        }


    }

    private void CargarURL(String urlPorVisitar) {

        progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBar);  //ProgrssBar donde aparece el loading
        progressBarLoadingWeb.setVisibility(View.VISIBLE);
        final WebView webView = (WebView) findViewById(R.id.webviewExterna);
        webView.getSettings().setJavaScriptEnabled(true);   //habilitamos el acceso a js
        webView.setWebViewClient(new WebViewClient() {

            //Evento que nos permite tomar control de los redireccionamientos
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean gestionado = true;
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    String valor = url.replaceFirst("mailto:", "");
                    String emailTo = valor.trim();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
                    startActivity(intent);
                } else if (url.startsWith("gotomarket:")) {
                    //'market://details?id=com.example.android'
                    String valor = url.replaceFirst("gotomarket:", "");
                    String appPackageName = valor.trim();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } else if (url.startsWith("muestratexto:")) {
                    String valor = url.replaceFirst("muestratexto:", "");
                    String s = valor.trim();
                    Toast toast1 = Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG);
                    toast1.show();

                } else if (url.startsWith("reloadwifi:")) {
                    CheckNetworkState();

                    CargarURL(urlPrincipal); //volvemos a cargar la url inicial


                } else if (url.startsWith("recargarprincipal:")) {

                    String valor = url.replaceFirst("recargarprincipal:", "");
                    String s = valor.trim();
                    Intent i = new Intent(getApplicationContext(), Principal.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    i.putExtra("urlDondeIr", s);
                    startActivity(i); //llamo a la segunda actividad

                    finish();   //termine el actual para que siempre quede la principal

                } else if (url.startsWith("close:")) {

                    finish();   //cerrar el activity

                } else {  //aqui se llama a que se carge, solo entrara aqui si no es ninguno de los esquemas anteriores

                    CheckNetworkState();
                    progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBar);
                    progressBarLoadingWeb.setVisibility(View.VISIBLE);
                    gestionado = false;
                }
                return gestionado;
            }

            //onPageFinished se lanza al terminar de cargar la Url
            public void onPageFinished(WebView view, String url) {
                CargaCompleta = "Si";
                progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBar);
                progressBarLoadingWeb.setVisibility(View.GONE);

                if (url.contains("close?")) {
                    Toast toast1 = Toast.makeText(getBaseContext(), "Listo", Toast.LENGTH_LONG);
                    toast1.show();
                    finish();
                }
            }

            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                if (req.isForMainFrame()) {
                    webView.loadUrl("file:///android_asset/pagina_error.html");
                    Toast toast1 = Toast.makeText(getBaseContext(), "* Error *", Toast.LENGTH_LONG);
                    toast1.show();
                }
            }

            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse rerr) {
                if (req.isForMainFrame()) {
                    webView.loadUrl("file:///android_asset/pagina_error.html");
                    Toast toast1 = Toast.makeText(getBaseContext(), "* URL con Error *", Toast.LENGTH_LONG);
                    toast1.show();
                }

            }
        });
        //loadUrl: Cargamos el valor de url en la que queremos navegar
        CargaCompleta = "No";
        webView.loadUrl(urlPorVisitar);

        //Ahora llamamos al Handler, para preguntar si cargo o no cargo la Url, si el evento onPageFinished no ocurrio, entonces
        // avisamos que no hay internet
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CargaCompleta.equals("No") && !isFinishing()) {
                    Toast toast2 = Toast.makeText(getBaseContext(), "¿ No hay Internet ?", Toast.LENGTH_LONG);
                    toast2.show();
                }
            }
        }, 55000);


        //-------fin de carga de url y preguntas de cargar --


    }

    public boolean CheckNetworkState() {

        boolean existe = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //Sino existe red de ningun tipo
        if (!(cm.getActiveNetworkInfo() == null)) {
            // if wifi o 3g
            if (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            } else {

                final WebView webView = (WebView) findViewById(R.id.webviewExterna);
                webView.loadUrl("file:///android_asset/sin_internet.html");

                Toast toast2 = Toast.makeText(getBaseContext(), "¿ No hay Internet ?", Toast.LENGTH_LONG);
                toast2.show();

                //SI no hay wifi entonces debe cargar la pagina con solicitud de encender el wifi
                existe = false;
            }
        } else {
            final WebView webView = (WebView) findViewById(R.id.webviewExterna);
            webView.loadUrl("file:///android_asset/sin_internet.html");
            Toast toast2 = Toast.makeText(getBaseContext(), "¿ No hay Internet ?", Toast.LENGTH_LONG);
            toast2.show();

            existe = false;
        }
        return existe;
    }

    public void CerrarExternos(View view) {
        final WebView webView = (WebView) findViewById(R.id.webviewExterna);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("javascript:location.reload();");
        finish();   //si presioname se cierra la actividad
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retorno = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            final WebView webView = (WebView) findViewById(R.id.webviewExterna);
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                //Para que se cierre el popup si no puede volver atras
                // Hay que hacer un reload para cuando se vuelva a mostrar este popup luego se actualice
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webView.loadUrl("javascript:location.reload();");
                finish();   //si presiono back por primera vez que se cierre, al menos que pueda volver atras
            }
            retorno = true;
        } else {
            retorno = super.onKeyDown(keyCode, event);
        }
        return retorno;
    }



}
