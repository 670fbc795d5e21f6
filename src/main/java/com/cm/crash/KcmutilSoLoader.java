/*
 * Declares a volatile loaded flag and a lock object for loading.
 */
package com.cm.crash;

public class KcmutilSoLoader {
    private static volatile boolean loaded = false;
    private static Object loadLock = new Object();
}
