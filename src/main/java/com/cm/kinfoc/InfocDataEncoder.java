package com.cm.kinfoc;

import java.nio.charset.StandardCharsets;

/**
 * Turns one row into the bytes that are posted or batched: a line
 * "product=<id>&table=<name>&<common columns>&<row columns>".
 */
public class InfocDataEncoder {

    private InfocDataEncoder() {
    }

    public static byte[] encode(String tableName, String dataString, String commonParams, int productId, String cacheDir) {
        if (tableName == null || commonParams == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("product=").append(productId).append("&table=").append(tableName)
                .append('&').append(commonParams);
        if (dataString != null && dataString.length() > 0) {
            sb.append('&').append(dataString);
        }
        sb.append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
