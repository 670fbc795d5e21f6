/*
 * Reads the INI-style asset once, in the constructor, into a map from section name to key/value
 * pairs; Config.getInt then reads an integer with a fallback. Any failure opening or reading the
 * asset leaves loaded false, while the sections parsed before the error stay in config.
 */
package com.cm.kinfoc;

import android.content.Context;

import com.cm.kinfoc.base.InfocCommonBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The report settings: the asset "kinfoc.ini" (sections of key=value: [common] product, validity;
 * [table] probability, userprobability, on a 1/10000 scale). Without the asset, loaded is false
 * and the callers' defaults apply.
 */
public class KInfoControl {

    public static final String ASSET = "kinfoc.ini";

    /** The parsed settings. */
    public static class Config {
        private final Map<String, Map<String, String>> sections = new HashMap<>();

        public int getInt(String section, String key, int def) {
            Map<String, String> values = sections.get(section);
            String v = values == null ? null : values.get(key);
            // A missing section or key yields def, as does a value that is not an integer after
            // trimming, e.g. "abc" or "".
            if (v == null) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public boolean loaded;
    public final Config config = new Config();

    public KInfoControl() {
        Context context = InfocCommonBase.getInstance().getContext();
        // try-with-resources closes the reader even when parsing throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET), "UTF-8"))) {
            Map<String, String> current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // A header like "[common]" starts a section named "common"; a repeated header
                // replaces the map of the earlier one.
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new HashMap<>();
                    config.sections.put(line.substring(1, line.length() - 1), current);
                } else if (current != null && line.contains("=")) {
                    // Only the first "=" splits, so "a=b=c" stores key "a" with value "b=c".
                    int eq = line.indexOf('=');
                    current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
    }
}
