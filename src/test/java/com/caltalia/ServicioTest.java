/*
 * Tests the boot-started notification Servicio against a local HTTP server. The server answers
 * notificacionParaApp.php with the text in publicado, or with status 500 when it is null, and
 * counts each query. A boot broadcast makes Receiver start the service. vuelta runs one start of
 * the service, advances the clock five minutes and returns the intent the service used to start
 * itself again, which feeds the next vuelta. State between rounds lives in marker files under
 * carpeta, such as the last query time and the pending notice.
 */
package com.caltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder where the service keeps its marker files; storage permissions are granted before each
     * test.
     */
    private final File carpeta = new File(Environment.getExternalStorageDirectory(), "Android/data/hvApps.mtfans");
    private HttpServer servidor;
    private String publicado;  // null: el servidor falla
    private int consultas;

    @Before
    public void servidorDePrueba() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/AplicacionesAndroidPublicadas/mtfans/notificacionParaApp.php", intercambio -> {
            consultas++;
            // Each query must carry exactly appID=mtfans.
            assertEquals("appID=mtfans", intercambio.getRequestURI().getQuery());
            byte[] texto = publicado == null ? new byte[0] : publicado.getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body, so a null publicado gives 500 with no body and an empty one
            // gives 200 with no body; the concert text is sent as 26 bytes.
            intercambio.sendResponseHeaders(publicado == null ? 500 : 200, texto.length == 0 ? -1 : texto.length);
            intercambio.getResponseBody().write(texto);
            intercambio.close();
        });
        servidor.start();
        // The query's background work then runs within the idleFor of each round.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void pararServidor() {
        servidor.stop(0);
    }

    // El telefono arranca: Receiver inicia el Servicio
    private Intent arrancarTelefono() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to Receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    // Una vuelta del servicio iniciado con ese intent; devuelve el intent con que se reinicia
    private Intent vuelta(Intent inicio) {
        // If a round did not restart the service, inicio is null here and this line fails.
        assertEquals(Servicio.class.getName(), inicio.getComponent().getClassName());
        ServiceController<Servicio> controller = Robolectric.buildService(Servicio.class, inicio);
        controller.get().UrlWeb = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/AplicacionesAndroidPublicadas/";
        // Runs create, then one start with flags 0 and startId 1.
        controller.create().startCommand(0, 1);
        // Five minutes lets the query and any delayed restart happen before the next started
        // service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        return shadowOf(app).getNextStartedService();
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0; null when none was posted.
        return shadowOf(nm).getNotification(0);
    }

    private void consultaVencida() throws Exception {
        // Writing 0 as the last query time makes the next round treat a query as due.
        Files.write(new File(carpeta, ".horaUltimaConsulta.zip").toPath(), "0".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void textoPublicadoEsUnaNotificacion() {
        publicado = "Nuevo concierto el viernes";

        vuelta(arrancarTelefono());

        Notification n = notificacion();
        assertEquals("Caltalia", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuevo concierto el viernes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent alTocar = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Principal.class.getName(), alTocar.getComponent().getClassName());
        // The first notice also leaves the pending marker and a .cansave.zip file in carpeta.
        assertTrue(new File(carpeta, ".notificacion_pendiente.zip").exists());
        assertTrue(new File(carpeta, ".cansave.zip").exists());
    }

    @Test
    public void cadaDosHorasRepiteLaPendienteYNoRepiteLaVista() throws Exception {
        publicado = "Nuevo concierto el viernes";
        Intent reinicio = vuelta(arrancarTelefono());

        reinicio = vuelta(reinicio);
        // A round right after the first one does not query again.
        assertEquals(1, consultas);

        consultaVencida();
        reinicio = vuelta(reinicio);
        Notification repetida = notificacion();
        // While the pending marker exists, a due round reposts the old text prefixed with R:
        // without asking the server.
        assertEquals("R: Nuevo concierto el viernes", repetida.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, consultas);

        assertTrue(new File(carpeta, ".notificacion_pendiente.zip").delete());
        consultaVencida();
        // Without the marker the due round queries, but the same text is not shown again: the
        // notification object is unchanged and no marker is created.
        vuelta(reinicio);
        assertEquals(2, consultas);
        assertSame(repetida, notificacion());
        assertFalse(new File(carpeta, ".notificacion_pendiente.zip").exists());
    }

    @Test
    public void errorDelServidorOSinRedNoNotifica() {
        publicado = null;
        Intent reinicio = arrancarTelefono();

        vuelta(reinicio);
        // HTTP 500 yields the Server Error toast and no notification.
        assertEquals("Server Error", ShadowToast.getTextOfLatestToast());
        assertNull(notificacion());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the round only toasts and skips the server, so the count stays at
        // 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        new File(carpeta, ".horaUltimaConsulta.zip").delete();
        vuelta(reinicio);
        assertEquals("No Internet - hvApp Service", ShadowToast.getTextOfLatestToast());
        assertEquals(1, consultas);
        assertNull(notificacion());
    }
}
