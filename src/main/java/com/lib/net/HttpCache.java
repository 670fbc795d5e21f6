/*
 * Serves as a java.net ResponseCache that keeps GET responses in a DiskCache. The body goes in the
 * entry's file and the headers in a separate header file. That file holds a fixed marker, the URL,
 * a Vary list and the header map. get returns a cached response only if the body file is non-empty
 * and the header file matches both the URL and the Vary list. put streams the body into a part
 * file, and closing that stream renames it and writes the header file. varyHeaders carries the
 * Vary values seen by get over to a later put for the same URL. The static read and write helpers
 * are also used by Downloader.
 */
package com.lib.net;

import com.lib.utils.DiskCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class HttpCache extends ResponseCache {

    private DiskCache diskCache;
    /**
     * Keyed by URL string; accessed only while synchronized on the map itself, because WeakHashMap
     * has no internal locking.
     */
    private WeakHashMap<String, List<String>> varyHeaders = new WeakHashMap<>();

    public HttpCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    @Override
    public CacheResponse get(URI uri, String s, Map<String, List<String>> map) throws IOException {
        if (uri == null) throw new IllegalArgumentException("uri is null");
        // Returning null tells the connection to go to the network, so only GET is served from the
        // cache.
        if (!"GET".equals(s)) return null;

        if (!diskCache.isOpen()) diskCache.open();

        String _uri = uri.toString();
        long id = DiskCache.hash(_uri);
        File content = diskCache.fileFor(id);

        // File.length is 0 for a missing file as well as an empty one, so both count as a miss.
        if (content.length() == 0) return null;

        List<String> vary = HttpClient.getHeaderValues(map, "Vary");

        synchronized (varyHeaders) {
            // Remembered so that put for the same URL stores this list, letting a later get with
            // the same Vary values match.
            if (vary != null) varyHeaders.put(_uri, vary);
        }

        // A header file for another URL or Vary list, or an unreadable one, yields null and so a
        // cache miss.
        Map<String, List<String>> headers = readCacheFile(_uri, diskCache.headerFor(id), vary);
        if (headers == null) return null;

        try {
            return new CacheResponse() {

                @Override
                public Map<String, List<String>> getHeaders() throws IOException {
                    return headers;
                }

                @Override
                public InputStream getBody() throws IOException {
                    // The entry is touched only when its body is actually read, not on lookup.
                    diskCache.touch(id);
                    return new FileInputStream(content);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public CacheRequest put(URI uri, URLConnection urlConnection) throws IOException {
        if (uri == null) throw new IllegalArgumentException("uri is null");
        if (!(urlConnection instanceof HttpURLConnection)) throw new IllegalArgumentException("not http connection");
        if (!urlConnection.getUseCaches()) return null;
        if (!"GET".equals(((HttpURLConnection) urlConnection).getRequestMethod())) return null;

        if (!diskCache.isOpen()) diskCache.open();

        final String _uri = uri.toString();
        List<String> _vary;

        synchronized (varyHeaders) {
            _vary = varyHeaders.get(_uri);
        }

        // A Vary of "*" means the response depends on anything in the request, so it is not
        // stored.
        if (_vary != null && _vary.contains("*")) return null;

        final long id = DiskCache.hash(_uri);
        final File tempFile = diskCache.partFor(id);
        final Map<String, List<String>> headers = urlConnection.getHeaderFields();
        final List<String> vary = _vary;

        // A one-element array lets both anonymous classes share the flag; abort sets it before
        // closing so close skips the rename.
        final boolean[] aborted = {false};
        final FileOutputStream stream = new FileOutputStream(tempFile) {
            @Override
            public void close() throws IOException {
                super.close();
                if (aborted[0]) return;
                // Order matters: the header file is written and the index updated only once the
                // body sits under its final name.
                boolean renamed = tempFile.renameTo(diskCache.fileFor(id));
                try {
                    if (renamed)  {
                        writeCacheFile(_uri, diskCache.headerFor(id), vary, headers);
                        diskCache.updateIndex(id);
                    }
                } catch (Exception e) {}
            }
        };

        return new CacheRequest() {
            @Override
            public OutputStream getBody() throws IOException {
                return stream;
            }

            @Override
            public void abort() {
                aborted[0] = true;
                // The overridden close sees aborted set and returns after closing the file, so the
                // part file can then be deleted.
                HttpClient.closeQuietly(stream);
                tempFile.delete();
            }
        };
    }

    /**
     * Layout is an int count followed by that many strings in DataOutput's modified UTF-8.
     */
    private static List<String> readStringList(DataInputStream dataInputStream) throws IOException {
        int size = dataInputStream.readInt();
        ArrayList<String> strings = new ArrayList<>(size);
        if (size > 0) {
            for (int i = 0; i < size; i++) strings.add(dataInputStream.readUTF());
        }
        return strings;
    }

    private static Map<String, List<String>> readHeaderMap(DataInputStream dataInputStream) throws IOException {
        int length = dataInputStream.readInt();
        HashMap<String, List<String>> map = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
            String key = dataInputStream.readUTF();
            List<String> values = readStringList(dataInputStream);
            // Reverses writeHeaderMap, which stores a null key such as HttpURLConnection's
            // status-line key as an empty string.
            if (key.length() <= 0) key = null;
            map.put(key, values);
        }
        return map;
    }

    /**
     * Returns null for a missing file, a wrong marker, a different URL, a Vary mismatch or any
     * read error.
     */
    public static Map<String, List<String>> readCacheFile(String expectedUri, File file, List<String> expectedVary) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int magic = stream.readInt();

            if (magic != 0x68746361) throw new RuntimeException("incorrect magic");

            String uri = stream.readUTF();
            if (!uri.equals(expectedUri)) throw new RuntimeException("incorrect uri");

            List<String> vary = readStringList(stream);

            // Identical references pass; a null expected list matches only an empty stored list;
            // otherwise the lists must be equal in order. Expected null with stored [] matches,
            // while expected ["Accept"] with stored [] does not.
            if (expectedVary != vary && (expectedVary == null ? !vary.isEmpty() : !expectedVary.equals(vary))) {
                throw new RuntimeException("incorrect vary");
            }

            return readHeaderMap(stream);
        } catch (FileNotFoundException notFound) {
            // no cached headers for this entry
        } catch (Exception parseError) {
            parseError.printStackTrace();
        } finally {
            HttpClient.closeQuietly(stream);
        }
        return null;
    }

    private static void writeStringList(DataOutputStream dataOutputStream, List<String> strings) throws IOException {
        dataOutputStream.writeInt(strings.size());
        for (String string : strings) {
            // Null values are stored as empty strings and come back as empty strings.
            if (string == null) string = "";
            dataOutputStream.writeUTF(string);
        }
    }

    private static void writeHeaderMap(DataOutputStream dataOutputStream, Map<String, List<String>> headers) throws IOException {
        int size = 0;
        // A null map is written as a count of 0, so it reads back as an empty map.
        if (headers != null) size = headers.size();

        dataOutputStream.writeInt(size);

        if (size > 0) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                if (key == null) key = "";
                dataOutputStream.writeUTF(key);
                writeStringList(dataOutputStream, entry.getValue());
            }
        }
    }

    /**
     * Replaces any previous content of file; the stream is closed in finally even when a write
     * throws, and the exception still reaches the caller.
     */
    public static void writeCacheFile(String uri, File file, List<String> vary, Map<String, List<String>> headers) throws IOException {
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            stream.writeInt(0x68746361);
            stream.writeUTF(uri);

            // Storing null as an empty list keeps it matching a null expected Vary list in
            // readCacheFile.
            if (vary == null) vary = Collections.emptyList();

            writeStringList(stream, vary);

            if (headers == null) headers = Collections.emptyMap();
            writeHeaderMap(stream, headers);
        } finally {
            HttpClient.closeQuietly(stream);
        }
    }
}
