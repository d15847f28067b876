/*
 * Wraps a shader program that draws with a single color and caches its uniform and attribute
 * locations once in the constructor. Callers make the program current with useProgram, then call
 * one of the setUniforms overloads, then bind vertex data to the locations returned by the
 * getters. GL applies uniform values to the current program, so setUniforms only takes effect
 * after useProgram.
 */
package alberto.interajedrez.chesspos3d.programas;

import alberto.interajedrez.chesspos3d.Global;

import android.content.Context;
import android.opengl.GLES20;

public class ColorShaderProgram extends ShaderProgram {

    // Uniforms:
    private final int uMatrixLocation;
    private final int uColorLocation;
    private final int uVectorToLightLocation;

    // Atributos:
    private final int aPositionLocation;
    private final int aColorLocation;
    private final int aNormalLocation;

    /**
     * Needs a current GL context; a name the linked shaders don't use gives location -1, and GL
     * silently ignores uniform writes to -1.
     */
    public ColorShaderProgram(Context context, int vertexShaderResourceId,
                              int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Recuperamos la localización del uniform
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        uColorLocation = GLES20.glGetUniformLocation(program, U_COLOR);
        uVectorToLightLocation = GLES20.glGetUniformLocation(program, U_VECTOR_TO_LIGHT);

        // Recuperamos la localización de los atributos
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aColorLocation = GLES20.glGetAttribLocation(program, A_COLOR);
        aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
    }

    /**
     * Alpha is fixed at 1.0, so the color is opaque; the light vector is not written and keeps
     * whatever value the program last held.
     */
    public void setUniforms(float[] matrix, float r, float g, float b) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform4f(uColorLocation, r,  g, b, 1.0f);
    }

    public void setUniforms(float[] matrix, float r, float g, float b, float a) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform4f(uColorLocation, r,  g, b, a);
    }

    public void setUniforms(float[] matrix, float[] color) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        // The color is a vec4, so the array needs four floats from index 0.
        GLES20.glUniform4fv(uColorLocation, 1, color, 0);
    }

    /**
     * vectorToLight is sent as its x, y, z fields; matrix must hold 16 floats from index 0.
     */
    public void setUniforms(float[] matrix, float r, float g, float b, Global.Vector vectorToLight) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniform4f(uColorLocation, r,  g, b, 1.0f);
        GLES20.glUniform3f(uVectorToLightLocation, vectorToLight.x, vectorToLight.y, vectorToLight.z);
    }

    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    public int getColorAttributeLocation() {
        return aColorLocation;
    }

    public int getNormalAttributeLocation() {
        return aNormalLocation;
    }
}
