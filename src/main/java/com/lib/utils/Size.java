/*
 * Equality and hashing use width and height. The parcel order is width then height, and the
 * constructor reads them back in that same order. roundUp rounds a side length up to a multiple of
 * 128.
 */
package com.lib.utils;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable width and height pair. */

public class Size implements Parcelable {
	public int width;
	public int height;

	public static final int ROUND_SIDE = 128;

	protected Size(Parcel in) {
		width = in.readInt();
		height = in.readInt();
	}

	public Size() {
	}

	@Override public boolean equals(Object o) {
		return (o instanceof Size) && width == ((Size) o).width && height == ((Size) o).height;
	}

	@Override public int hashCode() {
		// For example, 2x3 hashes to 65.
		return width * 31 + height;
	}

	@Override public String toString() {
		return Integer.toString(width) + "x" + height;
	}

	/**
	 * Rounds the value up to the next multiple of {@link #ROUND_SIDE}.
	 */
	public static int roundUp(int v) {
		// Integer division does the rounding: 129 becomes (129 + 127) / 128 = 2, then 256. An
		// exact 128 stays 128, and 0 stays 0.
		return ((v + ROUND_SIDE - 1) / ROUND_SIDE) * ROUND_SIDE;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Creator<Size> CREATOR = new Creator<Size>() {
		@Override public Size createFromParcel(Parcel in) {
			return new Size(in);
		}

		@Override public Size[] newArray(int size) {
			return new Size[size];
		}
	};
}
