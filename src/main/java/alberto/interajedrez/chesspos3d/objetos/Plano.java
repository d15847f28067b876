package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.GenShaderProgram;

import android.opengl.GLES20;

/**
 * Horizontal quad of two triangles, 6 vertices, centered on the origin, with the same 8-float
 * layout as PiezaObj.
 */
public class Plano {

    /**
     * Both triangles share the first vertex and the diagonal from (-0.5,0.5) to (0.5,-0.5) in
     * X,Z.
     */
    private static final float tablavertices[][] = {
            {-0.5f, 0.0f, 0.5f},
            {-0.5f, 0.0f, -0.5f},
            {0.5f, 0.0f, -0.5f},
            {-0.5f, 0.0f, 0.5f},
            {0.5f, 0.0f, -0.5f},
            {0.5f, 0.0f, 0.5f}
    };
    /**
     * All normals point down (-Y).
     */
    private static final float tablanormales[][] = {
            {0.0f, -1.0f, 0.0f},
            {0.0f, -1.0f, 0.0f},
            {0.0f, -1.0f, 0.0f},
            {0.0f, -1.0f, 0.0f},
            {0.0f, -1.0f, 0.0f},
            {0.0f, -1.0f, 0.0f}
    };
    private static final float tablatextura[][] = {
            {0.0f, 1.0f},
            {0.0f, 0.0f},
            {1.0f, 0.0f},
            {0.0f, 1.0f},
            {1.0f, 0.0f},
            {1.0f, 1.0f}

    };

    private static final int POSITION_COMPONENT_COUNT = 3;
    private static final int NORMAL_COMPONENT_COUNT = 3;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    private static final int TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT +
            TEXTURE_COORDINATES_COMPONENT_COUNT;
    private static final int STRIDE = TOTAL_COMPONENT_COUNT * 4; // 4 bytes por float

    private static final int nv = 6; // Número de vertices
    /**
     * Static and shared: each new Plano overwrites it before building its own VertexArray.
     */
    private static float[] VERTEX_DATA = new float[nv*TOTAL_COMPONENT_COUNT]; // Todos los datos de los vértices

    private final VertexArray vertexArray;

    // El plano se escala por ancho (X) y alto (Z) y se sitúa a la altura y
    public Plano(float ancho, float alto, float y) {

        int n = 0; // Apuntador VERTEX_DATA

        for (int i = 0; i < nv; i++) {

            // copiamos datos de la posición del vértice
            VERTEX_DATA[n++] = tablavertices[i][0] * ancho;
            // Height is added, not multiplied, since every base Y is 0.
            VERTEX_DATA[n++] = tablavertices[i][1] + y;
            VERTEX_DATA[n++] = tablavertices[i][2] * alto;
            for(int j=0; j<NORMAL_COMPONENT_COUNT; j++)  {
                VERTEX_DATA[n++] = tablanormales[i][j];
            }
            // copiamos datos de la matriz de textura
            for (int j = 0; j < TEXTURE_COORDINATES_COMPONENT_COUNT; j++) {
                VERTEX_DATA[n++] = tablatextura[i][j];
            }

        }

        vertexArray = new VertexArray(VERTEX_DATA);
    }


    public void bindData(GenShaderProgram program) {
        vertexArray.setVertexAttribPosicionPointer(
                0,
                program.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT,
                STRIDE);
        vertexArray.setVertexAttribPosicionPointer(
                POSITION_COMPONENT_COUNT,
                program.getNormalAttributeLocation(), NORMAL_COMPONENT_COUNT,
                STRIDE);
        vertexArray.setVertexAttribPosicionPointer(
                POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT,
                program.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT,
                STRIDE);
    }

    /**
     * The vertex data is laid out as two separate triangles but drawn as a fan; the 6 vertices
     * then form 4 fan triangles, some of them repeated or degenerate.
     */
    public void draw() {
        // Esto pinta un abanico de TRIANGULOS:
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);
    }
}
