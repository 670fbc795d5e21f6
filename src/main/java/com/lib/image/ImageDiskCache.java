/*
 * Persists decoded ImageDrawable objects in a DiskCache, with one file for each hash of a URI.
 * storeDrawable writes a magic int, rotation, decoded width and height, and the MIME type,
 * followed by the compressed bitmap. loadDrawable reads these fields in the same order and decodes
 * the remaining stream. Any read failure counts as a cache miss.
 */
package com.lib.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lib.utils.DiskCache;
import com.lib.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDiskCache {
    private DiskCache diskCache;

    public ImageDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public final ImageDrawable loadDrawable(String uri) {
        // The cache is opened lazily, on the first load or store.
        if (!diskCache.isOpen()) {
            diskCache.open();
        }

        long key = DiskCache.hash(uri);
        File file = diskCache.fileFor(key);
        // A missing or zero-length file reports length 0 and is a miss.
        if (file.length() != 0) {
            DataInputStream istream = null;
            try {
                istream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                // The file is read only if its header matches the value that storeDrawable writes;
                // otherwise the method returns null.
                if (istream.readInt() == 1667525993) {
                    int rotation = istream.readInt();
                    int decodedWidth = istream.readInt();
                    int decodedHeight = istream.readInt();
                    String mimeType = istream.readUTF();
                    // Everything after the UTF string is the compressed image.
                    Bitmap bitmap = BitmapFactory.decodeStream(istream);
                    if (bitmap == null) return null;
                    // The entry is touched only after the bitmap decodes successfully.
                    diskCache.touch(key);
                    ImageDrawable marking = new ImageDrawable(bitmap, rotation, mimeType);
                    marking.decodedWidth = decodedWidth;
                    marking.decodedHeight = decodedHeight;
                    return marking;
                }
            } catch (Throwable throwable) {
                // unreadable cache entry is treated as a miss
            } finally {
                IoUtils.closeQuietly(istream);
            }
        }
        return null;
    }

    public final void storeDrawable(String uri, ImageDrawable marking) {
        if (!diskCache.isOpen()) {
            diskCache.open();
        }

        long key = DiskCache.hash(uri);
        File file = diskCache.fileFor(key);
        DataOutputStream ostream = null;
        try {
            ostream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            ostream.writeInt(1667525993);
            ostream.writeInt(marking.rotation);
            ostream.writeInt(marking.decodedWidth);
            ostream.writeInt(marking.decodedHeight);
            ostream.writeUTF(marking.mimeType);
            // PNG MIME types stay PNG; every other type, GIF and WebP included, is stored as JPEG.
            if (!marking.compress("image/png".equalsIgnoreCase(marking.mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, ostream)) {
                throw new IOException("compress failed");
            }
            // The buffered bytes reach the file before the index records the entry.
            ostream.flush();
            diskCache.updateIndex(key);
        } catch (Throwable ignored) {
            // a failed write leaves no entry behind
            IoUtils.closeQuietly(ostream);
            // Deletes the partly written file so that a later load cannot read it.
            file.delete();
        } finally {
            IoUtils.closeQuietly(ostream);
        }
    }
}
