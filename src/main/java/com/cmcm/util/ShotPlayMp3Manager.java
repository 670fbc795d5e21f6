/*
 * MediaPlayer error listener whose onError returns false, so errors stay unhandled.
 */
package com.cmcm.util;

import android.media.MediaPlayer;

public class ShotPlayMp3Manager implements MediaPlayer.OnErrorListener{

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
