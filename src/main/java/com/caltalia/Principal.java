/*
 * Runs the app as a single WebView screen. On start it loads either the address passed in the
 * "urlDondeIr" extra or a start page built from UrlWeb, AppID, a version number and the package
 * name. CargarURL installs a WebViewClient that turns custom prefixes (tel:, mailto:, gotomarket:,
 * muestratexto:, verpopup:, cargarimagen:, reloadwifi:, close:) into native actions and lets
 * ordinary pages load in place. The fields urlPorVisitar, urlPrincipal and CargaCompleta are
 * shared between onCreate, the client callbacks and a delayed watchdog that retries a page that
 * has not finished. The bottom-bar handlers load fixed pages and highlight their icon until
 * ReiniciaBotones resets every icon. When a connectivity check fails, a local offline page is
 * loaded instead.
 */
package com.caltalia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;

public class Principal extends AppCompatActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the BackgroundTask started by the most recent pull-to-refresh; each refresh replaces
     * it with a new task.
     */
    private AsyncTask asyncTask;

    public String AppID = "mtfans";
    public String UrlWeb = "http://www.apps-host.example/AplicacionesAndroidPublicadas/";
    /**
     * Built from AppID, so with "mtfans" it is "hvApps.mtfans", the folder under external
     * storage's Android/data where ReiniciaBotones and GoNotifications look for the
     * pending-notification marker file.
     */
    String FolderName = "hvApps."+AppID;

    String urlPorVisitar = "";
    /**
     * Set once in onCreate to the first address loaded; the reloadwifi: prefix returns here rather
     * than to any later page.
     */
    String urlPrincipal = "";
    String dondeIr = "";
    /**
     * String flag with the values "No" and "Si": CargarURL sets "No" just before loading,
     * onPageFinished sets "Si", and the watchdog posted by CargarURL retries only while it is
     * still "No".
     */
    String CargaCompleta = "No";

    private ImageView BotonHome;
    private ImageView BotonNotificaciones;
    private ImageView BotonSocial;
    private ImageView BotonContacto;
    private ImageView BotonMenu;
    private ImageView BotonCerrar;

    private ProgressBar progressBarLoadingWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.principal);

        Intent intent = getIntent();
        // Null when the activity was started without this extra, which selects the default start
        // page below.
        dondeIr = intent.getStringExtra("urlDondeIr");

        if (dondeIr != null) {
            // Cargar la URL recibida
            if (dondeIr.contains("http://") || dondeIr.contains("https://")) {
                urlPorVisitar = dondeIr;
                CargarURL(urlPorVisitar);
            } else {
                urlPorVisitar = UrlWeb + dondeIr;
                CargarURL(urlPorVisitar);
            }
        } else {
            int versionApp = 4;
            // URL principal al que acceder al iniciar la App
            urlPorVisitar = UrlWeb + "principal.php?appID=" + AppID + "&versionApp="+versionApp+"&PackageName=" + getApplicationContext().getPackageName();
            CargarURL(urlPorVisitar);
        }
        // Copied after both branches so that urlPrincipal holds whichever start address was
        // chosen.
        urlPrincipal = urlPorVisitar;
        if (urlPorVisitar.contains("muestratexto=")) {
            // split keeps only the text between the first marker and any second one, and it drops
            // trailing empty strings. "p.php?muestratexto=Hola" gives ["p.php?", "Hola"] and a
            // toast of "Hola", while an address ending in "muestratexto=" gives a single element
            // and no toast.
            String[] CriterioArray = urlPorVisitar.split("muestratexto=");
            int tamanio = CriterioArray.length;
            if (tamanio > 1) {
                String texto = CriterioArray[1];
                Toast toast = Toast.makeText(getBaseContext(), texto, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // Verifica Servicio de Internet o WiFi
        CheckNetworkState();

        // Chequea si hemos concedido el permiso de acceso a la escritura en memoria del telefono
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Asks for both storage permissions together, with request code 1, when either one is
            // missing; ReiniciaBotones reads a marker file on external storage.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);

        }

        // Resets all icons first and then highlights Home; the next onPageFinished resets Home
        // back to its normal icon.
        ReiniciaBotones();
        BotonHome = (ImageView) findViewById(R.id.imageViewHome);
        BotonHome.setImageResource(R.drawable.round_home_2);

        PullDownToRefresh();

        // Barra de estado translúcida
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Makes the status bar translucent only on Lollipop (API 21) and later.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    private void PullDownToRefresh()
    {
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The task does no work except keep the refresh spinner up for about two seconds;
                // the reload below runs in parallel on the UI thread.
                asyncTask = new BackgroundTask();
                asyncTask.execute((Void[])null);

                WebView webView = (WebView) findViewById(R.id.webView);
                // Reloads whatever address the WebView currently shows, which may differ from
                // urlPorVisitar after in-page navigation.
                webView.loadUrl(webView.getUrl().toString());
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorBlue);
    }

    /**
     * Used only as a timer for the pull-to-refresh spinner: it sleeps off the UI thread, then
     * clears the refreshing state on the UI thread.
     */
    private class BackgroundTask extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // 2000 ms, about two seconds of spinner.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            swipeRefreshLayout.setRefreshing(false);
        }
        @Override
        protected void onCancelled() {
            // Clears the spinner on cancellation too, so it never stays stuck when the task does
            // not complete.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Each call installs a fresh WebViewClient that replaces the previous one, resets
     * CargaCompleta and posts its own watchdog, so several watchdogs can be pending at once, all
     * reading the same flag. The parameter shadows the field urlPorVisitar, and the watchdog
     * retries this parameter's value.
     */
    private void CargarURL(final String urlPorVisitar)
    {
        progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBarLoadingWeb);
        progressBarLoadingWeb.setVisibility(ProgressBar.VISIBLE);

        final WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String dondeIr) {
                // Returning true tells the WebView the address was handled natively and must not
                // be loaded; false lets the WebView load it as a page.
                boolean encontrado = false;

                // ------> Ingresar numero de telefono
                if (dondeIr.startsWith("tel:")) {
                    encontrado = true;
                    Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(dondeIr));
                    startActivity(call);
                }
                // ------> Abrir Ventana para enviar correo electronico
                else if (dondeIr.startsWith("mailto:")) {
                    encontrado = true;
                    // Removes the prefix and trims spaces; the rest becomes the only recipient in
                    // EXTRA_EMAIL.
                    String valor = dondeIr.replaceFirst("mailto:", "").trim();

                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("plain/text").putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{valor});
                    startActivity(i);
                }

                // ------> Abrir Google Play para descargar una APK, un juego o un vídeo
                else if (dondeIr.startsWith("gotomarket:")) {
                    encontrado = true;
                    String valor = dondeIr.replaceFirst("gotomarket:", "").trim();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + valor)));
                }

                // ------> Mostrar un mensaje para el usuario en un Toast
                else if (dondeIr.startsWith("muestratexto:")) {
                    encontrado = true;
                    String valor = dondeIr.replaceFirst("muestratexto:", "").trim();
                    Toast toast = Toast.makeText(getBaseContext(), valor, Toast.LENGTH_LONG);
                    toast.show();
                }

                // ------> Abrir la URL en un popUp
                else if (dondeIr.startsWith("verpopup:")) {
                    encontrado = true;
                    String valor = dondeIr.replaceFirst("verpopup:", "").trim();
                    Intent ventanaPopUp = new Intent(getBaseContext(), VerPopUp.class);
                    // NEW_TASK is needed because the popup is started from the application context
                    // rather than from this activity.
                    ventanaPopUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ventanaPopUp.putExtra("urlPorVisitar", valor);
                    getApplication().startActivity(ventanaPopUp);
                }

                // ------> Subir Imagenes a una WEB desde el Menu principal
                else if (dondeIr.startsWith("cargarimagen:")) {
                    encontrado = true;
                    String valor = dondeIr.replaceFirst("cargarimagen:", "").trim();
                    // The offline page may be shown here, but the upload screen is opened
                    // regardless of the result.
                    CheckNetworkState();
                    Intent ventanaCargarImagen = new Intent(getApplicationContext(), FileSubeImagenes.class);
                    // The address after the prefix is handed to the upload screen under
                    // "urlDondeVolver".
                    ventanaCargarImagen.putExtra("urlDondeVolver", valor);
                    startActivity(ventanaCargarImagen);
                }

                // ------> Volver a conectar al servidor
                else if (dondeIr.startsWith("reloadwifi:")) {
                    encontrado = true;
                    // Verifica Servicio de Internet o WiFi
                    CheckNetworkState();
                    // Reloads the start address; this call also reinstalls the client and posts a
                    // new watchdog.
                    CargarURL(urlPrincipal);
                }

                // ------> Pregunta y sale de la App
                else if (dondeIr.startsWith("close:")) {
                    encontrado = true;
                    // Principal.this is needed because plain this here refers to the anonymous
                    // WebViewClient.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
                    builder.setIcon(R.drawable.close)
                            .setTitle("Exit")
                            .setCancelable(true)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // ------> Si es una página web
                else {
                    // Ordinary address: encontrado stays false so the WebView loads it, and the
                    // spinner is shown until onPageFinished hides it.
                    CheckNetworkState();
                    progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBarLoadingWeb);
                    progressBarLoadingWeb.setVisibility(ProgressBar.VISIBLE);
                    super.onPageFinished(view, dondeIr);
                }

                return encontrado;
            }

            @Override
            public void onPageFinished(WebView view, String dondeIr) {
                // Al terminar de cargar la web
                ReiniciaBotones();
                // Marks the load as done so any pending watchdog does nothing.
                CargaCompleta = "Si";
                super.onPageFinished(view, dondeIr);
                final ScrollView myScroll = (ScrollView) findViewById(R.id.scrollView);
                // The WebView sits inside a ScrollView, so each new page is shown from the top.
                myScroll.scrollTo(0, 0);
                // The spinner is hidden only for addresses containing "body=" or "http", or
                // starting with "file:"; the local error and offline pages are file: addresses, so
                // loading them also hides it.
                if (dondeIr.contains("body=") || dondeIr.contains("http") || dondeIr.startsWith("file:")) {
                    progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBarLoadingWeb);
                    progressBarLoadingWeb.setVisibility(ProgressBar.GONE);
                }
                // Checked after the hiding rule, so an address containing "objetos_c3w" keeps the
                // spinner visible even when it also contains "http".
                if (dondeIr.contains("objetos_c3w")) {
                    progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBarLoadingWeb);
                    progressBarLoadingWeb.setVisibility(ProgressBar.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main document swaps in the error page; failed images,
                // scripts and frames are ignored.
                if (request.isForMainFrame()) {
                    // Loading the local page fires onPageFinished with a file: address, which sets
                    // CargaCompleta to "Si" and hides the spinner.
                    webView.loadUrl("file:///android_asset/pagina_error.html");
                    Toast toast = Toast.makeText(getBaseContext(), "* Error *", Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Same main-frame rule, applied to HTTP error statuses such as 404 or 500 on the
                // main document.
                if (request.isForMainFrame()) {
                    webView.loadUrl("file:///android_asset/pagina_error.html");
                    Toast toast = Toast.makeText(getBaseContext(), "* URL con Error *", Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        });

        // Reset before loadUrl so that only onPageFinished from this load or a later one can mark
        // it complete.
        CargaCompleta = "No";
        webView.loadUrl(urlPorVisitar);

        // Verificar si se cargó la web
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Fires 55 s after the load starts. If no page has finished and the activity is
                // not closing, it steps back in history, or if there is no history it calls
                // CargarURL again with the same address, which posts another 55 s check.
                if (CargaCompleta.equals("No") && !isFinishing()) {
                    Toast toast = Toast.makeText(getBaseContext(), "¿ No hay Internet ?", Toast.LENGTH_LONG);
                    toast.show();
                    WebView webView = (WebView) findViewById(R.id.webView);
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        CargarURL(urlPorVisitar);
                    }
                }
            }
        }, 55000);
    }

    /**
     * Sets all six bar icons to their normal image and then, when the marker file exists, switches
     * the bell to its badge image; the Go* handlers call it first and then re-highlight their own
     * icon.
     */
    private void ReiniciaBotones()
    {
        // ***** BOTON HOME *****
        BotonHome = (ImageView) findViewById(R.id.imageViewHome);
        BotonHome.setImageResource(R.drawable.round_home);
        // ***** BOTON SOCIAL *****
        BotonSocial = (ImageView) findViewById(R.id.imageViewSocial);
        BotonSocial.setImageResource(R.drawable.round_social);
        // ***** BOTON NOTIFICACIONES *****
        BotonNotificaciones = (ImageView) findViewById(R.id.imageViewNotifications);
        BotonNotificaciones.setImageResource(R.drawable.round_bells);
        // ***** BOTON CONTACTO *****
        BotonContacto = (ImageView) findViewById(R.id.imageViewContacto);
        BotonContacto.setImageResource(R.drawable.round_contacto);
        // ***** BOTON MENU *****
        BotonMenu = (ImageView) findViewById(R.id.imageMenuApp);
        BotonMenu.setImageResource(R.drawable.round_menu);
        // ***** BOTON CERRAR *****
        BotonCerrar = (ImageView) findViewById(R.id.imageCerrarApp);
        BotonCerrar.setImageResource(R.drawable.round_apagar);

        // The path resolves to the external storage root +
        // "/Android/data/hvApps.mtfans/.notificacion_pendiente.zip"; only whether the file exists
        // is checked.
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + FolderName + "/.notificacion_pendiente.zip");
        if (file.exists()) {
            BotonNotificaciones = (ImageView) findViewById(R.id.imageViewNotifications);
            BotonNotificaciones.setImageResource(R.drawable.round_bells_5);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the system dimension is not found, so the method then
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void GoHome(View view) {
        // Unlike the start page in onCreate, this address carries only appID, with no version or
        // package name.
        urlPorVisitar = UrlWeb + "principal.php?appID=" + AppID;
        CargarURL(urlPorVisitar);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A 100 ms vibration as touch feedback, as in the other bar handlers.
        vibrator.vibrate(100);
        ReiniciaBotones();
        BotonHome = (ImageView) findViewById(R.id.imageViewHome);
        BotonHome.setImageResource(R.drawable.round_home_2);

        Handler handler = new Handler();
        // After one second all icons are reset, so the highlight is only a brief flash.
        handler.postDelayed(new Runnable() {
            public void run() {
                ReiniciaBotones();
            }
        }, 1000);
    }

    public void GoSocial(View view) {
        // Because the address contains "body=", onPageFinished hides the spinner when this page
        // finishes.
        urlPorVisitar = UrlWeb + "principal.php?appID=" + AppID + "&body=Social";
        CargarURL(urlPorVisitar);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        ReiniciaBotones();
        BotonSocial = (ImageView) findViewById(R.id.imageViewSocial);
        BotonSocial.setImageResource(R.drawable.round_social_2);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReiniciaBotones();
            }
        }, 1000);
    }

    public void GoNotifications(View view) {
        urlPorVisitar = UrlWeb + "principal.php?appID=" + AppID + "&body=Notificaciones";
        CargarURL(urlPorVisitar);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + FolderName + "/.notificacion_pendiente.zip");
        if (file.exists()) {
            // The marker is deleted before ReiniciaBotones runs, so the bell shows the pressed
            // image and not the badge image.
            file.delete();
        }
        ReiniciaBotones();
        BotonNotificaciones = (ImageView) findViewById(R.id.imageViewNotifications);
        BotonNotificaciones.setImageResource(R.drawable.round_bells_2);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReiniciaBotones();
            }
        }, 1000);
    }

    public void GoContacto(View view) {
        urlPorVisitar = UrlWeb + "principal.php?appID=" + AppID + "&body=Contacto";
        CargarURL(urlPorVisitar);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        ReiniciaBotones();
        BotonContacto = (ImageView) findViewById(R.id.imageViewContacto);
        BotonContacto.setImageResource(R.drawable.round_contacto_2);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReiniciaBotones();
            }
        }, 1000);
    }

    public void verMenu(View view) {
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Calls a JavaScript function in the current page instead of navigating, so CargaCompleta
        // and the watchdog are not involved. JavaScript is enabled first so the call can run.
        webView.loadUrl("javascript:ShowHideMenuFromApk();");
        final ScrollView myScroll = (ScrollView) findViewById(R.id.scrollView);
        // Scrolls to the top so the menu toggled in the page is in view.
        myScroll.scrollTo(0, 0);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        ReiniciaBotones();
        BotonMenu = (ImageView) findViewById(R.id.imageMenuApp);
        BotonMenu.setImageResource(R.drawable.round_menu_2);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReiniciaBotones();
            }
        }, 1000);
    }

    /**
     * Same dialog as the close: prefix and the Back key, but the icon reset waits 3000 ms instead
     * of 1000 ms.
     */
    public void CerrarApp(View view) {
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        ReiniciaBotones();
        BotonCerrar = (ImageView) findViewById(R.id.imageCerrarApp);
        BotonCerrar.setImageResource(R.drawable.round_apagar_2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.round_apagar_2)
                .setTitle("Exit")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReiniciaBotones();
            }
        }, 3000);
    }

    public boolean CheckNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports both available and
        // connected; with no active network the null check stops the evaluation early.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            WebView webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Replaces whatever was loading; the file: address then goes through onPageFinished
            // like any other page.
            webView.loadUrl("file:///android_asset/sin_internet.html");
            Toast toast = Toast.makeText(getBaseContext(), "¿ No hay Internet ?", Toast.LENGTH_LONG);
            toast.show();
            progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBarLoadingWeb);
            progressBarLoadingWeb.setVisibility(ProgressBar.VISIBLE);
            Handler handler = new Handler();
            // The spinner shown above is hidden again after 5000 ms.
            handler.postDelayed(new Runnable() {
                public void run() {
                    progressBarLoadingWeb = (ProgressBar) findViewById(R.id.progressBarLoadingWeb);
                    progressBarLoadingWeb.setVisibility(ProgressBar.GONE);
                }
            }, 5000);
            return false;
        }
    }

    // --------------------------------------------------------------------------------
    // Botón BACK para regresar a la página anterior
    // --------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            WebView webView = (WebView) findViewById(R.id.webView);
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.close)
                        .setTitle("Exit")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Consumes the handled Back press so the system does not also close the activity.
            return true;
        }
        // If it wasn't the Back key, pass the event to the system
        return super.onKeyDown(keyCode, event);
    }

}
