/*
 * Wraps a textured shader program with a single light vector, looking up its matrix, sampler and
 * light uniforms plus its position, normal and texture-coordinate attributes once at construction.
 * After useProgram, setUniforms loads the matrix, binds the texture and sets the light, and the
 * getters give the locations where vertex data is bound.
 */
package alberto.interajedrez.chesspos3d.programas;

import alberto.interajedrez.chesspos3d.Global;

import android.content.Context;
import android.opengl.GLES20;

public class GlobalShaderProgram extends ShaderProgram {

    // Uniforms:
    private final int uMatrixLocation;
    private final int uTextureUnitLocation;
    private final int uVectorToLightLocation;

    // Atributos:
    private final int aPositionLocation;
    private final int aNormalLocation;
   private final int aTextureCoordinatesLocation;

   public GlobalShaderProgram(Context context, int vertexShaderResourceId,
          int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);

        // Recuperamos la localización del uniform.
        uMatrixLocation = GLES20.glGetUniformLocation(program, U_MATRIX);
        uTextureUnitLocation = GLES20.glGetUniformLocation(program,
              U_TEXTURE_UNIT);
        uVectorToLightLocation = GLES20.glGetUniformLocation(program, U_VECTOR_TO_LIGHT);


       // Recuperamos la localización de los atributos.
        aPositionLocation = GLES20.glGetAttribLocation(program, A_POSITION);
        aNormalLocation = GLES20.glGetAttribLocation(program, A_NORMAL);
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program,
 A_TEXTURE_COORDINATES);
    }

    /**
     * matrix needs 16 floats from index 0. The texture is always placed on unit 0, and unit 0 is
     * made active before binding because glBindTexture targets the active unit; the sampler is
     * then set to 0 so it reads from that unit.
     */
    public void setUniforms(float[] matrix, int textureId, Global.Vector vectorToLight) {

        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);

        // Asignar la unidad de textura activa

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Vincular la textura a esta unidad.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Decirle al sampler de textura que use esta unidad.

        GLES20.glUniform1i(uTextureUnitLocation, 0);

        // Only the x, y, z fields of the vector are sent.
        GLES20.glUniform3f(uVectorToLightLocation, vectorToLight.x, vectorToLight.y, vectorToLight.z);
    }

    public int getPositionAttributeLocation() { return aPositionLocation; }

    public int getNormalAttributeLocation() {
        return aNormalLocation;
    }

    public int getTextureCoordinatesAttributeLocation() { return aTextureCoordinatesLocation; }
}
