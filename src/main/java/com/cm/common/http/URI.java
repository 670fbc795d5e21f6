/*
 * Classifies a link by its scheme prefix and resolves scheme-less links against the location of
 * the page they came from. getSchemeType returns a short code: 1 for http, 5 for https, 2 for
 * wtai, 3 for mailto, 4 for javascript and 0 for none. resolve takes that code, returns links that
 * have a scheme as they are, and joins scheme-less links to the base's host or directory.
 */
package com.cm.common.http;

public class URI {
    /**
     * Here scheme is the link and uri is the base. Code 1 or 5 returns the link trimmed, and only
     * code 0 is resolved; every other code returns the link untouched. A null or empty link yields
     * null, and any exception during resolution yields "".
     */
    public static String resolve(String scheme, short schemeType, String uri) {
        String scheme2 = null;
        boolean isHttpScheme;
        switch (schemeType) {
            case (short) 0:
                isHttpScheme = false;
                break;
            case (short) 1:
            case (short) 5:
                isHttpScheme = true;
                break;
            default:
                return scheme;
        }
        try {
            if (scheme != null && scheme.length() > 0) {
                scheme2 = scheme.trim();
                if (scheme2 == null) {
                    return scheme;
                }
                if (scheme2.length() <= 0) {
                    return scheme;
                }
                String baseLocaltion = "";
                if (!(uri == null || uri.length() <= 0)) {
                    uri = uri.trim();
                    if (uri == null) {
                        return scheme;
                    }
                    if (uri.length() <= 0) {
                        return scheme;
                    }
                    // The query is dropped, so only the part of the base before '?' is used.
                    int index = uri.indexOf('?');
                    if (index > 0) {
                        uri = uri.substring(0, index);
                    }
                    baseLocaltion = uri;
                }
                // Only a reference without a scheme is resolved against the base
                if (!isHttpScheme) {
                    int index = 0;
                    if (baseLocaltion.substring(0, 4).toLowerCase().compareTo("http") == 0) {
                        index = 8;
                    }
                    int endIndex;
                    if (index > 0) {
                        endIndex = baseLocaltion.indexOf('/', index);
                    } else {
                        endIndex = baseLocaltion.indexOf('/', 0);
                    }
                    if (endIndex <= 0) {
                        endIndex = baseLocaltion.length();
                    }
                    int lastEndIndex = baseLocaltion.lastIndexOf('/');
                    // If the last slash lies within the scheme part, the whole base serves as the
                    // directory.
                    if (lastEndIndex < index) {
                        lastEndIndex = baseLocaltion.length();
                    }
                    String base;
                    // A link starting with '/' joins to scheme and host, a link starting with '.'
                    // climbs directories, and any other link joins to the base directory.
                    if (scheme2.length() > 0 && scheme2.charAt(0) == '/') {
                        base = baseLocaltion.substring(0, endIndex);
                    } else if (scheme2.length() <= 0 || scheme2.charAt(0) == '.') {
                        // Strip leading "../" parts and count them
                        int startIndex = -1;
                        String tmp = scheme2;
                        int index1 = 0;
                        while (index1 == 0) {
                            startIndex++;
                            // A remainder of three characters or fewer ends the loop without being
                            // stripped.
                            if (tmp.length() > 3) {
                                index1 = tmp.substring(0, 3).compareTo("../");
                                if (index1 == 0) {
                                    tmp = tmp.substring(3, tmp.length());
                                }
                            } else {
                                index1 = -1;
                            }
                        }
                        base = baseLocaltion.substring(0, lastEndIndex);
                        scheme2 = tmp;
                        // Go up one directory for each stripped "../"
                        for (; startIndex > 0; startIndex--) {
                            lastEndIndex = base.lastIndexOf('/');
                            if (lastEndIndex > 0) {
                                base = base.substring(0, lastEndIndex);
                            }
                        }
                    } else {
                        base = baseLocaltion.substring(0, lastEndIndex);
                    }
                    if (scheme2.charAt(0) != '/' && base.charAt(base.length() - 1) != '/') {
                        scheme2 = base + "/" + scheme2;
                    } else if (scheme2.charAt(0) == '/' && base.charAt(base.length() - 1) == '/') {
                        scheme2 = base + scheme2.substring(1, scheme2.length());
                    } else {
                        scheme2 = base + scheme2;
                    }
                }
            }
            return scheme2;
        } catch (Exception e) {
            return "";
        }
    }

    public static short getSchemeType(String url) {
        // Ten spaces of padding keep indexes 0 to 9 in range for short input, so "ab" matches
        // nothing and returns 0; every letter is compared case-insensitively.
        char[] content = (url.trim() + "          ").toCharArray();
        if (content[0] == 'h' || content[0] == 'H') {
            if (content[1] == 't' || content[1] == 'T') {
                if (content[2] == 't' || content[2] == 'T') {
                    if (content[3] == 'p' || content[3] == 'P') {
                        // The colon is required, so "http:" gives 1 and "https:" gives 5, while a
                        // prefix such as "httpx" falls through.
                        if (content[4] == ':') {
                            return (short) 1;
                        }
                        if ((content[4] == 's' || content[4] == 'S') && content[5] == ':') {
                            return (short) 5;
                        }
                    }
                }
            }
        }
        // The wtai, mailto and javascript prefixes need no colon after them.
        if ((content[0] == 'w' || content[0] == 'W') && ((content[1] == 't' || content[1] == 'T') && ((content[2] == 'a' || content[2] == 'A') && (content[3] == 'i' || content[3] == 'I')))) {
            return (short) 2;
        }
        if ((content[0] == 'm' || content[0] == 'M') && ((content[1] == 'a' || content[1] == 'A') && ((content[2] == 'i' || content[2] == 'I') && ((content[3] == 'l' || content[3] == 'L') && ((content[4] == 't' || content[4] == 'T') && (content[5] == 'o' || content[5] == 'O')))))) {
            return (short) 3;
        }
        if ((content[0] == 'j' || content[0] == 'J') && ((content[1] == 'a' || content[1] == 'A') && ((content[2] == 'v' || content[2] == 'V') && ((content[3] == 'a' || content[3] == 'A') && ((content[4] == 's' || content[4] == 'S') && ((content[5] == 'c' || content[5] == 'C') && ((content[6] == 'r' || content[6] == 'R') && ((content[7] == 'i' || content[7] == 'I') && ((content[8] == 'p' || content[8] == 'P') && (content[9] == 't' || content[9] == 'T')))))))))) {
            return (short) 4;
        }
        return (short) 0;
    }
}
