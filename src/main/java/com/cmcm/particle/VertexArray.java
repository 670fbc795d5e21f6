/*
 * Wraps vertex floats in a direct, native-order buffer that GL can read, and leaves the buffer
 * position at 0 after every operation so later calls see a known state.
 */
package com.cmcm.particle;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexArray {
    private final FloatBuffer floatBuffer;

    public FloatBuffer getFloatBuffer(){
        return floatBuffer;
    }

    public VertexArray(float[] vertexData) {
        floatBuffer = ByteBuffer
                .allocateDirect(vertexData.length * Constants.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexData);
        // put moved the position to the end; resetting it lets GL read from the start.
        floatBuffer.position(0);
    }

    public void setVertexAttribPointer(int dataOffset, int attributeLocation,
                                int componentCount, int stride) {
        // dataOffset counts floats, not bytes, while stride is in bytes.
        floatBuffer.position(dataOffset);
        GLES20.glVertexAttribPointer(attributeLocation, componentCount,
                GLES20.GL_FLOAT, false, stride, floatBuffer);

        GLES20.glEnableVertexAttribArray(attributeLocation);

        floatBuffer.position(0);
    }

    public void updateBuffer(float[] vertexData, int start, int count) {
        floatBuffer.position(start);
        // Copies count floats from the array's start index to the same index in the buffer,
        // keeping the two aligned.
        floatBuffer.put(vertexData, start, count);
        floatBuffer.position(0);
    }
}
