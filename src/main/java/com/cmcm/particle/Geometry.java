/*
 * Two plain holders of three floats each. A Point's coordinates are mutable, so a caller can move
 * it in place; a Vector's are fixed when it is built, so changing one means building a new Vector.
 */
package com.cmcm.particle;

/**
 * Points and vectors of the particle scene.
 */
public class Geometry {

    public static class Point {
        public float x;
        public float y;
        public float z;

        public Point(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class Vector {
        public final float x;
        public final float y;
        public final float z;

        public Vector(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
