/*
 * Wraps one URLConnection for a single HTTP or HTTPS exchange and reports each outcome as an int:
 * 0 for success, or a negative code naming the failed step. A caller runs prepare (or open), then
 * setHeaders, then send. Send writes the body, reads status and body into the response, and
 * disconnects. While open, connection is the same object as whichever of httpConnection or
 * httpsConnection matches the scheme, and most steps branch on which typed field is set.
 */
package com.cmcm.cmhttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class CMHttpConnection {
    protected URLConnection connection;
    protected HttpURLConnection httpConnection;
    protected HttpsURLConnection httpsConnection;
    public CMHttpConnection() {}

    private boolean isDisconnected() {
        return (this.connection == null);
    }

    public final URLConnection getConnection() {
        return this.connection;
    }

    // opens the request URL, applies timeouts and default headers, and sets the method for POST/PUT
    public final int prepare(CMHttpRequest request) {
        // Returns -1 for a null request, -2 for an invalid one and -3 when the URL cannot be
        // opened. For POST or PUT it returns -10 to -13 when the method cannot be set.
        if (request == null) {
            return -1;
        }
        if (request.isInvalid()) {
            return -2;
        }
        // Any earlier connection is dropped first, so prepare works on a reused instance, whereas
        // open refuses one that is still connected.
        this.disconnect();
        if(!openUrl(request.url.toString())) {
            return -3;
        }
        this.configure(request.connectTimeout, request.readTimeout);
        // Only POST and PUT get an explicit method and output enabled; any other method keeps the
        // URLConnection default.
        if (request.isPost() || request.isPut()) {
            try {
                if(httpConnection != null) {
                    httpConnection.setRequestMethod(request.method);
                    httpConnection.setDoOutput(true);
                } else if (httpsConnection != null) {
                    httpsConnection.setRequestMethod(request.method);
                    httpsConnection.setDoOutput(true);
                } else {
                    return -10;
                }
            } catch(ProtocolException e) {
                e.printStackTrace();
                return -11;
            } catch(Exception e) {
                e.printStackTrace();
                return -12;
            } catch(Throwable e) {
                e.printStackTrace();
                return -13;
            }
        }
        return 0;
    }

    /**
     * Unlike prepare, takes the method and URL directly and requires a disconnected instance (-3
     * otherwise). It uses fixed timeouts of 15000 ms to connect and 120000 ms to read, and sets
     * the method and output flag for any method.
     */
    public final int open(String method, String url) {
        if (method.isEmpty()) {
            return -1;
        }
        if (url == null || url.isEmpty()) {
            return -2;
        }
        if (!this.isDisconnected()) {
            return -3;
        }
        if(!this.openUrl(url)) {
            return -4;
        }
        this.configure(15000, 120000);
        try {
            if(httpConnection != null) {
                httpConnection.setRequestMethod(method);
                httpConnection.setDoOutput(true);
            } else if (httpsConnection != null) {
                httpsConnection.setRequestMethod(method);
                httpsConnection.setDoOutput(true);
            } else {
                return -10;
            }
        } catch(ProtocolException e) {
            e.printStackTrace();
            return -11;
        } catch(Exception e) {
            e.printStackTrace();
            return -12;
        } catch(Throwable e) {
            e.printStackTrace();
            return -13;
        }
        return 0;
    }

    /**
     * Disconnects whichever typed connection is set and logs and swallows any failure. It then
     * clears all three fields, so repeated calls only repeat the resets.
     */
    public final void disconnect() {
        try {
            if (httpConnection != null) {
                httpConnection.disconnect();
            } else if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.connection = null;
        this.httpConnection = null;
        this.httpsConnection = null;
    }

    /**
     * True only when the string parses as a URI, a connection opens, and the scheme is http or
     * https in any letter case.
     */
    private boolean openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        URI uri = null;
        try {
            // The URI serves only to read the scheme; a parse failure is logged and leaves uri
            // null, so the method returns false.
            uri = new URI(url);
        } catch(URISyntaxException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable e) {
            e.printStackTrace();
        }

        if (uri != null) {
            try {
                this.connection = new URL(url).openConnection();
            } catch(MalformedURLException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            } catch(Throwable e) {
                e.printStackTrace();
            }

            if(this.connection != null) {
                if ("http".equalsIgnoreCase(uri.getScheme())) {
                    this.httpConnection = (HttpURLConnection)this.connection;
                    return true;
                } else if ("https".equalsIgnoreCase(uri.getScheme())) {
                    this.httpsConnection = (HttpsURLConnection)this.connection;
                    return true;
                }
                this.connection = null;
            }
        }
        return false;
    }

    /**
     * Requires a successful openUrl, since it dereferences connection and, when httpConnection is
     * null, httpsConnection. Turns caching off, applies both timeouts in milliseconds, adds fixed
     * headers, and enables input and redirects; always returns 0.
     */
    private int configure(int connectTimeout, int readTimeout) {
        this.connection.setUseCaches(false);
        this.connection.setConnectTimeout(connectTimeout);
        this.connection.setReadTimeout(readTimeout);
        this.connection.setRequestProperty("Connection", "close");
        this.connection.setRequestProperty("Charset", "UTF-8");
        this.connection.setRequestProperty("accept", "*/*");
        this.connection.setRequestProperty("user-agent", "CMHTTP_CLIENT");
        this.connection.setRequestProperty("Pragma","no-cache");
        this.connection.setRequestProperty("Cache-Control","no-cache");
        // Because gzip is requested here, readResponse checks Content-Encoding and unwraps the
        // body with GZIPInputStream.
        this.connection.setRequestProperty("Accept-Encoding","gzip");
        this.connection.setDoInput(true);
        if (this.httpConnection != null) {
            this.httpConnection.setInstanceFollowRedirects(true);
        } else {
            this.httpsConnection.setInstanceFollowRedirects(true);
        }
        return 0;
    }

    /**
     * Uses setRequestProperty, so a key matching a default from configure replaces that default,
     * while send later overrides any Content-Type. Must run before send, since properties cannot
     * be set once connected.
     */
    public final void setHeaders(Map<String,String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        if (this.connection == null) {
            return;
        }
        String header_key = null;
        String header_value = null;
        for (Map.Entry<String , String> data : headers.entrySet()) {
            header_key = data.getKey();
            header_value = data.getValue();
            if (this.connection != null) {
                this.connection.setRequestProperty(header_key, header_value);
            }
        }
    }

    /**
     * Pumps the input into the response's output stream in 8192-byte chunks until end of stream or
     * the first failure, adding each chunk to bytesRead. Returns 0, or -1 with no output stream,
     * -50 to -52 on a read failure, or -55 to -57 on a write failure. The output is flushed but
     * not closed.
     */
    private static int copyStream(CMHttpResponse response, InputStream in) {
        OutputStream out = response.getOutputStream();
        if (out == null) {
            return -1;
        }
        byte[] buffer = new byte[8192];
        int retval = 0, len = 0;
        while (true) {
            try {
                len = in.read(buffer);
            } catch(IOException e) {
                e.printStackTrace();
                retval = -50;
                break;
            } catch(Exception e) {
                e.printStackTrace();
                retval = -51;
                break;
            } catch(Throwable e) {
                e.printStackTrace();
                retval = -52;
                break;
            }
            if(-1 == len) {
                break;
            }
            // A zero-length read is not treated as end of stream: the loop sleeps 333 ms and reads
            // again, and an interrupt during the sleep is only logged.
            if(len == 0) {
                try {
                    Thread.sleep(333L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                out.write(buffer, 0, len);
                response.bytesRead += len;
            } catch(IOException e) {
                e.printStackTrace();
                retval = -55;
                break;
            } catch(Exception e) {
                e.printStackTrace();
                retval = -56;
                break;
            } catch(Throwable e) {
                e.printStackTrace();
                retval = -57;
                break;
            }
        }
        try {
            out.flush();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Fills statusCode, statusMessage and contentLength, then streams the body into the response.
     * Returns -1 for a null response, -10 to -12 when the status cannot be read, -20 with no input
     * stream, -21 when gzip cannot start, or otherwise copyStream's code.
     */
    private int readResponse(CMHttpResponse response) {
        if(response == null) {
            return -1;
        }
        // HttpsURLConnection extends HttpURLConnection, so this cast holds for both schemes and
        // the body is read through it either way.
        HttpURLConnection http = (HttpURLConnection)this.connection;
        try {
            if (this.httpConnection != null) {
                response.statusCode = this.httpConnection.getResponseCode();
                response.statusMessage = this.httpConnection.getResponseMessage();
                response.contentLength = this.httpConnection.getContentLength();
            } else if (httpsConnection != null) {
                response.statusCode = this.httpsConnection.getResponseCode();
                response.statusMessage = this.httpsConnection.getResponseMessage();
                response.contentLength = this.httpsConnection.getContentLength();
            }
        } catch(IOException e) {
            e.printStackTrace();
            return -10;
        } catch(Exception e) {
            e.printStackTrace();
            return -11;
        } catch(Throwable e) {
            e.printStackTrace();
            return -12;
        }

        boolean isGZipped = false;
        String content_encoding = this.connection.getContentEncoding();
        if (content_encoding != null) {
            // Uses contains rather than equals, so a value such as "x-gzip" also counts as
            // gzipped.
            isGZipped = content_encoding.contains("gzip");
        }

        InputStream is = null;
        GZIPInputStream gzip = null;
        // For an error status such as 404, HttpURLConnection.getInputStream throws, so is stays
        // null and the method returns -20 with the status fields already filled in.
        try {
            is = http.getInputStream();
            if (isGZipped) {
                gzip = new GZIPInputStream(is);
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable e) {
            e.printStackTrace();
        }

        if (is == null) {
            return -20;
        }
        // The raw stream opened but reading the gzip header failed, so the stream is closed before
        // returning -21.
        if (isGZipped && gzip == null) {
            try {
                is.close();
            } catch(IOException e) {
                e.printStackTrace();
            }catch(Exception e) {
                e.printStackTrace();
            }catch(Throwable e) {
                e.printStackTrace();
            }
            return -21;
        }

        int retval = copyStream(response, isGZipped ? gzip : is);

        try {
            if(gzip != null) {
                gzip.close();
            }
            if (is != null) {
                is.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        // After a complete copy, an unknown length (-1) becomes the byte count. With gzip, the
        // declared length counts compressed bytes and bytesRead counts inflated ones, so the
        // inflated count wins. Example: 1000 bytes that inflate to 4096 leave contentLength at
        // 4096.
        if(retval == 0) {
            if(response.contentLength < 0) {
                response.contentLength = response.bytesRead;
            } else {
                if (isGZipped) {
                    if (response.contentLength != response.bytesRead) {
                        response.contentLength = response.bytesRead;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Returns -1 for a null argument, -2 for an invalid request and -3 with no open connection.
     * Returns -21 without an output stream, -22 when the body writer returned nonzero, -30 when
     * readResponse failed, and otherwise 0.
     */
    public final int send(CMHttpRequest request, CMHttpResponse response) {
        if (request == null || response == null) {
            return -1;
        }
        if (request.isInvalid()) {
            return -2;
        }
        if(this.isDisconnected()) {
            return -3;
        }
        // Set after setHeaders, so this Content-Type replaces a caller-supplied one.
        this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream outputStream = null;
        int retval = 0;
        try {
            // getOutputStream connects, so no request property can be added after this point.
            outputStream = this.connection.getOutputStream();
            if (outputStream != null) {
                if (request.isPost()) {
                    retval = request.writeMultipart(outputStream);
                } else if (request.isPut()) {
                    retval = request.writeUploadFile(outputStream);
                } else {
                    // -1000 arises only when the method is neither POST nor PUT, and it leads to
                    // -22 below.
                    retval = -1000;
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        if (outputStream == null) {
            return -21;
        }
        try {
            outputStream.close();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Throwable e) {
            e.printStackTrace();
        }

        if (retval != 0) {
            return -22;
        }
        // readResponse's specific code collapses into -30; status fields filled before the failure
        // stay in the response.
        retval = this.readResponse(response);
        if(retval != 0){
            return -30;
        }
        try {
            // Disconnects without clearing the fields; CMHttpClient$2 calls disconnect afterwards,
            // which clears them.
            if (this.httpConnection != null) {
                this.httpConnection.disconnect();
            } else if (this.httpsConnection != null) {
                this.httpsConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }
}
