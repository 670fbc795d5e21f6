/*
 * Deletes a video's local file and its cover image when run, typically off the calling thread;
 * exceptions are printed and the delete results are not checked.
 */
package com.cmcm.shortvideo.presenter;

import java.io.File;

/**
 * 小视频文件清楚器
 */

public final class VidFileCleaner implements Runnable {
    final VidInfo info;

    public VidFileCleaner(VidInfo info) {
        this.info = info;
    }

    @Override
    public void run() {
        try {
            new File(info.vidLocPath).delete();
            new File(info.coverLocPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
