/*
 * Converts between URL query strings and string maps, and sign turns a parameter map into a
 * request body.
 */
package com.torrovex.cmvideo.chat;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SignatureGen {
    /**
     * Splits on "&" and then "=", so "a=1&b" gives {a:"1", b:""}. A pair with more than one "=",
     * such as "a=1=2", is skipped. Values are URL-decoded but keys are not.
     */
    public static HashMap<String, String> parseQueryString(String queryString) {
        HashMap<String, String> ret = new HashMap<>();
        if (TextUtils.isEmpty(queryString)) {
            return ret;
        }
        String[] params = queryString.split("&");
        for (int i = 0; i < params.length; i++) {
            String[] uu = params[i].split("=");
            if (uu.length == 2) {
                ret.put(uu[0], URLDecoder.decode(uu[1]));
            } else if (uu.length == 1) {
                ret.put(uu[0], "");
            }
        }
        return ret;
    }

    /**
     * Non-empty values are URL-encoded. An empty value is written as "k=" and a null one as
     * "k=null". Pairs follow the map's iteration order, and the last "&" is cut off.
     */
    public static String toQueryString(Map<String, String> paramMap) {
        if (paramMap == null || paramMap.size() <= 0) {
            return "";
        }
        String retStr = "";
        for (String key : paramMap.keySet()) {
            String value = paramMap.get(key);
            if (!TextUtils.isEmpty(value)) {
                retStr = retStr + key + "=" + URLEncoder.encode(value) + "&";
                continue;
            }
            retStr = retStr + key + "=" + value + "&";
        }
        return retStr.substring(0, retStr.length() - 1);
    }

    /**
     * The post body of a request: its parameters as a query string.
     */
    public static String sign(Map<String, String> paramMap) {
        return toQueryString(paramMap);
    }

}
