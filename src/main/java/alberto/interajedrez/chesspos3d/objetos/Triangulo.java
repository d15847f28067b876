/*
 * Uploads one fixed triangle, with its apex at (0,1,0) and its base from (-1,-1,0) to (1,-1,0),
 * into a vertex array and draws it with a color shader program; bindData must run before draw.
 */
package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.ColorShaderProgram;

import android.opengl.GLES20;

public class Triangulo {

    private static final int POSITION_COMPONENT_COUNT = 3; // (X, Y, Z).
    private static final float VERTEX_DATA[] = {
            // Order of coordinates: X, Y, Z.
            0.0f,  1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f
    };
    private final VertexArray vertexArray;

    public Triangulo() {
        vertexArray = new VertexArray(VERTEX_DATA);
    }

    /**
     * Only position is bound, at offset 0 and stride 0, since each vertex holds just three floats.
     */
    public void bindData(ColorShaderProgram colorProgram) {
        vertexArray.setVertexAttribPosicionPointer(
                0,
                colorProgram.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT, 0);
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
    }
}
