/*
 * Serves ZXing luminance bytes from one row-major array.
 */
package com.cmcm.user.lib_zxing.camera;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {

	private byte[] pixels;

	@Override
	public byte[] getMatrix() {
		return pixels;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		// Row y starts at y*width, so width 4 and y 2 copy pixels 8 to 11; row must be non-null
		// and at least width long.
		System.arraycopy(pixels, y * getWidth(), row, 0, getWidth());
		return row;
	}

	protected BitmapLuminanceSource() {
		super(0, 0);
	}
}
