/*
 * Creates GL_TEXTURE_2D textures from a bitmap decoded either from an app resource or from a file
 * under chesspos3d/texturas on external storage. Both paths end in cargaBitmap, which uploads the
 * bitmap, builds mipmaps and returns the texture name, or 0 when decoding or name generation
 * fails. Calls must run on the thread that owns the GL context.
 */
package alberto.interajedrez.chesspos3d.utilidades;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Environment;
import java.io.File;

// Carga de texturas desde recursos o desde los ficheros de chesspos3d/texturas
public class TextureHelper {

    public static int loadTexture(Context context, int resourceId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the resource at its pixel size instead of scaling it to the screen density.
        options.inScaled = false;
        return cargaBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId, options));
    }

    // tipo 0: textura de tablero (texturas/tablero_<nombre>); tipo 1: de piezas (texturas/piezas/piezas_<nombre>)
    public static int preparaTextura(int anterior, String nombre, int tipo) {
        // The previous texture is deleted first. So even when the new file is missing and 0 is
        // returned, the old name is no longer valid.
        if (anterior != 0) {
            GLES20.glDeleteTextures(1, new int[]{anterior}, 0);
        }
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "chesspos3d"), "texturas");
        // Example: tipo 0 with nombre "x" opens texturas/tablero_x, and any other tipo opens
        // texturas/piezas/piezas_x.
        File f = (tipo == 0) ? new File(dir, "tablero_" + nombre) : new File(new File(dir, "piezas"), "piezas_" + nombre);
        if (!f.exists()) return 0;
        return cargaBitmap(BitmapFactory.decodeFile(f.getPath()));
    }

    private static int cargaBitmap(Bitmap bitmap) {
        if (bitmap == null) return 0;
        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        if (textureObjectIds[0] == 0) {
            bitmap.recycle();
            return 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        // The minifying filter samples mipmaps, so the glGenerateMipmap call after the upload is
        // needed for the texture to be complete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // texImage2D has already copied the pixels into GL, so the bitmap is recycled and the
        // texture is unbound before its name is returned.
        bitmap.recycle();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureObjectIds[0];
    }
}
