/*
 * Static entry points that queue requests on the shared CMHttpClient, plus a separate file-hashing
 * helper. Each request is built as a fresh CMHttpRequest. The url is set, the registered common
 * parameters are added, then the caller's params and headers. The request then goes to threadPool
 * with a CMHttpClient$2 executor carrying the caller's listener.
 */
package com.cmcm.cmhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CMHttpHelper {
    public interface CMHttpCommonParamListener {
        Map<String, String> getCommonParams();
    }

    /**
     * Its getCommonParams is called on the submitting thread each time a request is built, so the
     * values reflect that moment.
     */
    private static CMHttpCommonParamListener commonParamListener;

    /**
     * From here on every request made through this helper carries the listener's parameters.
     */
    public static void setCommonParamListener(CMHttpCommonParamListener listener) {
        commonParamListener = listener;
    }

    public static boolean request(String url, CMHttpClient.CMHttpEventListener listener) {
        return requestWithParams(url, null, null, listener);
    }

    public static boolean request(String url, Map<String, String> headers, CMHttpClient.CMHttpEventListener listener) {
        return requestWithParams(url, null, headers, listener);
    }

    /**
     * Queues the request on the client's pool; false when the url is rejected or the pool refuses
     * it, and then no callback follows.
     */
    public static boolean requestWithParams(String url, Map<String, String> params, Map<String, String> headers,
                                            CMHttpClient.CMHttpEventListener listener) {
        CMHttpRequest request = new CMHttpRequest();
        if (request.setUrl(url) != 0) {
            return false;
        }
        // A failure adding either parameter set aborts the request the same way as a bad url:
        // false and no callback.
        if (commonParamListener != null && !request.addParams(commonParamListener.getCommonParams())) {
            return false;
        }
        if (!request.addParams(params)) {
            return false;
        }
        if (headers != null) {
            // These headers reach the connection through CMHttpClient$2, which hands
            // request.headers to CMHttpConnection.setHeaders before send.
            request.headers.putAll(headers);
        }
        CMHttpClient client = CMHttpClient.getInstance();
        // The executor holds the listener and attaches it to the task only when execute runs.
        return client.threadPool.submit(request, new CMHttpClient$2(client, listener));
    }

    /**
     * Returns the 32-digit lowercase hex MD5 of the file, or null for a null or empty name, a
     * missing path, a directory, a zero-length file, or a stream that will not open or read.
     */
    public static String computeMd5(String filename) {
        String md5 = null;
        if (filename == null) {
            return md5;
        }
        if (filename.isEmpty()) {
            return null;
        }
        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        if (file.length() <= 0) {
            return null;
        }
        MessageDigest msg = null;
        try {
            msg = MessageDigest.getInstance("MD5");
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }catch (Throwable e) {
            e.printStackTrace();
        }
        if (msg == null) {
            return null;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (is == null) {
            return null;
        }
        int blockSize;
        // Block size affects only how the file is read, not the digest. Files over 262144 bytes
        // use 256 KB blocks. Files from 65536 bytes (the test is > 65535) up to that size use 64
        // KB, and smaller files use 32 KB. Example: a 100000-byte file reads in 65536-byte blocks.
        if (file.length() > 1024 * 256) {
            blockSize = 1024 * 256;
        } else if (file.length() > 1024 * 64 - 1) {
            blockSize = 1024 * 64;
        } else {
            blockSize = 1024 * 32;
        }

        byte[] buffer = new byte[blockSize];
        // the loop test uses the size of the last read, so it reads on until end of stream
        int len = 0;
        boolean readFailed = false;
        for (; len < file.length(); ) {
            try {
                len = is.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                e.printStackTrace();
                readFailed = true;
                break;
            } catch (Exception e) {
                e.printStackTrace();
                readFailed = true;
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                readFailed = true;
                break;
            }
            // -1 marks end of stream; a zero-length read adds nothing and the loop reads again.
            if (len < 0) {
                break;
            } else if (len != 0) {
                msg.update(buffer, 0, len);
            }
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A failed read discards the partial digest, but only after the stream above has been
        // closed.
        if (readFailed) {
            return null;
        }
        byte[] data = msg.digest();
        try {
            // Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so the loop
            // pads back to 32 digits. Example: a digest whose first byte is 0x0a gives 31 digits
            // and gets one '0' prepended.
            BigInteger bigInt = new BigInteger(1, data);
            md5 = bigInt.toString(16);
            while(md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return md5;
    }
}
