/*
 * Tests Principal, the WebView screen, under Robolectric. No page is rendered; the tests check the
 * URL handed to the WebView and the intents, toasts, dialogs and icons that follow. abrir starts
 * the screen like the launcher, optionally with urlDondeIr, after pointing UrlWeb at WEB. enlace
 * feeds a link to its WebViewClient as if it were tapped. The tests cover the start page, the
 * bottom bar and its timed icon highlight, the pending-notification file, the exit dialog and
 * Back, custom link schemes, offline and error pages, and pull to refresh.
 */
package com.caltalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    /**
     * Replaces UrlWeb in each test; expected page URLs are built from it.
     */
    private static final String WEB = "http://127.0.0.1:8089/";
    private final Application app = RuntimeEnvironment.getApplication();

    // Abre Principal como el launcher, o con urlDondeIr como la abren el popup y la subida de imagenes
    private Principal abrir(String urlDondeIr) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.caltalia");
        // Without the extra, the start is the same as a plain launcher tap.
        if (urlDondeIr != null) {
            intent.putExtra("urlDondeIr", urlDondeIr);
        }
        ActivityController<Principal> controller = Robolectric.buildActivity(Principal.class, intent);
        // Must come before setup, because onCreate builds the first page URL from UrlWeb, as the
        // first test's expected URL shows.
        controller.get().UrlWeb = WEB;
        return controller.setup().get();
    }

    private static WebView web(Principal p) {
        return p.findViewById(R.id.webView);
    }

    private static String cargada(Principal p) {
        // The last URL passed to loadUrl, javascript: calls included, which is not necessarily a
        // rendered page.
        return shadowOf(web(p)).getLastLoadedUrl();
    }

    private static int imagen(Principal p, int id) {
        // Compares icons by the drawable resource they were created from.
        return shadowOf(((ImageView) p.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean enlace(Principal p, String url) {
        WebView webView = web(p);
        // True means Principal handled the link itself; false leaves the WebView to load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Intent siguienteActividad() {
        // Each call removes and returns the next started intent, in start order.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle(long milisegundos) {
        // Advances the paused main looper's clock and runs tasks due in that span; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos));
    }

    @Test
    public void abreLaPaginaPrincipal() {
        Principal p = abrir(null);

        // The first launch adds versionApp and PackageName; button loads below use only appID plus
        // a body parameter.
        assertEquals(WEB + "principal.php?appID=mtfans&versionApp=4&PackageName=com.caltalia", cargada(p));
        assertEquals(View.VISIBLE, p.findViewById(R.id.progressBarLoadingWeb).getVisibility());
        assertEquals(R.drawable.round_home_2, imagen(p, R.id.imageViewHome));
        // Both storage permissions are requested, in this order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(p).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void abreUnaPaginaRelativaYMuestraSuTexto() {
        Principal p = abrir("galeria.php?muestratexto=Bienvenido");

        assertEquals(WEB + "galeria.php?muestratexto=Bienvenido", cargada(p));
        // The muestratexto query parameter is also shown as a toast.
        assertEquals("Bienvenido", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abreUnaPaginaConHttpTalCual() {
        Principal p = abrir("http://otra.example/pagina.php");

        // An absolute http URL is loaded without WEB in front of it.
        assertEquals("http://otra.example/pagina.php", cargada(p));
    }

    @Test
    public void barraInferiorCargaSuPaginaYResaltaElBoton() {
        Principal p = abrir(null);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Columns are view id, query suffix, highlighted icon and normal icon; Home adds no
        // suffix.
        Object[][] botones = {
                {R.id.imageViewHome, "", R.drawable.round_home_2, R.drawable.round_home},
                {R.id.imageViewSocial, "&body=Social", R.drawable.round_social_2, R.drawable.round_social},
                {R.id.imageViewContacto, "&body=Contacto", R.drawable.round_contacto_2, R.drawable.round_contacto},
        };
        for (Object[] boton : botones) {
            int id = (Integer) boton[0];
            assertTrue(p.findViewById(id).performClick());

            assertEquals(WEB + "principal.php?appID=mtfans" + boton[1], cargada(p));
            // Each click vibrates for 100 ms.
            assertEquals(100, shadowOf(vibrator).getMilliseconds());
            assertEquals(boton[2], imagen(p, id));
            // Within one second a delayed task restores the normal icon.
            idle(1000);
            assertEquals(boton[3], imagen(p, id));
        }
    }

    @Test
    public void notificacionesBorraElAvisoPendiente() throws Exception {
        // Marker file in the service's storage folder; while it exists, the bells icon starts as
        // round_bells_5.
        File pendiente = new File(Environment.getExternalStorageDirectory(), "Android/data/hvApps.mtfans/.notificacion_pendiente.zip");
        pendiente.getParentFile().mkdirs();
        assertTrue(pendiente.createNewFile());
        Principal p = abrir(null);
        assertEquals(R.drawable.round_bells_5, imagen(p, R.id.imageViewNotifications));

        p.findViewById(R.id.imageViewNotifications).performClick();

        assertEquals(WEB + "principal.php?appID=mtfans&body=Notificaciones", cargada(p));
        // Clicking deletes the marker; the icon is highlighted, then drops to the plain bells
        // after a second.
        assertFalse(pendiente.exists());
        assertEquals(R.drawable.round_bells_2, imagen(p, R.id.imageViewNotifications));
        idle(1000);
        assertEquals(R.drawable.round_bells, imagen(p, R.id.imageViewNotifications));
    }

    @Test
    public void menuDelSitio() {
        Principal p = abrir(null);

        p.findViewById(R.id.imageMenuApp).performClick();

        // The menu is toggled by running a page JavaScript function through loadUrl.
        assertEquals("javascript:ShowHideMenuFromApk();", cargada(p));
        assertEquals(R.drawable.round_menu_2, imagen(p, R.id.imageMenuApp));
    }

    private static AlertDialog dialogoSalir() {
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("Exit", shadowOf(dialogo).getTitle().toString());
        return dialogo;
    }

    @Test
    public void botonSalirYSiCierraLaApp() {
        Principal p = abrir(null);

        p.findViewById(R.id.imageCerrarApp).performClick();
        assertEquals(R.drawable.round_apagar_2, imagen(p, R.id.imageCerrarApp));
        dialogoSalir().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs work the button posted; the positive answer finishes the activity.
        idle(0);

        assertTrue(p.isFinishing());
    }

    @Test
    public void atrasSinHistoriaPreguntaYNoSigue() {
        Principal p = abrir(null);

        // With no web history, Back is consumed and asks to exit; the negative answer dismisses
        // the dialog and keeps the activity.
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialogo = dialogoSalir();
        dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);

        assertFalse(dialogo.isShowing());
        assertFalse(p.isFinishing());
    }

    @Test
    public void atrasConHistoriaVuelveEnLaWeb() {
        Principal p = abrir(null);
        // With history, Back goes back once in the WebView and shows no dialog.
        shadowOf(web(p)).setCanGoBack(true);

        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(1, shadowOf(web(p)).getGoBackInvocations());
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void enlacesQueAbrenOtrasApps() {
        Principal p = abrir(null);

        assertTrue(enlace(p, "tel:123456"));
        Intent llamada = siguienteActividad();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        // tel: opens the dialer with the same URI rather than placing the call.
        assertEquals("tel:123456", llamada.getDataString());

        assertTrue(enlace(p, "mailto:info@caltalia.example"));
        Intent correo = siguienteActividad();
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        // mailto: becomes a send intent with the address in the EMAIL array extra.
        assertArrayEquals(new String[]{"info@caltalia.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(enlace(p, "gotomarket:com.caltalia"));
        assertEquals("market://details?id=com.caltalia", siguienteActividad().getDataString());
    }

    @Test
    public void enlacesQueAbrenPantallasDeLaApp() {
        Principal p = abrir(null);

        assertTrue(enlace(p, "verpopup:popUpInterno.php?id=3"));
        Intent popUp = siguienteActividad();
        assertEquals(VerPopUp.class.getName(), popUp.getComponent().getClassName());
        // The text after the scheme is passed on: as urlPorVisitar to VerPopUp, and below as
        // urlDondeVolver to FileSubeImagenes.
        assertEquals("popUpInterno.php?id=3", popUp.getStringExtra("urlPorVisitar"));

        assertTrue(enlace(p, "cargarimagen:galeria.php"));
        Intent subida = siguienteActividad();
        assertEquals(FileSubeImagenes.class.getName(), subida.getComponent().getClassName());
        assertEquals("galeria.php", subida.getStringExtra("urlDondeVolver"));
    }

    @Test
    public void enlacesDentroDeLaPagina() {
        Principal p = abrir("galeria.php");

        assertTrue(enlace(p, "muestratexto:Hola"));
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        p.findViewById(R.id.imageViewSocial).performClick();
        // Social loads another page first, so galeria.php here shows that reloadwifi: reloads the
        // page Principal was opened on, not the last page loaded.
        assertTrue(enlace(p, "reloadwifi:"));
        assertEquals(WEB + "galeria.php", cargada(p));

        assertTrue(enlace(p, "close:"));
        // Here close: asks before exiting, unlike in VerPopUp.
        dialogoSalir();

        // The bar is hidden first so that its return proves an ordinary page link shows it again;
        // false lets the WebView load that page.
        p.findViewById(R.id.progressBarLoadingWeb).setVisibility(View.GONE);
        assertFalse(enlace(p, WEB + "otra.php"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.progressBarLoadingWeb).getVisibility());
    }

    private String asset(String nombre) throws Exception {
        try (InputStream in = app.getAssets().open(nombre)) {
            // The \A delimiter reads the whole asset as one token; an empty asset would make
            // next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void sinInternetMuestraSuPagina() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is treated as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Principal p = abrir(null);

        assertEquals("file:///android_asset/sin_internet.html", cargada(p));
        assertEquals("¿ No hay Internet ?", ShadowToast.getTextOfLatestToast());
        // The offline page offers a reloadwifi: link back.
        assertTrue(asset("sin_internet.html").contains("href=\"reloadwifi:\""));
    }

    // Peticion de la WebView: la de la pagina (marco principal) o la de una imagen de ella
    static WebResourceRequest peticion(boolean marcoPrincipal) {
        // Every call on the proxy returns marcoPrincipal, so only boolean methods such as
        // isForMainFrame can be used on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, metodo, argumentos) -> marcoPrincipal);
    }

    @Test
    public void erroresDeCargaMuestranLaPaginaDeError() throws Exception {
        Principal p = abrir(null);
        WebViewClient cliente = shadowOf(web(p)).getWebViewClient();

        cliente.onReceivedError(web(p), peticion(false), null);
        cliente.onReceivedHttpError(web(p), peticion(false), null);
        assertEquals(WEB + "principal.php?appID=mtfans&versionApp=4&PackageName=com.caltalia", cargada(p));
        // Errors from sub-resources such as images leave the page as it was and show no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        cliente.onReceivedError(web(p), peticion(true), null);
        assertEquals("file:///android_asset/pagina_error.html", cargada(p));
        // A main-frame error loads the bundled error page, with a toast naming the kind of error.
        assertEquals("* Error *", ShadowToast.getTextOfLatestToast());

        cliente.onReceivedHttpError(web(p), peticion(true), null);
        assertEquals("* URL con Error *", ShadowToast.getTextOfLatestToast());
        assertTrue(asset("pagina_error.html").contains("href=\"reloadwifi:\""));
    }

    @Test
    public void deslizarRecargaLaPagina() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Principal p = abrir("galeria.php");
        p.findViewById(R.id.imageViewSocial).performClick();
        SwipeRefreshLayout swipe = p.findViewById(R.id.swipeLayout);
        // The swipe gesture is not simulated; the listener Principal registered is read from the
        // private mListener field and called directly.
        Field oyente = SwipeRefreshLayout.class.getDeclaredField("mListener");
        oyente.setAccessible(true);
        // Set to true first, so the final check shows that Principal cleared the spinner.
        swipe.setRefreshing(true);

        ((SwipeRefreshLayout.OnRefreshListener) oyente.get(swipe)).onRefresh();
        idle(0);

        // Refresh reloads the last loaded page, here the Social one, unlike reloadwifi:, which
        // goes back to urlDondeIr.
        assertEquals(WEB + "principal.php?appID=mtfans&body=Social", cargada(p));
        assertFalse(swipe.isRefreshing());
    }
}
