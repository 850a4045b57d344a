/*
 * Tests VerPopUp, the popup WebView screen that verpopup: links open, built with the same intent
 * Principal sends and with UrlWeb pointed at WEB. It checks how urlPorVisitar is loaded and
 * retried with reloadwifi:, which load errors show the error page, and which links go to other
 * apps. It also checks the ways the popup closes: recargarprincipal:, close:, a finished close
 * page, its close button and Back.
 */
package com.caltalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerPopUpTest {
    /**
     * Same base as in PrincipalTest; page URLs are expected to start with it.
     */
    private static final String WEB = "http://127.0.0.1:8089/";
    private final Application app = RuntimeEnvironment.getApplication();

    // Abre el popup con el intent que arma el enlace verpopup: de Principal
    private VerPopUp abrir(String urlPorVisitar) {
        Intent intent = new Intent(app, VerPopUp.class).putExtra("urlPorVisitar", urlPorVisitar);
        ActivityController<VerPopUp> controller = Robolectric.buildActivity(VerPopUp.class, intent);
        // Set before setup, since the first load is built from UrlWeb.
        controller.get().UrlWeb = WEB;
        return controller.setup().get();
    }

    private static WebView web(VerPopUp v) {
        return v.findViewById(R.id.webviewExterna);
    }

    private static boolean enlace(VerPopUp v, String url) {
        // True means the popup handled the link itself.
        return shadowOf(web(v)).getWebViewClient().shouldOverrideUrlLoading(web(v), url);
    }

    @Test
    public void popUpInternoLlevaLaWebDelante() {
        VerPopUp v = abrir("popUpInterno.php?id=3&muestratexto=Hola");

        // A relative urlPorVisitar is appended to WEB, and its muestratexto parameter is also
        // toasted.
        assertEquals(WEB + "popUpInterno.php?id=3&muestratexto=Hola", shadowOf(web(v)).getLastLoadedUrl());
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());

        web(v).loadUrl("file:///android_asset/pagina_error.html");
        assertTrue(enlace(v, "reloadwifi:"));
        // After the error page was loaded, reloadwifi: goes back to the original popup URL, not to
        // the last URL loaded.
        assertEquals(WEB + "popUpInterno.php?id=3&muestratexto=Hola", shadowOf(web(v)).getLastLoadedUrl());
    }

    @Test
    public void soloLosErroresDeLaPaginaMuestranLaPaginaDeError() {
        VerPopUp v = abrir("popUpInterno.php");
        WebViewClient cliente = shadowOf(web(v)).getWebViewClient();

        cliente.onReceivedError(web(v), PrincipalTest.peticion(false), null);
        cliente.onReceivedHttpError(web(v), PrincipalTest.peticion(false), null);
        // Sub-resource errors leave the page as it was and show no toast.
        assertEquals(WEB + "popUpInterno.php", shadowOf(web(v)).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());

        cliente.onReceivedError(web(v), PrincipalTest.peticion(true), null);
        assertEquals("file:///android_asset/pagina_error.html", shadowOf(web(v)).getLastLoadedUrl());
        assertEquals("* Error *", ShadowToast.getTextOfLatestToast());
        // Reloads the real page so the next check shows that the HTTP error loads the error page
        // again.
        web(v).loadUrl(WEB + "popUpInterno.php");
        cliente.onReceivedHttpError(web(v), PrincipalTest.peticion(true), null);
        assertEquals("file:///android_asset/pagina_error.html", shadowOf(web(v)).getLastLoadedUrl());
        assertEquals("* URL con Error *", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otrasUrlSeCarganTalCualYSeReintentan() {
        VerPopUp v = abrir("http://otra.example/noticia.php");
        // An absolute URL is loaded as given.
        assertEquals("http://otra.example/noticia.php", shadowOf(web(v)).getLastLoadedUrl());
        web(v).loadUrl("file:///android_asset/sin_internet.html");

        assertTrue(enlace(v, "reloadwifi:"));
        // reloadwifi: retries that URL from the offline page.
        assertEquals("http://otra.example/noticia.php", shadowOf(web(v)).getLastLoadedUrl());
    }

    @Test
    public void enlacesQueAbrenOtrasApps() {
        VerPopUp v = abrir("popUpInterno.php");

        assertTrue(enlace(v, "tel:123456"));
        assertEquals("tel:123456", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(enlace(v, "mailto:info@caltalia.example"));
        assertArrayEquals(new String[]{"info@caltalia.example"},
                shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(enlace(v, "gotomarket:com.caltalia"));
        assertEquals("market://details?id=com.caltalia", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(enlace(v, "muestratexto:Guardado"));
        // Same schemes as in Principal: dialer, mail, store rewrite and the muestratexto: toast.
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recargarPrincipalAbrePrincipalYCierra() {
        VerPopUp v = abrir("popUpInterno.php");

        assertTrue(enlace(v, "recargarprincipal:galeria.php"));

        Intent principal = shadowOf(app).getNextStartedActivity();
        assertEquals(Principal.class.getName(), principal.getComponent().getClassName());
        assertEquals("galeria.php", principal.getStringExtra("urlDondeIr"));
        // recargarprincipal: passes its text as urlDondeIr with CLEAR_TOP, then finishes the
        // popup.
        assertTrue((principal.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(v.isFinishing());
    }

    @Test
    public void enlaceClose() {
        VerPopUp v = abrir("popUpInterno.php");

        // In the popup close: finishes at once, whereas Principal asks first.
        assertTrue(enlace(v, "close:"));

        assertTrue(v.isFinishing());
    }

    @Test
    public void paginaTerminadaConCloseDiceListoYCierra() {
        VerPopUp v = abrir("popUpInterno.php");

        // Finishing the page WEB + close?ok=1 toasts Listo and closes the popup.
        shadowOf(web(v)).getWebViewClient().onPageFinished(web(v), WEB + "close?ok=1");

        assertEquals("Listo", ShadowToast.getTextOfLatestToast());
        assertTrue(v.isFinishing());
    }

    @Test
    public void botonCerrarCierra() {
        VerPopUp v = abrir("popUpInterno.php");

        // The close control is reached as the first child of the WebView's parent, so this lookup
        // depends on that layout order.
        assertTrue(((ViewGroup) web(v).getParent()).getChildAt(0).performClick());

        assertTrue(v.isFinishing());
    }

    @Test
    public void atrasCierra() {
        VerPopUp v = abrir("popUpInterno.php");

        // With no web history set, Back closes the popup.
        v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(v.isFinishing());
    }
}
