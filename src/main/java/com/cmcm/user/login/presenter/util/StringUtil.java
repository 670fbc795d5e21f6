package com.cmcm.user.login.presenter.util;

import java.text.Normalizer;

/**
 * Clean-up of text the user types (nicknames, comments, chat messages) and small string checks.
 */
public class StringUtil {

    /** Drops control and invisible format characters, keeping line breaks. */
    public static String filterText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || (!Character.isISOControl(c) && Character.getType(c) != Character.FORMAT)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Turns every run of blanks into one space and trims the ends. */
    public static String formatText(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Full-width letters, digits and marks become their plain forms (NFKC). */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    /** Whether the string holds exactly the given number. */
    public static boolean isEqual(String text, int value) {
        return String.valueOf(value).equals(text);
    }

    /** The name as shown in lists: empty for none. */
    public static String formatName(String name) {
        return name == null ? "" : name;
    }
}
