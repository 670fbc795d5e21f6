/*
 * Keeps up to maxParticleCount particles in a ring of interleaved float records, mirrors each new
 * record into a direct buffer, and draws them as GL points. addParticle writes one record and
 * copies just that slice to the VertexArray; bindData uploads the whole buffer and points each
 * shader attribute at its field; draw renders the filled slots and then releases the buffer and
 * attribute arrays. These calls run in that order each frame, with a current GL context and the
 * program already in use.
 */
package com.cmcm.particle;

import android.opengl.GLES20;

import java.util.Random;

public class ParticleSystem {
    private static final String tag = "ParticleSystem";

    private static final int POSITION_COMPONENT_COUNT = 3;
    private static final int COLOR_COMPONENT_COUNT = 3;
    private static final int VECTOR_COMPONENT_COUNT = 3;
    private static final int PARTICLE_START_TIME_COMPONENT_COUNT = 1;

    private static final int POINT_SIZE_COMPONENT_COUNT = 1;

    private static final int COLOR_ALPHA = 1;

    /**
     * Each record holds 3+3+3+1+1+1 = 12 floats: position, color, direction, start time, point
     * size and alpha, so STRIDE is 48 bytes.
     */
    private static final int TOTAL_COMPONENT_COUNT =
            POSITION_COMPONENT_COUNT
                    + COLOR_COMPONENT_COUNT
                    + VECTOR_COMPONENT_COUNT
                    + PARTICLE_START_TIME_COMPONENT_COUNT
                    + POINT_SIZE_COMPONENT_COUNT
                    + COLOR_ALPHA
            ;


    private static final int STRIDE = TOTAL_COMPONENT_COUNT
            * Constants.BYTES_PER_FLOAT;

    /**
     * Java-side copy of all records; record n starts at index n * 12.
     */
    private final float[] particles;
    private final VertexArray vertexArray;
    private final int maxParticleCount;

    /**
     * Number of filled slots, capped at maxParticleCount, and the slot the next particle
     * overwrites.
     */
    private int currentParticleCount;
    private int nextParticle;
    private Random random;

    public ParticleSystem(int maxParticleCount) {

        particles = new float[maxParticleCount * TOTAL_COMPONENT_COUNT];
        vertexArray = new VertexArray(particles);
        this.maxParticleCount = maxParticleCount;

        random = new Random();

    }

    public void addParticle(Geometry.Point position, Geometry.Vector color,
                            Geometry.Vector directionVector, float particleStartTime, float pointSize, float alpha) {

        // The offset comes from the slot before it advances; with 5000 slots, the 5001st particle
        // lands back in slot 0 and replaces the oldest.
        final int particleOffset = nextParticle * TOTAL_COMPONENT_COUNT;

        int currentOffset = particleOffset;
        nextParticle++;

        // Once the ring is full the count stays at the maximum, so draw keeps covering every slot.
        if (currentParticleCount < maxParticleCount) {
            currentParticleCount++;
        }

        if (nextParticle == maxParticleCount) {
            nextParticle = 0;
        }

        particles[currentOffset++] = position.x;
        particles[currentOffset++] = position.y;
        particles[currentOffset++] = position.z;

        particles[currentOffset++] = color.x;
        particles[currentOffset++] = color.y;
        particles[currentOffset++] = color.z;

        particles[currentOffset++] = directionVector.x;
        particles[currentOffset++] = directionVector.y;
        particles[currentOffset++] = directionVector.z;

        particles[currentOffset++] = particleStartTime;

        particles[currentOffset++] = pointSize;

        particles[currentOffset++] = alpha;


        // Only the 12 floats just written are copied into the direct buffer, not the whole array.
        vertexArray.updateBuffer(particles,
                particleOffset, TOTAL_COMPONENT_COUNT);


    }

    private int vboId = -1;
    private int[] mVbos;

    public void bindData(ParticleShaderProgram particleProgram) {


        if (vboId == -1) {
            mVbos = new int[1];

            vboId = mVbos[0];

            GLES20.glGenBuffers(1, mVbos, 0);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);

        // Uploads the entire buffer on each call, sized as float count times 4 bytes and marked
        // dynamic because records change every frame.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexArray.getFloatBuffer().capacity() * Constants.BYTES_PER_FLOAT, vertexArray.getFloatBuffer(), GLES20.GL_DYNAMIC_DRAW);

        // Offsets are in floats (0, 3, 6, 9, 10, 11) and follow the write order in addParticle;
        // the stride is in bytes.
        vertexArray.setVertexAttribPointer(
                0,
                particleProgram.getAPositionLocation(),
                POSITION_COMPONENT_COUNT,
                STRIDE);

        vertexArray.setVertexAttribPointer(
                POSITION_COMPONENT_COUNT,
                particleProgram.getAColorLocation(),
                COLOR_COMPONENT_COUNT,
                STRIDE);


        vertexArray.setVertexAttribPointer(
                POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT,
                particleProgram.getADirectionVectorLocation(),
                VECTOR_COMPONENT_COUNT,
                STRIDE);

        vertexArray.setVertexAttribPointer(
                POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT
                        + VECTOR_COMPONENT_COUNT,
                particleProgram.getAParticleStartTimeLocation(),
                PARTICLE_START_TIME_COMPONENT_COUNT,
                STRIDE);

        vertexArray.setVertexAttribPointer(
                POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT
                        + VECTOR_COMPONENT_COUNT + PARTICLE_START_TIME_COMPONENT_COUNT,
                particleProgram.getAPointSize(),
                POINT_SIZE_COMPONENT_COUNT,
                STRIDE);

        vertexArray.setVertexAttribPointer(
                POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT
                        + VECTOR_COMPONENT_COUNT + PARTICLE_START_TIME_COMPONENT_COUNT + POINT_SIZE_COMPONENT_COUNT,
                particleProgram.getAlpha(),
                COLOR_ALPHA,
                STRIDE);

        // Restores the default array-buffer binding for other drawing code.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void draw(ParticleShaderProgram particleProgram) {
        // Slots fill from 0 upward before wrapping, so vertices 0 to currentParticleCount-1 are
        // exactly the written records.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, currentParticleCount);

        releaseGl(particleProgram);
    }

    /**
     * After each draw, deletes the buffer object uploaded in bindData and disables the position,
     * color, direction and start-time arrays.
     */
    private void releaseGl(ParticleShaderProgram particleProgram) {

        GLES20.glDeleteBuffers(1, mVbos, 0);

        GLES20.glDisableVertexAttribArray(particleProgram.getAPositionLocation());
        GLES20.glDisableVertexAttribArray(particleProgram.getAColorLocation());
        GLES20.glDisableVertexAttribArray(particleProgram.getADirectionVectorLocation());
        GLES20.glDisableVertexAttribArray(particleProgram.getAParticleStartTimeLocation());

    }


}
