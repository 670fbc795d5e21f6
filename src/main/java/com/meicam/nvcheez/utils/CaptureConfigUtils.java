/*
 * Reports whether a device, given its brand and manufacturer strings, is on a fixed list of
 * devices that need a low capture configuration.
 */
package com.meicam.nvcheez.utils;

public class CaptureConfigUtils {

    public static boolean lowConfig(String brand, String manufacturer) {
        if (brand == null || manufacturer == null) {
            return false;
        }

        // Any brand containing "Nexus" in one of three casings matches. Otherwise brand and
        // manufacturer must both match a listed pair, ignoring case, so "redmi 3" with "Xiaomi"
        // gives true.
        if (brand.contains("Nexus") ||
                brand.contains("nexus") ||
                brand.contains("NEXUS") ||
                (brand.equalsIgnoreCase("REDMI 3") && manufacturer.equalsIgnoreCase("XIAOMI")) ||
                (brand.equalsIgnoreCase("SM-J7008") && manufacturer.equalsIgnoreCase("SAMSUNG")) ||
                (brand.equalsIgnoreCase("HTC ONE A9") && manufacturer.equalsIgnoreCase("HTC"))) {
            return true;
        } else if (brand.equalsIgnoreCase("MICROMAX A106") && manufacturer.equalsIgnoreCase("MICROMAX")) {
            return true;
        } else {
            return false;
        }
    }

}
