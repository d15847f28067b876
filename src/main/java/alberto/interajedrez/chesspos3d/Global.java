/*
 * Shared constants and static helpers: line separators, a cancel flag polled during downloads,
 * remote file names, raw-resource copying, reading a range of lines from a text file, downloading
 * a resource into memory or onto disk, recursive directory removal, mapping the display rotation
 * to an orientation constant, and small 3D point, vector and normal types. descargaFicheroFTP
 * builds on descargaBytesFTP, and both give up once cancelaresperaEXterna is true. The I/O helpers
 * report failure through return values (an empty string, null or -1) instead of throwing.
 */
package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

// Constantes y utilidades comunes del programa
public class Global {
    /**
     * AL is the separator leeLineasFichero puts between the lines it returns.
     */
    public static final String AL = "\n";
    public static final String RC = "\r";

    // Versión del motor copiado (-1 desconocida, 1 antiguo, 2 actual)
    public static int version_motor = -1;

    // Se pone a true con el botón cancelar de la espera externa
    public static volatile boolean cancelaresperaEXterna = false;

    // La nube: servidor de ficheros en esta máquina (ver stubs/)
    public static String URL_NUBE = "http://127.0.0.1:8431/";
    public static String IND_NUBE = "indice.txt";
    /**
     * The concatenation runs once, when the class is initialised, so assigning a new URL_NUBE
     * later leaves these addresses unchanged.
     */
    public static String[] URL_NOVEDADES = {URL_NUBE + "novedades_en.html", URL_NUBE + "novedades_es.html"};

    /**
     * mkdirs also creates missing parent directories, and its boolean result is not passed back.
     */
    public static void creaDirectorio(File dir) {
        dir.mkdirs();
    }

    /**
     * Copies the raw resource to destino in 8 KiB chunks until read reports the end of the stream.
     * Any exception ends the copy without being reported. The two streams are closed in separate
     * try blocks, so a failing close on one still closes the other.
     */
    public static void copiaFicheroRaw(Context contexto, int id, File destino) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = contexto.getResources().openRawResource(id);
            os = new FileOutputStream(destino);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
        } catch (Exception e) {
        } finally {
            try { if (is != null) is.close(); } catch (IOException e) {}
            try { if (os != null) os.close(); } catch (IOException e) {}
        }
    }

    // Texto de las líneas desde..hasta (contadas desde 0, ambas incluidas)
    public static String leeLineasFichero(File f, int desde, int hasta, String codificacion) {
        // Reads no further than line hasta and joins the wanted lines with AL, with nothing before
        // the first or after the last. Example: a file with lines a, b, c, d, desde 1 and hasta 2
        // reads three lines and returns "b\nc". If desde is past the end or above hasta, the
        // result is empty. An unknown encoding name or a read error also gives "".
        StringBuilder sb = new StringBuilder();
        try (BufferedReader entrada = new BufferedReader(new InputStreamReader(new FileInputStream(f), codificacion))) {
            String linea;
            int n = 0;
            while (n <= hasta && (linea = entrada.readLine()) != null) {
                if (n >= desde) {
                    if (n > desde) sb.append(AL);
                    sb.append(linea);
                }
                n++;
            }
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Reads the whole resource into memory through URL.openStream, so any scheme the URL class
     * handles works here. Cancellation, a malformed URL or an I/O error gives null. An empty
     * resource gives an empty array.
     */
    public static byte[] descargaBytesFTP(String desde) {
        try (InputStream is = new URL(desde).openStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                // The flag is volatile because it is set from the cancel button while this loop
                // may run on another thread. It is tested after every chunk and once more at the
                // end. Nothing in this class clears it, so it must be false again before the next
                // download.
                if (cancelaresperaEXterna) return null;
                bos.write(buf, 0, len);
            }
            return cancelaresperaEXterna ? null : bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Bytes escritos, o menos de 1 si falla (sin dejar fichero a medias)
    public static int descargaFicheroFTP(String desde, File directorio, String destino) {
        // The file is created only after the whole download has finished, so a cancelled or failed
        // download never touches the disk, and a write error deletes what was written. An empty
        // download returns 0 and leaves an empty file.
        byte[] datos = descargaBytesFTP(desde);
        if (datos == null) return -1;
        File f = new File(directorio, destino);
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(datos);
        } catch (Exception e) {
            f.delete();
            return -1;
        }
        return datos.length;
    }

    /**
     * Depth first: subdirectories are emptied and removed, files are deleted, then dir itself.
     * Only the last delete decides the result, so false means dir is still there. A plain file
     * passed as dir has null from listFiles and is simply deleted.
     */
    public static boolean deleteDirectory(File dir) {
        File[] lf = dir.listFiles();
        if (lf != null) {
            for (File f : lf) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
        return dir.delete();
    }

    /**
     * Combines landscape-or-not from the configuration with whether the rotation is 180 or 270 to
     * pick one of four ActivityInfo constants. Example: landscape at ROTATION_270 gives
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and portrait at ROTATION_0 gives
     * SCREEN_ORIENTATION_PORTRAIT.
     */
    public static int obtenerOrientacion(Activity actividad) {
        int rotacion = actividad.getWindowManager().getDefaultDisplay().getRotation();
        boolean horizontal = actividad.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean invertida = rotacion == Surface.ROTATION_180 || rotacion == Surface.ROTATION_270;
        if (horizontal) {
            return invertida ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return invertida ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Immutable point; Vector below has the same fields and adds normalize.
     */
    public static class Point {
        public final float x, y, z;

        public Point(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class Vector {
        public final float x, y, z;

        public Vector(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Divides each component by the Euclidean length. For example (3, 0, 4) has length 5 and
         * becomes (0.6, 0, 0.8). A zero-length vector comes back as (0, 0, 0) instead of being
         * divided by zero.
         */
        public Vector normalize() {
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            return l == 0 ? new Vector(0, 0, 0) : new Vector(x / l, y / l, z / l);
        }
    }

    public static class Normal {
        // (p2 - p1) x (p3 - p1)
        public static Vector vectorNormal(Point p1, Point p2, Point p3) {
            // The result is not normalized, and swapping p2 and p3 flips its sign. Example: p1
            // (0,0,0), p2 (1,0,0) and p3 (0,1,0) give (0, 0, 1).
            float ax = p2.x - p1.x, ay = p2.y - p1.y, az = p2.z - p1.z;
            float bx = p3.x - p1.x, by = p3.y - p1.y, bz = p3.z - p1.z;
            return new Vector(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
        }
    }
}
