package alberto.interajedrez.chesspos3d;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Sustituto del servidor de la nube del autor de la aplicación (que no se puede tener aquí):
 * sirve los ficheros de stubs/nube/ en 127.0.0.1, en un puerto libre, con 404 para un fichero
 * que no existe. Los tests lo arrancan y apuntan Global.URL_NUBE y URL_NOVEDADES a url().
 * A mano: java stubs/java/alberto/interajedrez/chesspos3d/ServidorNube.java [puerto] [directorio]
 */
public class ServidorNube {
    private final HttpServer servidor;

    public ServidorNube(File directorio, int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", intercambio -> {
            String nombre = intercambio.getRequestURI().getPath().substring(1);
            File f = new File(directorio, nombre);
            byte[] datos = !nombre.contains("..") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            intercambio.sendResponseHeaders(datos == null ? 404 : 200, datos == null ? -1 : datos.length);
            if (datos != null)
                try (OutputStream os = intercambio.getResponseBody()) { os.write(datos); }
            intercambio.close();
        });
        servidor.start();
    }

    // Dirección de la carpeta servida, acabada en '/' como Global.URL_NUBE
    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    public void para() {
        servidor.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8431;
        File directorio = new File(args.length > 1 ? args[1] : "stubs/nube");
        System.out.println("Sirviendo " + directorio + " en " + new ServidorNube(directorio, puerto).url());
    }
}
