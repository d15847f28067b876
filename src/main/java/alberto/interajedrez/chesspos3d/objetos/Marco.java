package alberto.interajedrez.chesspos3d.objetos;

import alberto.interajedrez.chesspos3d.datos.VertexArray;
import alberto.interajedrez.chesspos3d.programas.GenShaderProgram;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class Marco {
    // Vertex leídos del modelo
    private static float[] VERTEX_DATA;
    // Vertex array para convertir las coordenadas a objetos OpenGL
    private final VertexArray vertexArray;
    private static final int POSITION_COMPONENT_COUNT = 3, NORMAL_COMPONENT_COUNT = 3;
    // Número de componentes de VertexArray del modelo con textura
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    // Número de componentes del marco
    private static final int TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT +
            NORMAL_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT;
    // Tamaño en Bytes del vector
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT
            + TEXTURE_COORDINATES_COMPONENT_COUNT) * 4;
    private int nv;


    /**
     * Constructor de la clase Marco
     * @param nombre Nombre del objeto (no se utiliza)
     * @param contexto Contexto donde se creará el objeto
     * @param idrecurso Identificador del fichero binario que contiene el modelo
     * @param NORMALIZACOORDENADAS No se utiliza
     * @param GENERANORMALES No se utiliza
     */
    public Marco(final String nombre, final Context contexto, final int idrecurso,
                 final boolean NORMALIZACOORDENADAS, final boolean GENERANORMALES) {
        int size=0;
        try (InputStream flujo = contexto.getResources().openRawResource(idrecurso)) {
            // available() is used as the resource size. That stream is closed here, and a second
            // stream is opened below for the actual read.
            size = flujo.available();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing or empty resource leaves vertexArray null, and bindData would then throw.
        if (size==0) {
            vertexArray = null;
        } else {
            VERTEX_DATA = leeBytes(contexto.getResources().openRawResource(idrecurso),size);
            // Example: 960 bytes = 240 floats, and 240 / 8 gives 30 vertices, which is 10
            // triangles.
            nv = VERTEX_DATA.length / TOTAL_COMPONENT_COUNT;
            // All attributes go through the position buffer, because they are interleaved in a
            // single array.
            vertexArray = new VertexArray(VERTEX_DATA);
        }

    }

    /**
     * Lee los datos y los almacena en un vector array
     * @param in Flujo de entrada de datos
     * @param size Tamaño de los datos
     * @return Vector de floats con las posiciones, normales y texturas, o null si falla la lectura
     */
    private float[] leeBytes(final InputStream in, final int size) {
        byte bData[];
        float dataVertices[];
        try {
            bData = new byte[size];
            // A single read() is assumed to fill the array, and its return value is not checked.
            in.read(bData);
            in.close();
            ByteBuffer byteBuf = ByteBuffer.wrap(bData);
            // ByteBuffer.wrap defaults to big-endian, so the resource must store floats in
            // big-endian order.
            FloatBuffer floatBuf = byteBuf.asFloatBuffer();
            // Trailing bytes beyond a multiple of 4 are ignored.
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
     * @param program GenShaderPrograma cuyo shader activa los atributos para los vertices
     */
    public void bindData(final GenShaderProgram program) {
        // Posición en el array, número de componentes y stride (tamaño en Bytes del vector)
        // para las coordenadas de los vertex
        vertexArray.setVertexAttribPosicionPointer(0, program.getPositionAttributeLocation(),
                POSITION_COMPONENT_COUNT, STRIDE);
        // Posición en el array, número de componentes y stride (tamaño en Bytes del vector)
        // para las coordenadas de las normales
        vertexArray.setVertexAttribPosicionPointer(POSITION_COMPONENT_COUNT,
                program.getNormalAttributeLocation(), NORMAL_COMPONENT_COUNT, STRIDE);
        // Posición en el array, número de componentes y stride para las coordenadas de las texturas
        vertexArray.setVertexAttribPosicionPointer(POSITION_COMPONENT_COUNT + NORMAL_COMPONENT_COUNT,
                program.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT, STRIDE);
    }

    /**
     * Dibuja el objeto aplicando una textura, el color base, las normales a los vertices.
     * Conectando los vértices en triángulos
     */
    public void draw() {
        // nv counts vertices rather than triangles, as glDrawArrays expects.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nv);
    }
}
