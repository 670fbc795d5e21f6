/*
 * Holds one process-wide playback state behind a lazily created singleton: a MediaPlayer, the path
 * it plays and a listener for play events.
 */
package com.cmcm.letter.util;

import android.media.MediaPlayer;

public class AudioPlyerUtil  {

    public static AudioPlyerUtil instance;
    public MediaPlayer mediaPlayer;
    public String currentPath;

    public AudioPlayListener listener;

    public static AudioPlyerUtil getInstance(){
        if(instance == null){
            synchronized (AudioPlyerUtil.class){
                // The second check inside the lock means two threads that both pass the first
                // check still create just one instance.
                if(instance == null){
                    instance = new AudioPlyerUtil();
                }
            }
        }
        return instance;
    }

    public static boolean isPlaying(){
        // Static and null-tolerant: it returns false before any instance or player exists.
        return instance != null && instance.mediaPlayer != null && instance.mediaPlayer.isPlaying();
    }


    public final void stopPlaying(){
        // Does nothing unless the player is currently playing.
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            if(listener != null){
                listener.onPlayStart(currentPath);
            }
        }
    }

    public interface AudioPlayListener{
        void onPlayStart(String path);
        void onPlayStop(String path);
        void onPlayError(String path);
    }



}
