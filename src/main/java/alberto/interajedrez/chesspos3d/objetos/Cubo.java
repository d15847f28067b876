/*
 * Builds a box centered on the origin with half-sizes ancho, alto and profundo along x, y and z.
 * It expands 12 indexed triangles into 36 plain vertices, paired with a fixed table of per-vertex
 * colors. bindData must be called with the color program before draw, which issues the six faces
 * as separate six-vertex draws.
 */
package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.ColorShaderProgram;

import android.opengl.GLES20;

/**
 * Clase que definen las caras de un cubo
 *
 */
public class Cubo {
    // Número de componentes de VertexArray
    private static final int POSITION_COMPONENT_COUNT = 3;
    // Array con los colores para cada vértice del modelo
    public static float[] VERTEX_COLOR = {
            0.583f, 0.771f, 0.014f, 0.609f, 0.115f, 0.436f, 0.327f, 0.483f, 0.844f, 0.822f, 0.569f, 0.201f, 0.435f, 0.602f, 0.223f,
            0.31f, 0.747f, 0.185f, 0.597f, 0.77f, 0.761f, 0.559f, 0.436f, 0.73f, 0.359f, 0.583f, 0.152f, 0.483f, 0.596f, 0.789f, 0.559f,
            0.861f, 0.639f, 0.195f, 0.548f, 0.859f, 0.014f, 0.184f, 0.576f, 0.771f, 0.328f, 0.97f, 0.406f, 0.615f, 0.116f, 0.676f, 0.977f,
            0.133f, 0.971f, 0.572f, 0.833f, 0.14f, 0.616f, 0.489f, 0.997f, 0.513f, 0.064f, 0.945f, 0.719f, 0.592f, 0.543f, 0.021f, 0.978f,
            0.279f, 0.317f, 0.505f, 0.167f, 0.62f, 0.077f, 0.347f, 0.857f, 0.137f, 0.055f, 0.953f, 0.042f, 0.714f, 0.505f, 0.345f, 0.783f,
            0.29f, 0.734f, 0.722f, 0.645f, 0.174f, 0.302f, 0.455f, 0.848f, 0.225f, 0.587f, 0.04f, 0.517f, 0.713f, 0.338f, 0.053f, 0.959f,
            0.12f, 0.393f, 0.621f, 0.362f, 0.673f, 0.211f, 0.457f, 0.82f, 0.883f, 0.371f, 0.982f, 0.099f, 0.879f
    };
    short[] indices;
    private float VERTEX_DATA[];
    private final VertexArray vertexArray;

    public Cubo(float ancho, float alto, float profundo) {
        // Entries never assigned stay 0 by Java default, so the triples read (0,4,5), (0,5,1),
        // (1,5,6), (1,6,2), (2,6,7), (2,7,3), (3,7,4), (3,4,0), (4,7,6), (4,6,5), (3,0,1) and
        // (3,1,2). That is two triangles per face.
        indices = new short[36];
        indices[1] = 4;
        indices[2] = 5;
        indices[4] = 5;
        indices[5] = 1;
        indices[6] = 1;
        indices[7] = 5;
        indices[8] = 6;
        indices[9] = 1;
        indices[10] = 6;
        indices[11] = 2;
        indices[12] = 2;
        indices[13] = 6;
        indices[14] = 7;
        indices[15] = 2;
        indices[16] = 7;
        indices[17] = 3;
        indices[18] = 3;
        indices[19] = 7;
        indices[20] = 4;
        indices[21] = 3;
        indices[22] = 4;
        indices[24] = 4;
        indices[25] = 7;
        indices[26] = 6;
        indices[27] = 4;
        indices[28] = 6;
        indices[29] = 5;
        indices[30] = 3;
        indices[32] = 1;
        indices[33] = 3;
        indices[34] = 1;
        indices[35] = 2;
        // 36 indices times 3 floats gives 108 position floats, matching the 108 values of
        // VERTEX_COLOR.
        VERTEX_DATA = new float[indices.length * POSITION_COMPONENT_COUNT];
        int n = 0;
        // Corners 0-3 lie at z = -profundo and corners 4-7 at z = +profundo; with ancho 1, the
        // edge along x is 2 long.
        float[][] vertices = {
                {-ancho, -alto, -profundo},
                {ancho, -alto, -profundo},
                {ancho, alto, -profundo},
                {-ancho, alto, -profundo},
                {-ancho, -alto, profundo},
                {ancho, -alto, profundo},
                {ancho, alto, profundo},
                {-ancho, alto, profundo}
        };
        // Copies each referenced corner in index order, so shared corners are duplicated and
        // vertex i lines up with color triple i.
        for (int i = 0; i < indices.length; i++) {
            int k = indices[i];
            for (int j = 0; j < 3; j++) {
                VERTEX_DATA[n++] = vertices[k][j];
            }
        }
        vertexArray = new VertexArray(VERTEX_DATA,VERTEX_COLOR);
    }

    public void bindData(ColorShaderProgram colorProgram) {
        vertexArray.setVertexAttribPosicionPointer(0, colorProgram.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT, 0);
        // Colors are read as 3 floats per vertex, the same count used for positions, with stride 0
        // for tight packing.
        vertexArray.setVertexAttribColorPointer(0, colorProgram.getColorAttributeLocation(), POSITION_COMPONENT_COUNT, 0);
    }

    public void draw() {
        // Each call draws 6 consecutive vertices, two triangles forming one face: 0-5 at y =
        // -alto, 6-11 at x = +ancho, 12-17 at y = +alto, 18-23 at x = -ancho, 24-29 at z =
        // +profundo and 30-35 at z = -profundo.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 6,6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 12,6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 18,6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 24,6);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 30, 6);
    }
}
