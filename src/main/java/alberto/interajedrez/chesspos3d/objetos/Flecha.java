/*
 * Holds a caller-supplied array of x, y, z positions and draws its first three vertices as one
 * triangle with the color program; bindData must precede draw.
 */
package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.ColorShaderProgram;

import android.opengl.GLES20;

/**
 * Definición de la flecha que indica cuando se está sobre una posición
 *
 */
public class Flecha {
    private static final int POSITION_COMPONENT_COUNT = 3;
    private final VertexArray vertexArray;

    public Flecha(float[] vertices) {
        // Only positions are buffered; no color array is created.
        vertexArray = new VertexArray(vertices);
    }

    public void bindData(ColorShaderProgram colorProgram) {
        vertexArray.setVertexAttribPosicionPointer(0, colorProgram.getPositionAttributeLocation(),
                POSITION_COMPONENT_COUNT, 0);
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
    }
}
