/*
 * Wraps float arrays in direct, native-order buffers and points OpenGL ES 2.0 vertex attributes at
 * them. One buffer holds positions or interleaved data, and an optional second one holds colors.
 */
package alberto.interajedrez.chesspos3d.datos;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Clase que lee los vértices y los colores y los añade al buffer
 *
 */
public class VertexArray {
    // Buffer que almacena las posiciones, colores y normales de los vértices
    private final FloatBuffer floatBufferPosicion, floatBufferColor;

    public VertexArray(float[] vertexPosicion) {
        // 4 bytes per float; the direct, native-order buffer lets GL read the data straight from
        // client memory.
        this.floatBufferPosicion = ByteBuffer.allocateDirect(vertexPosicion.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexPosicion);
        // Only the two-array constructor fills the color buffer.
        this.floatBufferColor = null;
    }

    public VertexArray(float[] vertexPosicion, float[] vertexColor) {
        this.floatBufferPosicion = ByteBuffer.allocateDirect(vertexPosicion.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexPosicion);
        this.floatBufferColor = ByteBuffer.allocateDirect(vertexColor.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexColor);
    }

    public void setVertexAttribPosicionPointer(int dataOffset, int attributeLocation,
                                               int componentCount, int stride) {
        ((Buffer) floatBufferPosicion).position(dataOffset);
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false,
                stride, floatBufferPosicion);
        GLES20.glEnableVertexAttribArray(attributeLocation);
        ((Buffer) floatBufferPosicion).position(0);
    }

    public void setVertexAttribColorPointer(int dataOffset, int attributeLocation,
                                            int componentCount, int stride) {
        ((Buffer) floatBufferColor).position(dataOffset);
        GLES20.glVertexAttribPointer(attributeLocation, componentCount, GLES20.GL_FLOAT, false,
                stride, floatBufferColor);
        GLES20.glEnableVertexAttribArray(attributeLocation);
        ((Buffer) floatBufferColor).position(0);
    }
}
