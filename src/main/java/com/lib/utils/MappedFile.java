/*
 * Maps a file read-write and writes longs at byte offsets. When a write falls past the mapped end,
 * the mapping grows by 1024 bytes at a time. isOpen reflects whether a buffer exists.
 */
package com.lib.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedFile {
	MappedByteBuffer buffer;
	private FileChannel channel;

	public final void open(File file) throws Exception {
		if (channel != null) close();
		channel = new RandomAccessFile(file, "rw").getChannel();
		// Maps exactly the current file length, so an empty file gives a zero-size buffer.
		buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, channel.size());
	}

	final void close() {
		// Clearing buffer first makes isOpen false even if closing the channel fails.
		buffer = null;
		try {
		channel.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		channel = null;
	}

	public final boolean isOpen() {
		return buffer != null;
	}

	public final int size() {
		MappedByteBuffer buffer = this.buffer;
		return (buffer != null) ? buffer.limit() : 0;
	}

	private void grow() throws IOException {
		int sz = buffer.limit();
		int ns = sz + 1024;
		buffer.force();
		// The old buffer is flushed first. A read-write mapping beyond the file's end extends the
		// file.
		buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, ns);
		for (int k = sz; k < ns - 4; k += 4) {
			buffer.putLong(k, 0L);
		}
	}

	public final long getLong(int pos) {
		return buffer.getLong(pos);
	}

	public final void putLong(int pos, long value) throws IOException {
		// Grows repeatedly until the write fits. For example, a write at offset 1020 of a
		// 1024-byte mapping grows it to 2048.
		while (true) {
			try {
				buffer.putLong(pos, value);  return;
			} catch (IndexOutOfBoundsException e) {
				grow();
			}
		}
	}

}
