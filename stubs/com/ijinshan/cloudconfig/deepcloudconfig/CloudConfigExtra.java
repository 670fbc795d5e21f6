// Stand-in for the cloud config SDK (com.ijinshan.cloudconfig, vendor-internal, not served by any registry): typed reads of the config values kept on the
// device, each giving its default when the value is missing or of another type.
package com.ijinshan.cloudconfig.deepcloudconfig;

public class CloudConfigExtra {
    private static String raw(Integer type, String section, String key) {
        Object value = CloudConfig.getInstance().get(type, section, key);
        return value == null ? null : String.valueOf(value);
    }

    public static String getStringValue(Integer type, String section, String key, String defValue) {
        String value = raw(type, section, key);
        return value == null ? defValue : value;
    }

    public static String getString(Integer type, String section, String key, String defValue) {
        return getStringValue(type, section, key, defValue);
    }

    public static int getIntValue(Integer type, String section, String key, int defValue) {
        String value = raw(type, section, key);
        if (value == null) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int getInt(Integer type, String section, String key, int defValue) {
        return getIntValue(type, section, key, defValue);
    }

    private static long longValue(Integer type, String section, String key, long defValue) {
        String value = raw(type, section, key);
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static long getLong(Integer type, String section, String key) {
        return longValue(type, section, key, 0L);
    }

    public static double getDoubleValue(Integer type, String section, String key, double defValue) {
        String value = raw(type, section, key);
        if (value == null) {
            return defValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static double getDouble(Integer type, String section, String key, double defValue) {
        return getDoubleValue(type, section, key, defValue);
    }

    public static boolean getBooleanValue(Integer type, String section, String key, boolean defValue) {
        String value = raw(type, section, key);
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defValue;
    }

    public static boolean getBoolean(Integer type, String section, String key, boolean defValue) {
        return getBooleanValue(type, section, key, defValue);
    }
}
