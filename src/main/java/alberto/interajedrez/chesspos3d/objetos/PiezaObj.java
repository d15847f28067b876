package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.Global;
import alberto.interajedrez.chesspos3d.datos.LeeObj;
import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.GenShaderProgram;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Interleaved mesh built from an OBJ resource: each vertex is position, normal and texture
 * coordinates, all floats, in that order.
 */
public class PiezaObj {

    private static final int POSITION_COMPONENT_COUNT = 3;
    private static final int NORMAL_COMPONENT_COUNT = 3;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    private static final int TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT +
            TEXTURE_COORDINATES_COMPONENT_COUNT;
    /**
     * With 8 floats per vertex the stride is 8 * 4 = 32 bytes, and the normal starts at float
     * offset 3, the texture coordinates at offset 6.
     */
    private static final int STRIDE = TOTAL_COMPONENT_COUNT * 4; // 4 bytes por float

    private final VertexArray vertexArray;
    private float[] desplazamiento = new float[3];
    private int nv; // Número de vértices
    /**
     * Static, so every new instance overwrites it; each VertexArray is built from it during its
     * own constructor.
     */
    private static float[] VERTEX_DATA; // Todos los datos de los vértices

    // En desx desy desz indicamos donde estará nuestro objeto
    public PiezaObj(String nombre, Context context, int recurso, boolean NORMALIZACOORDENADAS,
                    float tam, boolean GENERANORMALES, float desx, float desy, float desz) {

        desplazamiento[0] = desx;
        desplazamiento[1] = desy;
        desplazamiento[2] = desz;

        // Indices from the reader follow OBJ rules: positive ones start at 1, negative ones count
        // back from the end of their table.
        LeeObj lector = new LeeObj(context.getResources().openRawResource(recurso), NORMALIZACOORDENADAS, GENERANORMALES);
        lector.cargaModelo();

        float[][] tablavertices = lector.verticesObjeto();
        int numVertices = tablavertices.length;
        int[] indicesvertices = lector.indicesVertices();
        // One output vertex per index, so nv must be a multiple of 3 for GL_TRIANGLES.
        nv = indicesvertices.length;

        float[][] textura = lector.texturaObjeto();
        int[] indicestexturas = lector.indicesTexturas();
        int numTexturas = textura.length;

        float[][] tablanormales = lector.normalesObjeto();
        int[] indicesnormales;

        // Generated normals are stored per position, so the position indices are reused for them.
        if (GENERANORMALES || tablanormales == null) {   // Crear normales
            tablanormales = creaNormales(tablavertices, indicesvertices);
            indicesnormales = indicesvertices;
        }
        else {    // Normalizar normales
            indicesnormales = lector.indicesNormales();
            for (int i = 0; i < tablanormales.length; i++) {
                Global.Vector vnormal = new Global.Vector(
                        tablanormales[i][0], tablanormales[i][1], tablanormales[i][2]).normalize();
                tablanormales[i][0] = vnormal.x;
                tablanormales[i][1] = vnormal.y;
                tablanormales[i][2] = vnormal.z;
            }
        }

        int numNormales = tablanormales.length;

        // Preparamos los datos finales, todos en VERTEX_DATA
        VERTEX_DATA = new float[nv * TOTAL_COMPONENT_COUNT];
        int n = 0; // Apuntador VERTEX_DATA

        for (int i = 0; i < nv; i++) {

            // copiamos datos de la posición del vértice
            int k; // apuntador tablavertices
            // Si el índice de la tabla de indices es negativo es relativo al número
            // de vértices y el apuntador se debe calcular relativo al final
            if (indicesvertices[i] < 0) {
                // A relative index: with 10 vertices, -1 gives row 9, the last one.
                k = numVertices + indicesvertices[i];
            }
            else {
                // A 1-based OBJ index: index 1 gives row 0.
                k = indicesvertices[i] - 1; // A partir del 1
            }
            for (int j = 0; j < 3; j++) {
                // The model is scaled by tam first and then moved, so the offset is not scaled.
                VERTEX_DATA[n++] = tablavertices[k][j] * tam + desplazamiento[j];
            }

            if (indicesnormales[i] < 0) {
                // numNormales is the row count of the normal table, so negative indices resolve
                // against that table.
                k = numNormales + indicesnormales[i];
            }
            else {
                k = indicesnormales[i] - 1;
            }
            for (int j = 0; j < 3; j++) {
                // The normal is negated; the shaders see the opposite of what the table stores.
                VERTEX_DATA[n++] = -tablanormales[k][j];
            }


            // copiamos datos de la matriz de textura
            if (indicestexturas[i] < 0) {
                // numTexturas is the row count of the texture table, so negative indices resolve
                // against that table.
                k = numTexturas + indicestexturas[i];
            }
            else {
                k = indicestexturas[i] - 1;
            }
            for (int j = 0; j < 2; j++) {
                VERTEX_DATA[n++] = textura[k][j];
            }

        }

        // VERTEX_DATA must be complete here, since the VertexArray is built from it now.
        vertexArray = new VertexArray(VERTEX_DATA);

        // Salvamos los datos de los vértices a un archivo binario
        File directorioExterno = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
        if (!directorioExterno.exists()) {
            Global.creaDirectorio(directorioExterno);
        }
        // Checked again because creating the directory may fail; in that case nothing is saved.
        if (directorioExterno.exists()) {
            File destino = new File(directorioExterno, nombre + ".bin");
            // An existing file for this name is deleted first, so the new data replaces it.
            if (destino.exists()) {
                destino.delete();
            }
            salvaBytes(VERTEX_DATA, destino.getAbsolutePath());
        }
    }

    /**
     * Writes the floats as raw bytes, 4 per float, in the ByteBuffer default byte order (big
     * endian).
     */
    public void salvaBytes(float[] f, String destino) {
        try (FileOutputStream out = new FileOutputStream(destino)) {
            byte[] byteArray = new byte[f.length * 4]; //4 bytes per float
            ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
            FloatBuffer floatBuf = byteBuf.asFloatBuffer();
            floatBuf.put(f);

            //writing to file = 4 bytes per float
            out.write(byteArray);
        } catch (IOException ex) {
            // Write errors are only printed; the object stays usable. The stream is closed either
            // way.
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Smooth normals: each triangle's unit normal is added to its three vertices, then every sum
     * is normalized. Reads the field nv, so nv must be set before this call.
     */
    private float[][] creaNormales(float[][] tablavertices, int[] indicesvertices) {
        // Averiguamos y guardamos la normal de cada triángulo
        int numVertices = tablavertices.length;
        // One row per position, starting at zero, so the sums can be added into it.
        float[][] tablanormales = new float[numVertices][3];
        int[] indicesTriangulo = new int[3];
        Global.Point[] puntos = new Global.Point[3];
        // Por cada triángulo
        for (int i = 0; i < nv; i+=3) {
            // Averiguamos sus 3 vértices
            for (int j = 0; j < 3; j++) {
                // Si el índice de la tabla de indices es negativo es relativo al número
                // de vértices y el índice se debe calcular relativo al final
                int k;
                if (indicesvertices[i + j] < 0) {
                    k = numVertices + indicesvertices[i + j];
                } else {
                    k = indicesvertices[i + j] - 1;
                }
                indicesTriangulo[j] = k;
                puntos[j] = new Global.Point(tablavertices[k][0], tablavertices[k][1], tablavertices[k][2]);
            }
            // Calculamos su vector normal y lo normalizamos a uno
            Global.Vector vnormal = Global.Normal.vectorNormal(
                    puntos[0], puntos[1], puntos[2]).normalize();
            // Sumamos el vector normal en la fila de cada vértice componente
            for (int j = 0; j < 3; j++) {
                tablanormales[indicesTriangulo[j]][0] += vnormal.x;
                tablanormales[indicesTriangulo[j]][1] += vnormal.y;
                tablanormales[indicesTriangulo[j]][2] += vnormal.z;
            }
        }

        // Por cada vértice, normalizamos la suma de los vectores normales
        for (int i = 0; i < numVertices; i++) {
            Global.Vector vnormal = new Global.Vector(
                    tablanormales[i][0], tablanormales[i][1], tablanormales[i][2]).normalize();
            tablanormales[i][0] = vnormal.x;
            tablanormales[i][1] = vnormal.y;
            tablanormales[i][2] = vnormal.z;
        }

        return tablanormales;
    }

    /**
     * Offsets are counted in floats and must match the order used when the vertex data was filled:
     * 0, 3, 6.
     */
    public void bindData(GenShaderProgram programa) {
        vertexArray.setVertexAttribPosicionPointer(
                0,
                programa.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT,
                STRIDE);
        vertexArray.setVertexAttribPosicionPointer(
                POSITION_COMPONENT_COUNT,
                programa.getNormalAttributeLocation(), NORMAL_COMPONENT_COUNT,
                STRIDE);
        vertexArray.setVertexAttribPosicionPointer(
                POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT,
                programa.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT,
                STRIDE);
    }

    public void draw() {
        // Esto pinta TRIANGULOS:
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nv);
    }
}
