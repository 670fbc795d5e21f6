/*
 * Holds name/value parameters and writes them as UTF-8 bytes, either as a form-urlencoded query
 * string or as multipart form-data parts. Both forms trim and URL-encode each name and non-empty
 * value. Both keep the last built body in encodedBody. The map is a HashMap, so pairs and parts
 * come out in no fixed order.
 */
package com.cmcm.cmhttp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CMHttpParams {
    Map<String , String > params = new HashMap<String, String>();
    String encodedBody = null;

    /**
     * Null or empty input gives null; otherwise the text is trimmed first, so " a b " encodes as
     * "a+b".
     */
    private static String urlEncode(String s) {
        String encoded = null;
        if (s == null || s.isEmpty()) {
            return encoded;
        }
        try {
            encoded = URLEncoder.encode(s.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Mirrors urlEncode: null for null or empty input, trimming before decoding, and null if
     * decoding throws.
     */
    public static String urlDecode(String s) {
        String decoded = null;
        if (s == null || s.isEmpty()) {
            return decoded;
        }
        try {
            decoded = URLDecoder.decode(s.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return decoded;
    }

    private boolean isEmpty() {
        return this.params.isEmpty();
    }

    /**
     * Empty params give "" without touching encodedBody. Pairs are name=value joined by '&', and a
     * null or empty value leaves nothing after '='. Example: {q: "a b", n: ""} gives "q=a+b&n=" or
     * "n=&q=a+b".
     */
    public final String toQueryString() {
        if (this.isEmpty()) {
            return "";
        }
        String name = null, value = null;
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String,String> data : params.entrySet()) {
            name = data.getKey();
            value = data.getValue();
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(urlEncode(name));
            query.append('=');
            if (value != null && value.length() > 0) {
                query.append(urlEncode(value));
            }
        }
        this.encodedBody = query.toString();
        return this.encodedBody;
    }

    /**
     * Without a boundary the query string is written; with one, multipart parts. Returns -1 for a
     * null sink, -2 for an empty body, -10 when the UTF-8 bytes cannot be made, and -11 to -13 for
     * write failures. Empty params write nothing and return 0.
     */
    public final int writeTo(OutputStream sink, String boundary) {
        if (sink == null) {
            return -1;
        }
        if (!this.isEmpty()) {
            String body = null;
            if (boundary != null && !boundary.isEmpty()) {
                if (boundary != null && boundary.length() > 0 && !this.isEmpty()) {
                    String name = null, value = null;
                    StringBuilder query = new StringBuilder();
                    for (Map.Entry<String,String> data : params.entrySet()) {
                        name = data.getKey();
                        value = data.getValue();
                        // Example with boundary B and {k: "v"}: a line --B, a line
                        // Content-Disposition: form-data; name="k", a blank line, then v and CRLF.
                        // No closing boundary line is written here.
                        query.append("--" + boundary + "\r\n");
                        query.append("Content-Disposition: form-data; ");
                        query.append("name=\"" + urlEncode(name) + "\"\r\n\r\n");
                        if (value != null && value.length() > 0) {
                            query.append(urlEncode(value));
                        }
                        query.append("\r\n");
                    }
                    this.encodedBody = query.toString();
                    body = this.encodedBody;
                }
            } else {
                body = this.toQueryString();
            }
            if (body == null || body.isEmpty()) {
                return -2;
            }
            byte[] data = null;
            try {
                data = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (data == null) {
                return -10;
            }
            try {
                sink.write(data);
                // In multipart mode one more CRLF follows the parts, so the body ends with two
                // line breaks.
                if (boundary != null && !boundary.isEmpty()) {
                    byte[] lineBreak = new byte[2];
                    lineBreak[0] = 0x0d;
                    lineBreak[1] = 0x0A;
                    sink.write(lineBreak);
                }
            } catch(IOException e) {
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
}
