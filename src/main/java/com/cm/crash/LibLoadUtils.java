/*
 * Keeps a loaded flag, an armeabi library path and a lock object.
 */
package com.cm.crash;

public class LibLoadUtils {
    private static boolean loaded = false;
    private static String armeabiLibDir = "lib/armeabi/";
    private static Object lock = new Object();
}
