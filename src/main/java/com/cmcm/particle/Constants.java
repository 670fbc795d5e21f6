/*
 * Shared constants; BYTES_PER_FLOAT sizes direct buffers and vertex strides.
 */
package com.cmcm.particle;

public class Constants {

    public static final boolean ON = true;
    public static final int BYTES_PER_FLOAT = 4;
}
