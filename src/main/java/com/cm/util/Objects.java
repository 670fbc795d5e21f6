/*
 * Null-safe equality test shared by the map's key and value scans.
 */
package com.cm.util;

/** Null-safe equality for ContainerMap. */
final class Objects {
    private Objects() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
