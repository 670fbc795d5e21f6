package com.cmcm.shorts.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Splits a URL (as scanned from a QR code) into scheme, host, path and query, lets parameters be
 * read and added, and puts it back together in toString().
 */
public class URLParser {

    public String scheme;
    public String host;
    public String path;
    public String query;
    private final String url;

    public URLParser(String url) {
        this.url = url;
        Uri uri = Uri.parse(url);
        scheme = uri.getScheme();
        host = uri.getHost();
        path = uri.getEncodedPath();
        query = uri.getEncodedQuery();
    }

    public String getParameter(String name) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        return Uri.parse("?" + query).getQueryParameter(name);
    }

    public void addParameter(String name, String value) {
        String pair = Uri.encode(name) + "=" + Uri.encode(value == null ? "" : value);
        query = TextUtils.isEmpty(query) ? pair : query + "&" + pair;
    }

    @Override
    public String toString() {
        Uri base = Uri.parse(url);
        return base.buildUpon().encodedQuery(query).build().toString();
    }
}
