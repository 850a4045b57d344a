package com.caltalia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// El arranque de la App: Robolectric hace de telefono. Abre Principal como lo hace el launcher,
// luego arranca el telefono (BOOT_COMPLETED) y deja correr el Servicio de notificaciones.
// No es un test (Surefire no lo corre con "mvn test"):
//   mvn -B test -Dtest=Arranque [-Dservidor=http://127.0.0.1:8089/AplicacionesAndroidPublicadas/]
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() {
        Application app = RuntimeEnvironment.getApplication();
        String servidor = System.getProperty("servidor");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.caltalia");
        ActivityController<Principal> principal = Robolectric.buildActivity(Principal.class, launcher);
        if (servidor != null) {
            principal.get().UrlWeb = servidor;
        }
        WebView webView = principal.setup().get().findViewById(R.id.webView);
        System.out.println("Principal abierta en: " + shadowOf(webView).getLastLoadedUrl());

        // El usuario concede el permiso que pide Principal y el telefono se reinicia
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<Servicio> servicio = Robolectric.buildService(Servicio.class, shadowOf(app).getNextStartedService());
        if (servidor != null) {
            servicio.get().UrlWeb = servidor;
        }
        servicio.create().startCommand(0, 1);
        System.out.println("Servicio iniciado por Receiver; pasan 5 minutos...");
        // la consulta al servidor corre en este hilo y termina dentro de esos 5 minutos
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        if (n != null) {
            System.out.println("Notificacion: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        } else {
            System.out.println("Sin notificacion; Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
