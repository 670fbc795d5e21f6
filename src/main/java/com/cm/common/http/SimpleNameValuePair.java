/*
 * Holds one name/value pair for Apache HttpClient forms; toString() prints name=value with only
 * the value URL-encoded as UTF-8.
 */
package com.cm.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

public class SimpleNameValuePair implements NameValuePair {
    private String name;
    private String value;

    public SimpleNameValuePair() {
    }

    public SimpleNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + urlEncode(value);
    }

    /**
     * For example, "a b&c" becomes "a+b%26c"; if UTF-8 were unsupported, the value would be
     * returned raw.
     */
    private static String urlEncode(String value) {
        String rtn = value;
        try {
            rtn = URLEncoder.encode(rtn, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return rtn;
    }
}
