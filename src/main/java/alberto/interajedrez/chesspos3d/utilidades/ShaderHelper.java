/*
 * Turns GLSL source text into an OpenGL ES 2 program. compileShader creates and compiles one
 * shader object and checks its status. buildProgram compiles the vertex and fragment shaders,
 * attaches both to a new program and links it. Each failure is logged under TAG and reported as 0,
 * so callers test for 0 instead of catching exceptions. Every call needs a current GL context on
 * the calling thread.
 */
package alberto.interajedrez.chesspos3d.utilidades;

import android.opengl.GLES20;
import android.util.Log;

// Compila los shaders y enlaza el programa
public class ShaderHelper {
    private static final String TAG = "ShaderHelper";

    /**
     * Returns the shader object name, or 0 when creation or compilation fails. A shader that fails
     * to compile is deleted after its info log is written.
     */
    private static int compileShader(int type, String shaderCode) {
        final int shaderObjectId = GLES20.glCreateShader(type);
        if (shaderObjectId == 0) {
            Log.w(TAG, "No se pudo crear el shader");
            return 0;
        }
        GLES20.glShaderSource(shaderObjectId, shaderCode);
        GLES20.glCompileShader(shaderObjectId);
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderObjectId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Log.w(TAG, "Error al compilar el shader: " + GLES20.glGetShaderInfoLog(shaderObjectId));
            GLES20.glDeleteShader(shaderObjectId);
            return 0;
        }
        return shaderObjectId;
    }

    // Identificador del programa, o 0 si falla algún paso
    public static int buildProgram(String vertexShaderSource, String fragmentShaderSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        // Both shaders are compiled before either result is checked, so errors in the fragment
        // shader are logged even when the vertex shader has failed.
        if (vertexShader == 0 || fragmentShader == 0) return 0;
        final int programObjectId = GLES20.glCreateProgram();
        if (programObjectId == 0) {
            Log.w(TAG, "No se pudo crear el programa");
            return 0;
        }
        GLES20.glAttachShader(programObjectId, vertexShader);
        GLES20.glAttachShader(programObjectId, fragmentShader);
        GLES20.glLinkProgram(programObjectId);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programObjectId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // Link errors, such as varyings that differ between the two stages, are logged from the
        // program info log, and then the program is deleted.
        if (linkStatus[0] == 0) {
            Log.w(TAG, "Error al enlazar el programa: " + GLES20.glGetProgramInfoLog(programObjectId));
            GLES20.glDeleteProgram(programObjectId);
            return 0;
        }
        return programObjectId;
    }
}
