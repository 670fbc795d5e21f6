/*
 * Adapts a Parcel to DataInput by reading the next typed Parcel value for each call. Bytes,
 * booleans and floating types map directly. Shorts, chars and unsigned values are read as a full
 * int and then narrowed or masked. readLine is not supported.
 */
package com.lib.utils;

import android.os.Parcel;

import java.io.DataInput;
import java.io.IOException;

public class ParcelDataInput implements DataInput {
	private Parcel parcel;

	public ParcelDataInput(Parcel parcel) {
		this.parcel = parcel;
	}

	@Override  public void readFully(byte[] b) throws IOException {
		parcel.readByteArray(b);
	}

	/**
	 * Reads the Parcel's next byte array into a len-sized buffer, then copies len bytes into b at
	 * off.
	 */
	@Override  public void readFully(byte[] b, int off, int len) throws IOException {
		byte[] temp = new byte[len];
		parcel.readByteArray(temp);
		System.arraycopy(temp, 0, b, off, len);
	}

	/**
	 * Moves the data position forward by n and reports all n bytes as skipped.
	 */
	@Override  public int skipBytes(int n) throws IOException {
		parcel.setDataPosition(parcel.dataPosition() + n);
		return n;
	}

	@Override  public boolean readBoolean() throws IOException {
		return parcel.readByte() != 0;
	}

	@Override  public byte readByte() throws IOException {
		return parcel.readByte();
	}

	@Override  public int readUnsignedByte() throws IOException {
		// Keeps only the low 8 bits of an int; 0x1FF gives 255.
		return parcel.readInt() & 0xFF;
	}

	@Override  public short readShort() throws IOException {
		// Reads a whole int and keeps its low 16 bits.
		return (short) parcel.readInt();
	}

	@Override  public int readUnsignedShort() throws IOException {
		return parcel.readInt() & 0xFFFF;
	}

	@Override  public char readChar() throws IOException {
		return (char) parcel.readInt();
	}

	@Override  public int readInt() throws IOException {
		return parcel.readInt();
	}

	@Override  public long readLong() throws IOException {
		return parcel.readLong();
	}

	@Override  public float readFloat() throws IOException {
		return parcel.readFloat();
	}

	@Override  public double readDouble() throws IOException {
		return parcel.readDouble();
	}

	@Override  public String readLine() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads a Parcel string rather than modified UTF-8 bytes.
	 */
	@Override  public String readUTF() throws IOException {
		return parcel.readString();
	}
}
