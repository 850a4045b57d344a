/*
 * Stops and then restarts the Servicio service on every broadcast it receives, so each broadcast
 * leaves a freshly started instance.
 */
package com.caltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intencion) {
        Intent miIntent = new Intent(contexto, Servicio.class);
        contexto.stopService(miIntent);
        contexto.startService(miIntent);
    }

}
