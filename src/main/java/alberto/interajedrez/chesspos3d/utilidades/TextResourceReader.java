/*
 * Reads a raw resource as UTF-8 and appends '\n' after every line, the last one included, so CRLF
 * line endings come back as LF. An I/O failure is rethrown as a RuntimeException that carries the
 * resource id.
 */
package alberto.interajedrez.chesspos3d.utilidades;

import android.content.Context;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Lee el texto de un recurso raw (los fuentes de los shaders)
public class TextResourceReader {
    public static String readTextFileFromResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try (InputStream is = context.getResources().openRawResource(resourceId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String linea;
            while ((linea = reader.readLine()) != null) {
                body.append(linea).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("No se puede leer el recurso " + resourceId, e);
        }
        return body.toString();
    }
}
