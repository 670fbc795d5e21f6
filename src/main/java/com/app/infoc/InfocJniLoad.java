/*
 * Loads the native kcmutil library, returning true on success and false when loading throws an
 * Error.
 */
package com.app.infoc;

/**
 * InfoC SO库本地加载
 */
public class InfocJniLoad {

    public static boolean loadNativeLibrary(){
        boolean bSuccess = false;
        try {
            System.loadLibrary("kcmutil");
            bSuccess = true;
        } catch (Error e) {

        }
        return bSuccess;
    }
}
