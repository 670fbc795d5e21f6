/*
 * An empty class whose nested listener interface declares no methods.
 */
package com.cmcm.cmlive.activity;

public class VideoPosterDownloadHelper {

    public interface OnDownloadListener {
    }
}
