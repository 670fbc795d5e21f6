/*
 * Sends one file to a URL as a multipart/form-data POST, either directly or through an HTTP proxy
 * on port 80. It then judges success from the first line of the response. All I/O runs inside one
 * try block, so any failure gives false, and the finally block always releases the streams and the
 * connection.
 */
package com.cm.crash;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 上传模块
 *
 */
public class UploadFile {
    /**
     * cmd becomes the part's filename. The result is true only when the trimmed first response
     * line equals "0", or contains both "success" and "0". For example, " success:0 " gives true
     * and "1" gives false. A missing file, bad URL or network error prints a stack trace and
     * returns false.
     */
    public static boolean upload(String cmd, String url, File file, String proxy) {
        NewsLog.trace();
        boolean result = false;
        HttpURLConnection httpConnection = null;
        DataOutputStream outputStream = null;
        FileInputStream fs = null;
        DataInputStream inputStream = null;
        try {
            String end = "\r\n";
            String twoHyphens = "--";
            // The same boundary opens the part as "--7d51e5840296" and closes the body as
            // "--7d51e5840296--".
            String boundary = "7d51e5840296";

            byte[] buffer = new byte[1024];
            int length = 0;
            URL urlObject = new URL(url);
            if (!TextUtils.isEmpty(proxy)) {
                // Only the host is taken from proxy; the port is always 80.
                httpConnection = (HttpURLConnection) urlObject.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        proxy, 80)));
            } else {
                httpConnection = (HttpURLConnection) urlObject.openConnection();
            }
            // Each limit is 10 seconds, so a stalled connect or read throws into the catch block
            // rather than hanging.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);

            // Allow Inputs & Outputs
            NewsLog.trace();
            // setDoOutput must be set before getOutputStream is called, or the connection cannot
            // carry a request body.
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);

            // Enable POST method
            httpConnection.setRequestMethod("POST");

            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322;");

            NewsLog.trace();
            outputStream = new DataOutputStream(httpConnection.getOutputStream());
            NewsLog.trace();
            // The blank line after Content-Disposition ends the part headers; the file bytes
            // follow it.
            outputStream.writeBytes(twoHyphens + boundary + end);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + cmd + "\"" + end);
            outputStream.writeBytes(end);
            outputStream.flush();

            NewsLog.trace();
            fs = new FileInputStream(file);
            // The file is copied in chunks of up to 1024 bytes; read returns -1 at end of file,
            // which stops the loop.
            while ((length = fs.read(buffer, 0, 1024)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            fs.close();
            // A CRLF ends the file data, then the boundary with a trailing "--" marks the end of
            // the whole body.
            outputStream.writeBytes(end);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + end);
            outputStream.flush();
            outputStream.close();

            NewsLog.trace();
            // Reading the response is what makes the request complete. An HTTP error status makes
            // getInputStream throw, which leaves result false.
            inputStream = new DataInputStream(httpConnection.getInputStream());
            // Only the first line is checked; the rest of the body is never read.
            String response = inputStream.readLine();
            if (response != null) {
                response = response.trim();
                if (response.equals("0") || (response.contains("success") && response.contains("0"))) {
                    result = true;
                }
            }
            NewsLog.trace();
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These run again after the normal closes so that streams opened before an exception
            // are also released.
            IOUtils.closeQuietly(fs);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return result;
    }
}
