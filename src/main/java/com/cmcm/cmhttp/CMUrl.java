/*
 * Splits an absolute address into scheme, host, port, raw path and a map of decoded query pairs,
 * and rebuilds the address without its query. The constructor parses at once through java.net.URL
 * and URI; on any failure the fields stay null or 0, which isHostEmpty reports. CMHttpRequest uses
 * this to move query pairs into its parameter map and keep only the bare address.
 */
package com.cmcm.cmhttp;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * url parser:
 * 1. scheme
 * 2. host
 * 3. port
 * 4. path
 * 5. query(?)
 */
public class CMUrl {
    public String scheme; // [http|https]

    public String host;

    public int port;

    public String path;

    public Map<String, String> queryParams;// current query key value map

    public CMUrl(String url) {
        parse(url);
    }

    public final boolean isHostEmpty() {
        return (null == host || host.isEmpty());
    }

    private boolean isHttps() {
        return scheme != null && "https".equalsIgnoreCase(scheme);
    }

    /**
     * build [scheme://][host:port][path]
     */
    public final String buildUrl() {
        if (isHostEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Any scheme other than https, compared ignoring case, is written as http.
        sb.append(isHttps() ? "https://" : "http://");

        if (null != host) {
            sb.append(host);
        }

        if (port > 0 && 80 != port) {
            sb.append(':');
            sb.append("" + port);
        }

        if (null != path) {
            sb.append(path);
        }

        return sb.toString();
    }

    /**
     * Parse the url string.
     */
    private void parse(String url) {
        scheme = null;
        host = null;
        port = 0;
        path = null;
        queryParams = null;

        if (url == null || url.isEmpty()) {
            return;
        }

        URL url0 = null;
        URI uri0 = null;

        try {
            url0 = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == url0) {
            return;
        }

        try {
            uri0 = url0.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (null == uri0) {
            return;
        }

        scheme = uri0.getScheme();
        host = uri0.getHost();
        port = uri0.getPort();
        // The raw path keeps percent-escapes as written, so buildUrl returns them unchanged.
        path = uri0.getRawPath();

        // split to  size = 2: String[0]->"http://${domain}${path}" String[1]->"$a=b&$c=d&..."
        String[] items = url.split("#")[0].split("\\?");
        if (null == items) {
            return;
        }

        if (2 != items.length) {
            return;
        }

        String sQuery = items[1];
        if (sQuery == null || sQuery.length() <= 0) {
            return;
        } else {
            queryParams = new HashMap<String, String>();
        }

        String[] pairs = sQuery.split("&");
        if (pairs == null || pairs.length <= 0) {
            return;
        }

        for (int i = 0; i < pairs.length; i++) {
            // Examples: "a=1" maps a to 1; "a" and "a=" map a to null, since split drops the
            // trailing empty piece; "a=b=c" and "=1" are skipped. A repeated key keeps its last
            // value.
            String[] kv = pairs[i].split("=");
            if (kv == null
                    || kv.length <= 0
                    || kv.length > 2
                    || kv[0] == null
                    || 0 >= kv[0].length()) {
                continue;
            }

            if (2 == kv.length) {
                queryParams.put(CMHttpParams.urlDecode(kv[0])
                        , CMHttpParams.urlDecode(kv[1]));
            } else {
                queryParams.put(CMHttpParams.urlDecode(kv[0]), null);
            }
        }
    }
}
