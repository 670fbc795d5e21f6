/*
 * Adapts a Parcel to DataOutput by writing each value with the matching Parcel call. Shorts and
 * chars take a full int, booleans take a byte of 1 or 0, and strings go through writeString.
 * writeBytes and writeChars are not supported.
 */
package com.lib.utils;

import android.os.Parcel;

import java.io.DataOutput;
import java.io.IOException;

public class ParcelDataOutput implements DataOutput {
	private Parcel parcel;

	public ParcelDataOutput(Parcel parcel) {
		this.parcel = parcel;
	}

	@Override public void write(int b) throws IOException {
		parcel.writeByte((byte) b);
	}

	@Override public void write(byte[] b) throws IOException {
		parcel.writeByteArray(b);
	}

	@Override public void write(byte[] b, int off, int len) throws IOException {
		// Writes the len bytes from off as one Parcel byte array.
		parcel.writeByteArray(b, off, len);
	}

	@Override public void writeBoolean(boolean value) throws IOException {
		parcel.writeByte(value ? (byte) 1 : 0);
	}

	@Override public void writeByte(int b) throws IOException {
		parcel.writeByte((byte) b);
	}

	@Override public void writeShort(int b) throws IOException {
		// A short is written as a full int, so a reader must read an int back.
		parcel.writeInt(b);
	}

	@Override public void writeChar(int b) throws IOException {
		parcel.writeInt(b);
	}

	@Override public void writeInt(int b) throws IOException {
		parcel.writeInt(b);
	}

	@Override public void writeLong(long b) throws IOException {
		parcel.writeLong(b);
	}

	@Override public void writeFloat(float b) throws IOException {
		parcel.writeFloat(b);
	}

	@Override public void writeDouble(double b) throws IOException {
		parcel.writeDouble(b);
	}

	@Override public void writeBytes(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override public void writeChars(String s) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override public void writeUTF(String s) throws IOException {
		// Writes a Parcel string, not modified UTF-8.
		parcel.writeString(s);
	}
}
