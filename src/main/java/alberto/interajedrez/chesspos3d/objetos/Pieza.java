package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.ColorShaderProgram;
import alberto.interajedrez.chesspos3d.programas.GenShaderProgram;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Clase que define la apariencia de una pieza del juego de ajedrez 3D
 *
 */
public class Pieza {
    // Vertex leídos del modelo
    private static float[] VERTEX_DATA;
    // Vertex array para convertir las coordenadas a objetos OpenGL
    private final VertexArray vertexArray;
    private static final int POSITION_COMPONENT_COUNT = 3, NORMAL_COMPONENT_COUNT = 3;
    // Número de componentes de VertexArray del modelo con textura
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    // Número de componentes de la pieza
    private static final int TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT +
            NORMAL_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT;
    // Tamaño en Bytes del vector
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT
            + TEXTURE_COORDINATES_COMPONENT_COUNT) * 4;
    private int nv;


    /**
     * Constructor de la clase Pieza
     * @param contexto Contexto donde se creará el objeto
     * @param idrecurso Identificador del fichero binario que contiene el modelo
     */
    public Pieza(final Context contexto, final int idrecurso) {
        int size=0;
        try (InputStream flujo = contexto.getResources().openRawResource(idrecurso)) {
            // The size comes from available() on a first stream, closed here. The data is read
            // from a second stream opened afterwards.
            size = flujo.available();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A zero size, including when the resource was not found, leaves vertexArray null, so
        // bindData would throw.
        if (size==0) {
            vertexArray = null;
        } else {
            VERTEX_DATA = leeBytes(contexto.getResources().openRawResource(idrecurso),size);
            // Example: 3200 bytes gives 800 floats, and 800 / 8 = 100 vertices.
            nv = VERTEX_DATA.length / TOTAL_COMPONENT_COUNT;
            vertexArray = new VertexArray(VERTEX_DATA);
        }
    }

    /**
     * Lee los datos y los almacena en un vector array
     * @param in Flujo de entrada de datos
     * @param size Tamaño de los datos
     * @return Vector de floats con las posiciones, normales y texturas
     */
    private float[] leeBytes(final InputStream in, final int size) {
        byte bData[];
        float dataVertices[];
        try {
            bData = new byte[size];
            // The return value of read() is not checked; a short read leaves trailing zeros in the
            // data.
            in.read(bData);
            in.close();
            ByteBuffer byteBuf = ByteBuffer.wrap(bData);
            // wrap() reads the floats in big-endian order, the ByteBuffer default.
            FloatBuffer floatBuf = byteBuf.asFloatBuffer();
            dataVertices = new float[size/4];
            floatBuf.get(dataVertices);
        } catch (IOException ex) {
            dataVertices = null;
            System.err.println(ex.getMessage());
        }
        return dataVertices;
    }

    /**
     * Liga el fragment shader para utilizar la iluminación
     * @param programa GenShaderProgram cuyo shader activa los atributos para los vertices
     */
    public void bindData(final GenShaderProgram programa) {
        // Posición en el array, número de componentes y stride (tamaño en Bytes del vector)
        // para las coordenadas de los vertex
        vertexArray.setVertexAttribPosicionPointer(0, programa.getPositionAttributeLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);
        // Posición en el array, número de componentes y stride (tamaño en Bytes del vector)
        // para las coordenadas de las normales
        vertexArray.setVertexAttribPosicionPointer(POSITION_COMPONENT_COUNT,
                programa.getNormalAttributeLocation(), NORMAL_COMPONENT_COUNT, STRIDE);
        // Posición en el array, número de componentes y stride para las coordenadas de las texturas
        vertexArray.setVertexAttribPosicionPointer(POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT,
                programa.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT, STRIDE);
    }

    /**
     * Liga el fragment shader para utilizar la iluminación
     * @param programa ColorShaderPrograma cuyo shader activa los atributos para los vertices
     */
    public void bindData(final ColorShaderProgram programa) {
        // Posición en el array, número de componentes y stride (tamaño en Bytes del vector)
        // para las coordenadas de los vertex
        vertexArray.setVertexAttribPosicionPointer(0, programa.getPositionAttributeLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);
        // Posición en el array, número de componentes y stride (tamaño en Bytes del vector)
        // para las coordenadas de las normales
        vertexArray.setVertexAttribPosicionPointer(POSITION_COMPONENT_COUNT,
                programa.getNormalAttributeLocation(), NORMAL_COMPONENT_COUNT, STRIDE);
    }

    /**
     * Dibuja el objeto aplicando una textura, el color base, las normales a los vertices.
     * Conectando los vértices en triángulos
     */
    public void draw() {
        // Draws every vertex as consecutive triangles, three vertices each.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nv);
    }
}
