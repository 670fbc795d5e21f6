/*
 * Holds one eagerly created instance behind a private constructor, with a static result slot,
 * three system directory paths and a list of pending strings.
 */
package com.cm.crash;

import java.util.ArrayList;

public class SuExec {
    static Integer cachedResult = null;

    private static final String[] binPaths = {
            "/system/sbin/", "/system/xbin/", "/system/bin/"
    };


    private static SuExec INSTANCE = new SuExec();

    private Thread thread = null;
    private ArrayList<String> pending = new ArrayList<String>();

    private SuExec() {

    }


}
