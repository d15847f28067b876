/*
 * Wraps the shader program for lit geometry with position, normal and texture-coordinate
 * attributes, looking up all its uniform and attribute locations once when built. After
 * useProgram, a caller picks one setUniforms overload: the first sets a flat color, the second
 * binds a texture on unit 0 instead. Both write the two matrices, the two light vectors and the
 * lighting weights. Objects then bind their interleaved vertex data to the three attribute
 * locations returned by the getters.
 */
package alberto.interajedrez.chesspos3d.programas;

import android.content.Context;
import android.opengl.GLES20;

public class GenShaderProgram extends ShaderProgram {

    // Uniforms:
    private final int uMatrixLocation;
    private final int uMVMatrixLocation;
    private final int uColorLocation;
    private final int uVectorToLightLocationD;
    private final int uVectorToLightLocationP;
    private final int uLightambiente;
    private final int uLighPonderaD;
    private final int uLighPonderaP;
    private final int uAtenuacion;
    private final int uContraste;
    private final int uTextureUnitLocation;

    // Atributos:
    private final int aPositionLocation;
    private final int aNormalLocation;
   private final int aTextureCoordinatesLocation;

    /**
     * Lookups need a current GL context; any name the linked shaders don't use comes back as -1,
     * and writes to it are ignored.
     */
    public GenShaderProgram(Context context, int vertexShaderResourceId,
                            int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Recuperamos la localización del uniform
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        uMVMatrixLocation = GLES20.glGetUniformLocation(program, U_MVMATRIX);
        uColorLocation = GLES20.glGetUniformLocation(program, U_COLOR);
        uVectorToLightLocationD = GLES20.glGetUniformLocation(program, U_VECTOR_TO_LIGHT_D);
        uVectorToLightLocationP = GLES20.glGetUniformLocation(program, U_VECTOR_TO_LIGHT_P);
        uLightambiente = GLES20.glGetUniformLocation(program, U_LIGHT_AMBIENTE);
        uLighPonderaD = GLES20.glGetUniformLocation(program, U_LIGHT_PONDERA_D);
        uLighPonderaP = GLES20.glGetUniformLocation(program, U_LIGHT_PONDERA_P);
        uAtenuacion = GLES20.glGetUniformLocation(program, U_ATENUACION);
        uContraste = GLES20.glGetUniformLocation(program, U_CONTRASTE);
        uTextureUnitLocation = GLES20.glGetUniformLocation(program,
              U_TEXTURE_UNIT);

        // Recuperamos la localización de los atributos
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program,
                A_TEXTURE_COORDINATES);
    }

    /**
     * Each matrix needs 16 floats from index 0 and is passed untransposed, as GLES 2.0 requires;
     * color and both light arrays are read only at indices 0 to 2, and alpha is always sent as
     * 1.0. The sampler uniform and the bound texture are left as they were.
     */
    public void setUniforms(float[] u_Matrix, float[] u_MVMatrix, float[] color,
                            float[] vectorToLightD, float[] vectorToLightP,
                            float ambient, float pesoDir, float pesoPun,
                            float atenuacion, int contraste) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, u_Matrix, 0);
        GLES20.glUniformMatrix4fv(uMVMatrixLocation, 1, false, u_MVMatrix, 0);
        GLES20.glUniform4f(uColorLocation, color[0],  color[1], color[2], 1.0f);
        GLES20.glUniform3f(uVectorToLightLocationD, vectorToLightD[0], vectorToLightD[1], vectorToLightD[2]);
        GLES20.glUniform3f(uVectorToLightLocationP, vectorToLightP[0], vectorToLightP[1], vectorToLightP[2]);
        GLES20.glUniform1f(uLightambiente, ambient);
        GLES20.glUniform1f(uLighPonderaD, pesoDir);
        GLES20.glUniform1f(uLighPonderaP, pesoPun);
        GLES20.glUniform1f(uAtenuacion, atenuacion);
        // contraste goes to an int uniform, so it is sent with glUniform1i rather than as a float.
        GLES20.glUniform1i(uContraste, contraste);
    }

    /**
     * Writes the same matrices, light vectors and weights as the color overload, but does not
     * write the color uniform; the texture takes its place.
     */
    public void setUniforms(float[] u_Matrix, float[] u_MVMatrix,
                            int textureId, float[] vectorToLightD, float[] vectorToLightP,
                            float ambient, float pesoDir, float pesoPun, float atenuacion, int contraste) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, u_Matrix, 0);
        GLES20.glUniformMatrix4fv(uMVMatrixLocation, 1, false, u_MVMatrix, 0);
        GLES20.glUniform3f(uVectorToLightLocationD, vectorToLightD[0], vectorToLightD[1], vectorToLightD[2]);
        GLES20.glUniform3f(uVectorToLightLocationP, vectorToLightP[0], vectorToLightP[1], vectorToLightP[2]);
        GLES20.glUniform1f(uLightambiente, ambient);
        GLES20.glUniform1f(uLighPonderaD, pesoDir);
        GLES20.glUniform1f(uLighPonderaP, pesoPun);
        GLES20.glUniform1f(uAtenuacion, atenuacion);
        GLES20.glUniform1i(uContraste, contraste);
        // The bind goes to whichever unit is active, so unit 0 is selected first, which makes the
        // sampler value 0 below match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    public int getNormalAttributeLocation() {
        return aNormalLocation;
    }

    public int getTextureCoordinatesAttributeLocation() { return aTextureCoordinatesLocation; }
}
