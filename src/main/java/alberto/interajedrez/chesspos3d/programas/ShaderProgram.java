/*
 * Base for the shader wrappers: its constructor reads the vertex and fragment shader sources from
 * raw text resources and hands both to ShaderHelper.buildProgram, keeping the returned program id.
 * Subclasses then look up the names below in that program, so each string must match the variable
 * name in the GLSL source exactly.
 */
package alberto.interajedrez.chesspos3d.programas;

import alberto.interajedrez.chesspos3d.utilidades.ShaderHelper;
import alberto.interajedrez.chesspos3d.utilidades.TextResourceReader;

import android.content.Context;
import android.opengl.GLES20;

// Clase base de la que derivarán todos los demás programas de shader.

abstract class ShaderProgram {

    // Uniforms:
    protected static final String U_MATRIX = "u_Matrix";
    protected static final String U_MVMATRIX = "u_MVMatrix";
    protected static final String U_TEXTURE_UNIT = "u_TextureUnit";
    protected static final String U_COLOR = "u_Color";
    protected static final String U_VECTOR_TO_LIGHT_D = "u_VectorToLightD";
    protected static final String U_VECTOR_TO_LIGHT_P = "u_VectorToLightP";
    protected static final String U_LIGHT_AMBIENTE = "u_ambiente";
    protected static final String U_LIGHT_PONDERA_D = "u_pesodir";
    protected static final String U_LIGHT_PONDERA_P = "u_pesopun";
    protected static final String U_VECTOR_TO_LIGHT = "u_VectorToLight";
    protected static final String U_ATENUACION = "u_atenuacion";
    protected static final String U_CONTRASTE = "u_contraste";

    // Atributos:
    protected static final String A_POSITION = "a_Position";
    protected static final String A_COLOR = "a_Color";
    protected static final String A_TEXTURE_COORDINATES = "a_TextureCoordinates";
    protected static final String A_NORMAL = "a_Normal";

    // identificador del programa
    protected int program;

    // En el constructor de ShaderProgram se leen los fuentes del vertex y
    // fragment shader y se construye el programa con buildProgram
    protected ShaderProgram(Context context, int vertexShaderResourceId,
                            int fragmentShaderResourceId) {
        // The super call runs before any subclass lookup, so program is already set when the
        // subclass asks for locations.
        program = ShaderHelper.buildProgram(
                TextResourceReader.readTextFileFromResource(
                        context, vertexShaderResourceId),
                TextResourceReader.readTextFileFromResource(
                        context, fragmentShaderResourceId)
        );
    }

    /**
     * Must be called before setUniforms or drawing, since GL writes uniforms to the current
     * program and draws only with the current program.
     */
    public void useProgram() {
        GLES20.glUseProgram(program);
    }

}
