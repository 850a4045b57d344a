// Stand-in for the app's web site (the PHP site at UrlWeb), which can't be had here.
// It serves the files under FOLDER by their path, and keeps the images that the app uploads:
//   java stubs/ServidorWeb.java PORT FOLDER
// GET  /a/b.php?...                          -> the file FOLDER/a/b.php, 404 when absent
// POST /a/subeImagenes.php?...&nombre=N      -> the body saved as FOLDER/a/N, answered with its name and size
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServidorWeb {
    public static void main(String[] args) throws IOException {
        Path carpeta = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/", intercambio -> {
            try {
                atender(carpeta, intercambio);
            } finally {
                intercambio.close();
            }
        });
        servidor.start();
        System.out.println("ServidorWeb en http://127.0.0.1:" + args[0] + "/ sirviendo " + carpeta);
    }

    private static void atender(Path carpeta, HttpExchange intercambio) throws IOException {
        Path archivo = carpeta.resolve(intercambio.getRequestURI().getPath().substring(1)).normalize();
        if (intercambio.getRequestMethod().equals("POST") && archivo.endsWith("subeImagenes.php")) {
            String nombre = parametro(intercambio.getRequestURI().getRawQuery(), "nombre");
            Path imagen = archivo.resolveSibling(Paths.get(nombre).getFileName());
            Files.createDirectories(imagen.getParent());
            Files.write(imagen, intercambio.getRequestBody().readAllBytes());
            responder(intercambio, 200, "Imagen " + imagen.getFileName() + " guardada (" + Files.size(imagen) + " bytes)");
        } else if (intercambio.getRequestMethod().equals("GET") && Files.isRegularFile(archivo)) {
            byte[] contenido = Files.readAllBytes(archivo);
            intercambio.sendResponseHeaders(200, contenido.length);
            intercambio.getResponseBody().write(contenido);
        } else {
            responder(intercambio, 404, "Not Found");
        }
    }

    private static String parametro(String query, String nombre) {
        for (String par : query == null ? new String[0] : query.split("&")) {
            if (par.startsWith(nombre + "=")) {
                return URLDecoder.decode(par.substring(nombre.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "sin_nombre";
    }

    private static void responder(HttpExchange intercambio, int codigo, String texto) throws IOException {
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        intercambio.getResponseBody().write(cuerpo);
    }
}
