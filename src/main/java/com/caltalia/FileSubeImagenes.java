/*
 * Lets the user pick an image with the system content picker, POSTs its bytes to the server,
 * toasts the reply and returns to Principal. onCreate keeps the return page and opens the picker.
 * onActivityResult then either starts SubirImagenTask with the chosen Uri or goes straight back.
 * The task uploads off the main thread, and its onPostExecute calls VolverAPrincipal, which reuses
 * the urlDondeVolver stored in onCreate.
 */
package com.caltalia;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sube una imagen elegida por el usuario a la WEB y vuelve a la Principal
public class FileSubeImagenes extends AppCompatActivity {
    /**
     * These are public and read only when the upload URL is built, so a caller may replace UrlWeb
     * before that point, as the tests do.
     */
    public String AppID = "mtfans";
    public String UrlWeb = "http://www.apps-host.example/AplicacionesAndroidPublicadas/";
    /**
     * Null when the launching intent lacks the extra; it is passed back unchanged as urlDondeIr.
     */
    String urlDondeVolver = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //la pagina de la Principal a la que volvemos al terminar
        urlDondeVolver = getIntent().getStringExtra("urlDondeVolver");

        //abrimos la galeria del telefono para elegir la imagen
        Intent elegirImagen = new Intent(Intent.ACTION_GET_CONTENT);
        elegirImagen.setType("image/*");
        // Code 1 is the only request started here, and onActivityResult does not check it.
        startActivityForResult(elegirImagen, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, uploads nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            new SubirImagenTask().execute(data.getData());
        } else {  //no eligio ninguna imagen
            VolverAPrincipal();
        }
    }

    private void VolverAPrincipal() {
        Intent i = new Intent(getApplicationContext(), Principal.class);
        // CLEAR_TOP brings an existing Principal forward and removes this activity above it,
        // instead of stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("urlDondeIr", urlDondeVolver);
        startActivity(i);
        finish();
    }

    // Envia la imagen al servidor y muestra su respuesta
    private class SubirImagenTask extends AsyncTask<Uri, Void, String> {
        @Override
        protected String doInBackground(Uri... imagenes) {
            // Any IOException, timeouts included, leaves this text for the toast.
            String s = "Server Error";
            try {
                s = uploadUrl(imagenes[0]);
            } catch (IOException e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String ResultadoSubida) {
            Toast.makeText(getBaseContext(), ResultadoSubida, Toast.LENGTH_LONG).show();
            VolverAPrincipal();
        }

        // La imagen va como cuerpo del POST, su nombre en la url
        private String uploadUrl(Uri imagen) throws IOException {
            // Example: a Uri ending in foto42.png gives UrlWeb +
            // mtfans/subeImagenes.php?appID=mtfans&nombre=foto42.png.
            URL url = new URL(UrlWeb + AppID + "/subeImagenes.php?appID=" + AppID + "&nombre=" + Uri.encode(imagen.getLastPathSegment()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", getContentResolver().getType(imagen));
            InputStream is = getContentResolver().openInputStream(imagen);
            OutputStream os = conn.getOutputStream();
            // The body must be fully written and closed before getInputStream sends it and waits
            // for the reply; finally closes both streams even if copying fails.
            try {
                copiar(is, os);
            } finally {
                is.close();
                os.close();
            }
            InputStream respuesta = conn.getInputStream();
            try {
                ByteArrayOutputStream texto = new ByteArrayOutputStream();
                copiar(respuesta, texto);
                return texto.toString("UTF-8");
            } finally {
                respuesta.close();
            }
        }

        private void copiar(InputStream desde, OutputStream hacia) throws IOException {
            byte[] buffer = new byte[8192];
            int leidos;
            // Copies 8192-byte chunks until read returns -1, writing only the bytes actually read;
            // an empty stream writes nothing.
            while ((leidos = desde.read(buffer)) != -1) {
                hacia.write(buffer, 0, leidos);
            }
        }
    }
}
