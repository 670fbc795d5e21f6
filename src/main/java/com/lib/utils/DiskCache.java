/*
 * Tracks cached files in one directory through a memory-mapped index of 24-byte records that hold
 * the key, the total byte size and the last-use time. open() reads the index into offsets, which
 * is weighted by byte size and ordered by last use, and into freeSlots, which collects records of
 * size zero. updateIndex() writes or reuses a record, and touch() refreshes its time. All index
 * access is serialised on lock.
 */
package com.lib.utils;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class DiskCache {

	/**
	 * Sorts by last-use time, oldest first.
	 */
	static final class IndexEntry implements Comparable {
		public IndexEntry(long k, long t) {
			key = k;
			time = t;
		}

		public final int compareTo(Object another) {
			IndexEntry other = (IndexEntry) another;
			return time < other.time ? -1 : (time == other.time ? 0 : 1);
		}

		long key;
		long time;
	}


	public Object lock = new Object();

	/**
	 * Maps each key to the byte offset of its record. Its weight is the entry's byte size, so
	 * offsets.size is the total cached bytes.
	 */
	public LruHashMap<Long,Integer> offsets = new LruHashMap<Long,Integer>();
	/**
	 * Maps the offset of each zero-size record to its stored key, with weight 1. allocateOffset()
	 * reuses these records first.
	 */
	private LruHashMap<Integer,Long> freeSlots = new LruHashMap<Integer,Long>();

	private File directory;

	private MappedFile indexFile = new MappedFile();
	/**
	 * The first offset after the last whole record, where a new record is appended.
	 */
	private int nextOffset;

	public DiskCache(File directory) {
		this.directory = directory;
	}

	/**
	 * Names are the hex key, for example key 255 gives "ff", "ff.h" and "ff.part".
	 */
	public final File fileFor(long key) {
		return fileNamed(Long.toHexString(key));
	}

	private File fileNamed(String name) {
		return new File(directory, name);
	}

	public final File headerFor(long key) {
		return headerNamed(Long.toHexString(key));
	}

	private File headerNamed(String name) {
		return new File(directory, name + ".h");
	}

	public final File partFor(long key) {
		return partNamed(Long.toHexString(key));
	}

	private File partNamed(String name) {
		return new File(directory, name + ".part");
	}

	public final boolean isOpen() {
		synchronized (lock) {
			return indexFile.isOpen() && directory.exists();
		}
	}

	public final void open() {
		synchronized (lock) {
			if (indexFile.isOpen() && directory.exists()) return;

			try {
			long now = System.currentTimeMillis();

			if (! directory.exists()) directory.mkdirs();

			File f = new File(directory, "index");
			// With no index, the files in the directory are untracked, so they are deleted before
			// a fresh, empty index is mapped.
			if (! f.exists()) deleteRecursively(directory);
			indexFile.open(f);

			// Both maps are emptied before the rescan.
			freeSlots.trimTo(0);
			offsets.trimTo(0);
			int sz = indexFile.size();
			int offset;

			ArrayList<IndexEntry> sortBuffer = new ArrayList(sz / 24);

			// scan whole index, updating offsets & freeSlots
			for (offset = 0; offset + 24 <= sz; offset += 24) {
				long key = indexFile.getLong(offset);
				long size = indexFile.getLong(offset + 8);
				long time = indexFile.getLong(offset + 16);
				if (size != 0) {
					sortBuffer.add(new IndexEntry(key, time));
					offsets.putWeighted(key, offset, (int) size);
				} else {
					freeSlots.putWeighted(offset, key, 1);
				}
			}

			nextOffset = offset;

			// access the offsets in order of their last use time
			if (! offsets.isEmpty()) {
				// Visiting keys from oldest to newest leaves the access order matching last use,
				// so the eldest entry is the least recently used.
				Collections.sort(sortBuffer);
				for (IndexEntry x : sortBuffer) {
					offsets.get(x.key);
				}
			}

			StringBuilder sb = new StringBuilder()
					.append("open ") .append(offsets.map.size()) .append(" entries, ")
					.append(offsets.size) .append(" bytes, ")
					.append(System.currentTimeMillis() - now) .append(" ms");

			} catch (Throwable e) {
				// A failed open leaves the cache closed, so the next use opens it again.
				indexFile.close();
			}
		}
	}

	public final File touch(long key) {
		String name = Long.toHexString(key);
		File file = fileNamed(name);
		long size = file.length();
		// Only non-empty files that are already indexed get a new timestamp. The get also moves
		// the key to most recent.
		if (size > 0) {
			synchronized (lock) {
				Integer offObj = offsets.get(key);
				if (offObj != null) {
					try {
						int offset = offObj;
						indexFile.putLong(offset + 16, System.currentTimeMillis());
					} catch (Exception e) {
						new StringBuilder().append(name) .append(" write failed");
					}
				}
			}
		}
		return file;
	}


	/**
	 * The recorded size is the sum of the data, ".part" and ".h" file lengths, for example 1000 +
	 * 0 + 200 = 1200. An existing record is reused; otherwise a new one is allocated. force()
	 * flushes the mapped index to disk before the in-memory weight is updated.
	 */
	public final void updateIndex(long key) {
		synchronized (lock) {
			try {
				String name = Long.toHexString(key);
				long size = fileNamed(name).length()
						+ partNamed(name).length()
						+ headerNamed(name).length();
				Integer oldOffset = offsets.get(key);
				int offset = oldOffset != null ? oldOffset : allocateOffset();
				indexFile.putLong(offset, key);
				indexFile.putLong(offset + 8, size);
				indexFile.putLong(offset + 16, System.currentTimeMillis());
				MappedByteBuffer buffer = indexFile.buffer;
				if (buffer != null) buffer.force();
				offsets.putWeighted(key, offset, (int) size);
			} catch (Exception e) {
				new StringBuilder().append(Long.toHexString(key)) .append(" write failed");
			}
		}
	}

	/**
	 * The eldest free slot is taken first. Otherwise the index grows by one 24-byte record.
	 */
	private int allocateOffset() {
		synchronized (lock) {
			Map.Entry<Integer,Long> e = freeSlots.getEldest();
			if (e != null) {
				int offset = e.getKey();
				freeSlots.remove(offset);
				return offset;
			}
			int offset = nextOffset;
			nextOffset += 24;
			return offset;
		}
	}

	private static void deleteRecursively(File dir) {
		File[] files = dir.listFiles();
		if (files != null) for (File x : files) {
			if (x.isDirectory()) deleteRecursively(x);
			x.delete();
		}
	}

	/**
	 * A polynomial hash with base 31 over the clamped range. A null or empty string gives 0.
	 */
	private static long hashRange(String x, int start, int end) {
		int len = x != null ? x.length() : 0;
		if (end > len) end = len;
		if (start < 0) start = 0;
		long value = 0;
		for (int i = start; i < end; i++) {
			value = value * 31 + x.charAt(i);
		}
		return value;
	}

	/**
	 * The high 32 bits come from the first half and the low 32 bits from the second. For "ab", the
	 * result is (97 << 32) | 98.
	 */
	public static long hash(String x) {
		int len = x != null ? x.length() : 0;
		switch (len) {
		case 0:
			return 0;
		default:
			int b = len / 2;
			return ((hashRange(x, 0, b) << 32) | (hashRange(x, b, len) & 0xffffffffL));
		}
	}
}
