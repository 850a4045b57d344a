package com.caltalia;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Servicio extends Service {

    public String AppID = "mtfans";
    public String UrlWeb = "http://www.appserver.example/AplicacionesAndroidPublicadas/";
    String FolderName = "hvApps."+ AppID; //asi le pusimos, en las direcciones de comprobacion, le agregamos el android/data
    public String TimeStamp;

    @Override
    public void onCreate() {
        super.onCreate();

        Handler handler = new Handler();
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(null);
        handler.postDelayed(new Runnable() {
            public void run() {

                PuedeEscribir();   //ejecuta el servicio si puede escribir
            }
        }, 5* 60 * 1000);   //5 minutos en milisegundos

    }

    private void PuedeEscribir() {

        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {

            //para crear la carpeta donde iran los archivos guardados
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/Android");
            folder.mkdir();
            folder = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data");
            folder.mkdir();
            folder = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/"+FolderName);
            folder.mkdir();
            FolderName = "Android/data/"+FolderName;


            //Crearemos el archivo para ver si tenemos permisos de escritura  .cansave.zip
            FileOutputStream fOut;
            try {
                File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.cansave.zip");
                myFile.createNewFile();

                fOut = new FileOutputStream(myFile);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.append("yes");
                myOutWriter.close();
                fOut.close();

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            //tambien debemos preguntar si el archivo existe y su contenido es el esperado
            StringBuilder CanRead = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/", ".cansave.zip")));
                String line;
                while ((line = br.readLine()) != null) {
                    CanRead.append(line); //preguntamos por la frase "yes"
                }
                br.close();

            } catch (IOException ioe) {
            }


            File CanSave = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.cansave.zip");
            if ((CanRead.toString().contains("yes")) & (CanSave.exists())) {
                horaUltimaConsulta();   //comprobamos la hora de la ultima vez que se hizo una consulta y se decide si hacer otra solicitudo no

            }//fin de comprobacion de que podemos escribir
            else {
                Toast.makeText(getBaseContext(), "Esta App no puede escribir", Toast.LENGTH_SHORT).show();
                //si no se puede escribir entonces que se dure 5 min y vuelva a preguntar....
                stopService(new Intent(getApplicationContext(), Servicio.class));
                startService(new Intent(getApplicationContext(), Servicio.class));
            }
        }//fin
    }


    private void horaUltimaConsulta() {
        //Esta es la hora actual
        Long timeStamper = System.currentTimeMillis() / 1000L;
        TimeStamp = timeStamper.toString();

        //preguntamos si existe el archivo para ver la hora de la ultima conexion
        File horaUltimaConsulta = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.horaUltimaConsulta.zip");
        if (horaUltimaConsulta.exists()) {  //si existe entonces preguntamos que hora era la ultima consulta
            StringBuilder UltimaConsulta = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/", ".horaUltimaConsulta.zip")));
                String line;
                while ((line = br.readLine()) != null) {
                    UltimaConsulta.append(line);
                }
                br.close();

            } catch (IOException e) {
            }

            int valorUltimaConsulta = Integer.valueOf(UltimaConsulta.toString()) + 7200;  // 2 horas (1 hora = 3600)
            if (Integer.valueOf(TimeStamp) > valorUltimaConsulta) {

                IniciamosServicio();
                stopService(new Intent(getApplicationContext(), Servicio.class));
                startService(new Intent(getApplicationContext(), Servicio.class));

            } else {  //aun no pasa el tiempo, solo reiniciamos el servicio para volver a preguntar despues

                stopService(new Intent(getApplicationContext(), Servicio.class));
                startService(new Intent(getApplicationContext(), Servicio.class));
            }
        }else{
            IniciamosServicio();
        }

    }

    private void IniciamosServicio() {

        // -------- Creamos el archivo en la misma ruta, que tenga la hora de la ultima consulta
        //crear el archivo donde con un valor que sera la hora de la ultima conexion, en timeStamp
        FileOutputStream fOut;
        try {
            File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.horaUltimaConsulta.zip");
            myFile.createNewFile();

            fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(TimeStamp);  //$TimeStamp
            myOutWriter.close();
            fOut.close();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // -------- De aqui en adelante se realizan las acciones del servicio, saber si hay otra notificacion pendiente en el servidor



        //el siguiente paso seria detectar si hay alguna notificacion pendiente porque nunca se pudo mostrar
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.notificacion_pendiente.zip");
        if (file.exists()) {
            StringBuilder LastNotification = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/", ".lastPopUp.zip")));
                String line;
                while ((line = br.readLine()) != null) {
                    LastNotification.append(line);
                }
                br.close();

            } catch (IOException e) {
            }

            //si el server error no sale en la noti entonces crea la noti
            if (!((LastNotification.toString().contains("Server Error")))) {
                createNotification("R: " + LastNotification.toString());
            } else {
                file.delete();
            }

        } else {  // no existe el archivo, y la dejamos actualizado
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!(cm.getActiveNetworkInfo() == null)) {
                // if wifi o 3g
                if (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
                    new DownloadWebpageTask().execute(UrlWeb + AppID + "/notificacionParaApp.php?appID=" + AppID);
                } else {  //hay internet wifi pero no es confiable
                    Toast.makeText(getBaseContext(), "No Internet - hvApp Service", Toast.LENGTH_SHORT).show();
                }
            } else {  //no hay red, ni wifi disponible, ni 3g
                Toast.makeText(getBaseContext(), "No Internet - hvApp Service", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void createNotification(String textoNotificacion) {
        //Armamos la notificacion
        Intent intent = new Intent(getBaseContext(), Principal.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //Envolvemos el Intent en un PendingIntent usando el getActivity (para esperar un activity)
        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), (int) System.currentTimeMillis(), intent, 0);
        Notification noti = new Notification.Builder(getBaseContext())
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()).toString())
                .setContentText(textoNotificacion.trim())
                .setSmallIcon(R.drawable.logo_bienvenida4)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_bienvenida4))
                .setContentIntent(pIntent).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        noti.flags |= Notification.FLAG_AUTO_CANCEL;  //esto logra que la noti desaparezca luego de dar tap

        // Enviamos la notificacion - ( 0 , noti ); <- el cero evita que se duplique
        notificationManager.notify(0, noti);
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);  // el temblor
        // Vibrate for 500 milliseconds
        v.vibrate(500);  // vibrar en milisegundos....

        //depues de crear la notificacion, hacer un refresh al servicio
        stopService(new Intent(getApplicationContext(), Servicio.class));
        startService(new Intent(getApplicationContext(), Servicio.class));
    }

    // Consulta en el servidor la notificacion para la app y la muestra si es nueva
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // primero se hace la consulta, el resultado se pasa al siguiente metodo
            String s = "Server Error";
            try {
                s = downloadUrl(urls[0]);
            } catch (IOException e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String ResultadoConsulta) {
            // preguntamos si es Server Error
            Toast.makeText(getBaseContext(), "consulta " + AppID, Toast.LENGTH_SHORT).show();
            if (ResultadoConsulta.contains("Server") && ResultadoConsulta.contains("Error")) {
                Toast.makeText(getBaseContext(), "Server Error", Toast.LENGTH_SHORT).show();
            } else {

                File file = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.lastPopUp.zip");
                if (!file.exists()) {

                    //creamos el archivo
                    FileOutputStream fOut;
                    try {
                        File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.lastPopUp.zip");
                        myFile.createNewFile();

                        fOut = new FileOutputStream(myFile);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        myOutWriter.append("Archivo recien creado");
                        myOutWriter.close();
                        fOut.close();

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                StringBuilder CanRead = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/", ".lastPopUp.zip")));
                    String line;
                    while ((line = br.readLine()) != null) {
                        CanRead.append(line);
                    }
                    br.close();

                } catch (IOException ioe) {
                }

                //si no existe el archivo creado de la ultima notificacion o el ResultadoConsulta viene distinto saltar notificacion, si no pasar al servicio
                // si ResultadoConsulta si contiene la informacion anterior y el archivo existe, solo ponemos a correr el servicio
                File lastPopUp = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.lastPopUp.zip");


                //si  ( el ResultadoConsulta contiene el texto e el archivo contiene el texto resultadoconsulta )  y  existe archivo lastPopUp
                if ((CanRead.toString().contains(ResultadoConsulta)) & (lastPopUp.exists())) {
                    stopService(new Intent(getApplicationContext(), Servicio.class));
                    startService(new Intent(getApplicationContext(), Servicio.class));

                } else {   //si es lo contrario entonces si hacer la notificacion y armar el archivo con este texto, porque la noti es nueva

                    createNotification(ResultadoConsulta);

                    //actualizamos el archivo
                    FileOutputStream fOut;
                    try {
                        File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.lastPopUp.zip");
                        myFile.createNewFile();

                        fOut = new FileOutputStream(myFile);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        myOutWriter.append(ResultadoConsulta); //sobreescribit...
                        myOutWriter.close();
                        fOut.close();

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    //creamos el archivo que marca la notificacion como pendiente
                    try {
                        File myFile = new File(Environment.getExternalStorageDirectory().toString() + "/" + FolderName + "/.notificacion_pendiente.zip");
                        myFile.createNewFile();

                        fOut = new FileOutputStream(myFile);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        myOutWriter.append("se crea este archivo para avisar de notificacion pendiente");
                        myOutWriter.close();
                        fOut.close();

                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        // Descargamos la respuesta como String para el onPostExecute
        private String downloadUrl(String myurl) throws IOException {
            InputStream is = null;
            int len = 500;  // cantidad de caracteres descargados
            try {
                //convertirmos el link en una url que se pueda leer con HttpUrlConnection
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Iniciamos la consulta.
                conn.connect();
                conn.getResponseCode();

                is = conn.getInputStream();

                // String para leer el inputStream
                String contentAsString = readIt(is, len);
                return contentAsString;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        // Leemos la respuesta del inputStream y la devolvemos como string
        public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            int leidos = 0, n;
            while (leidos < len && (n = reader.read(buffer, leidos, len - leidos)) != -1) {
                leidos += n;
            }
            return new String(buffer, 0, leidos);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Error en Servicio MT Fans");
    }

}//fin servicio MT Fans
