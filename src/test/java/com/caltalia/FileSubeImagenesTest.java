/*
 * Tests the image upload screen against an HTTP server on a free local port, reaching the screen
 * through the cargarimagen: link in Principal. Before each test the server starts, recording the
 * request URI and body and replying Imagen guardada. AsyncTask work is also set to run on the
 * calling thread. One test uploads a picked image and the other cancels the pick; both must end
 * back in Principal at galeria.php.
 */
package com.caltalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileSubeImagenesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer servidor;
    private byte[] recibido;
    /**
     * Both stay null until a request arrives, so a null pedido proves the server was never called.
     */
    private String pedido;

    @Before
    public void servidorDePrueba() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            pedido = intercambio.getRequestURI().toString();
            recibido = intercambio.getRequestBody().readAllBytes();
            byte[] respuesta = "Imagen guardada".getBytes(StandardCharsets.UTF_8);
            // The length header must match the body bytes and be sent before the body is written;
            // close ends the exchange.
            intercambio.sendResponseHeaders(200, respuesta.length);
            intercambio.getResponseBody().write(respuesta);
            intercambio.close();
        });
        servidor.start();
        // doInBackground then runs inside execute, while onPostExecute still waits on the main
        // looper until that looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void pararServidor() {
        servidor.stop(0);
    }

    // Sigue el enlace cargarimagen: de Principal y abre la pantalla que este inicia
    private FileSubeImagenes abrirDesdePrincipal() {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        WebView webView = principal.findViewById(R.id.webView);
        // The link makes Principal start the upload screen with urlDondeVolver set to galeria.php,
        // the text after the scheme.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "cargarimagen:galeria.php");
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<FileSubeImagenes> controller = Robolectric.buildActivity(FileSubeImagenes.class, intent);
        // Set before setup; the path keeps the app's layout so the recorded URI can be compared
        // whole.
        controller.get().UrlWeb = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/AplicacionesAndroidPublicadas/";
        return controller.setup().get();
    }

    private void vuelveAPrincipalEnGaleria(FileSubeImagenes subida) {
        Intent principal = shadowOf(app).getNextStartedActivity();
        assertEquals(Principal.class.getName(), principal.getComponent().getClassName());
        assertEquals("galeria.php", principal.getStringExtra("urlDondeIr"));
        // isFinishing shows that finish() ran after the return intent was started.
        assertTrue(subida.isFinishing());
    }

    @Test
    public void subeLaImagenElegidaYVuelve() {
        FileSubeImagenes subida = abrirDesdePrincipal();
        ShadowActivity.IntentForResult galeria = shadowOf(subida).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
        assertEquals("image/*", galeria.intent.getType());
        // Arbitrary bytes that the server must receive exactly.
        byte[] imagen = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        Uri uri = Uri.parse("content://com.caltalia.galeria/imagenes/foto42.png");
        // openInputStream on this Uri will return these bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(imagen));

        shadowOf(subida).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the queued onPostExecute, which toasts the reply and goes back.
        shadowOf(Looper.getMainLooper()).idle();

        // The last Uri segment, foto42.png, became the nombre parameter, after the AppID folder
        // and the appID parameter.
        assertEquals("/AplicacionesAndroidPublicadas/mtfans/subeImagenes.php?appID=mtfans&nombre=foto42.png", pedido);
        assertArrayEquals(imagen, recibido);
        assertEquals("Imagen guardada", ShadowToast.getTextOfLatestToast());
        vuelveAPrincipalEnGaleria(subida);
    }

    @Test
    public void sinImagenVuelveSinSubirNada() {
        FileSubeImagenes subida = abrirDesdePrincipal();
        ShadowActivity.IntentForResult galeria = shadowOf(subida).getNextStartedActivityForResult();

        // Null data takes the no-image branch, which returns synchronously, so no idling is
        // needed.
        shadowOf(subida).receiveResult(galeria.intent, Activity.RESULT_CANCELED, null);

        assertNull(pedido);
        vuelveAPrincipalEnGaleria(subida);
    }
}
