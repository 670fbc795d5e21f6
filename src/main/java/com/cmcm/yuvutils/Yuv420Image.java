/*
 * Copies a YUV 4:2:0 frame into a class-wide buffer, which the yuvutils native library rotates in
 * place and converts to ARGB pixels for an Android Bitmap. rotateImage keeps width and height in
 * step with the turned data, so calling toBitmap after a rotation builds the turned image.
 */
package com.cmcm.yuvutils;

import android.graphics.Bitmap;

public class Yuv420Image {
	private static byte[] dataBuffer = null;
	private static byte[] spareBufferA = null;
	private static byte[] spareBufferB = null;
	
	static {
		System.loadLibrary("yuvutils");
	}
	
	public static void releaseBuffers() {
		dataBuffer = null;
		spareBufferA = null;
		spareBufferB = null;
	}
	
	protected byte[] pixelData;
	protected int stateFlag;
	protected int width, height;
	
	/**
	 * Both sides must be even and non-negative, and data must hold exactly w*h*3/2 bytes, so a 4x2
	 * frame needs 12.
	 */
	public Yuv420Image(byte[] data, int w, int h) {
		if ((w < 0) || (h < 0) || (0 != (w&1)) || (0 != (h&1))) {
			throw (new IllegalArgumentException("Invalid width and/or height."));
		}
		
		if ((null == data) || (data.length != (w * h * 3 / 2))) {
			throw (new IllegalArgumentException("Invalid data."));
		}
		
		// the shared buffer is reused and only grown when a larger frame arrives
		if ((null == dataBuffer) || (dataBuffer.length < data.length)) {
			dataBuffer = new byte[data.length];
		}
		
		System.arraycopy(data, 0, dataBuffer, 0, data.length);
		
		// Every instance shares this array, so constructing a new image overwrites the bytes of
		// earlier ones.
		pixelData = dataBuffer;
		stateFlag = 0x01;
		width = w;
		height = h;
	}
	
	protected static native void rotate(byte[] data, int w, int h, int theta);
	
	public final Yuv420Image rotateImage(int theta) {
		if (0 == (theta % 90)) {
			theta %= 360;
			
			// Java's % keeps the sign, so -90 stays -90 after the modulo and becomes 270 here,
			// which then swaps width and height.
			if (theta < 0) {
				theta += 360;
			}
			
			if (0 != theta) {
				rotate(pixelData, width, height, theta);
				
				// swap width and height for quarter turns
				if (90 == (theta %180)) {
					width = width + height;
					height = width - height;
					width -= height;
				}
			}
		}
		
		return this;
	}
	
	protected static native int[] genBitmap(byte[] data, int w, int h);
	
	/**
	 * Returns null when the native call or the Bitmap creation throws anything, after printing the
	 * stack trace.
	 */
	public final Bitmap toBitmap() {
		Bitmap pRet = null;
		
		try {
			int[] pixels = genBitmap(pixelData, width, height);
			pRet = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
			
		}
		
		return (pRet);
		
	}
}
