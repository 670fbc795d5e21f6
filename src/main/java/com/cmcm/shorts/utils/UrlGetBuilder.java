/*
 * Collects query parameters, starting from the shared common parameters, and renders them onto a
 * base URL as a GET string. A static helper also builds a signing string from a parameter map by
 * sorting the keys and joining each name with its value.
 */
package com.cmcm.shorts.utils;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * url get data composer
 */
public class UrlGetBuilder {
    public static String appKey = "YOUR_APP_KEY";

    /**
     * The map is keyed by name, so adding an existing name replaces its value, and later addParam
     * calls override the common parameters.
     */
    public HashMap<String, String> params;

    public UrlGetBuilder(String url) {
        params = new HashMap<String, String>();

        this.baseUrl = url;
        UrlGetBuilder.putAllParams(this, Commons.getCommonParams());
    }

    private static void putAllParams(UrlGetBuilder urlGetBuilder, Map<String, String> fixedParam) {
        // A null or empty map adds nothing.
        if (fixedParam != null && fixedParam.size() > 0) {
            Iterator<String> it = fixedParam.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                urlGetBuilder.addParam(name, fixedParam.get(name));
            }
        }
    }

    public final void addParam(String name, String val) {
        params.put(name, val);
    }

    /**
     * Keys are sorted with String.compareTo, which is case-sensitive, so uppercase names come
     * before lowercase ones. For example, {b=2, a=1} yields "a1b2", with no separators.
     */
    public static String buildSignString(HashMap<String, String> sortedParam) {
        StringBuilder sb = new StringBuilder();

        Set<String> keySet = sortedParam.keySet();
        List<String> keyList = new ArrayList<String>(keySet);
        Collections.sort(keyList, new Comparator<Object>() {
            @Override
            public int compare(Object left, Object right) {
                return left.toString().compareTo(right.toString());
            }
        });
        // The LinkedHashSet keeps the sorted order for iteration.
        Set<String> sortedSet = new LinkedHashSet<String>(keyList);
        Iterator<String> it = sortedSet.iterator();
        while (it.hasNext()) {
            String name = it.next();
            String val = sortedParam.get(name);
            if (name.equals("model") || name.equals("countryCode")) {
                // Only these two values are URL-decoded before joining, so the signature uses
                // their plain text while other values are used as given.
                val = URLDecoder.decode(val);
            }

            sb.append(name).append(val);
        }
        return sb.toString();
    }

    private String baseUrl;

    /**
     * Pairs follow HashMap iteration order, and values are appended without encoding; a null or
     * empty value renders as "name=". With no parameters, the base URL is returned unchanged.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);

        Set<String> keys = params.keySet();
        if (keys != null && keys.size() > 0) {
            sb.append("?");
        } else {
            return sb.toString();
        }

        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String name = it.next();
            String val = params.get(name);
            String v = val;
            if (TextUtils.isEmpty(val)) {
                v = "";
            }

            sb.append(name).append("=").append(v).append("&");
        }

        if (sb.length() > 0) {
            // Removes the trailing "&", so base "/p" with {a=1} gives "/p?a=1".
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private String placeholder = "";

}
