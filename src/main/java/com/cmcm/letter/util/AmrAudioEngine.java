/*
 * Stops and releases a voice-note MediaRecorder held in a public field, reports the recorded
 * duration to a listener, turns the recorder's peak amplitude into decibels, and builds the path
 * for a new AMR recording file. Callers assign mediaRecorder, startTime, listener and the volume
 * fields directly. stopRecording and release then put the music stream back to savedVolume when
 * volumeReduced is set.
 */
package com.cmcm.letter.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;

import java.io.File;

public class AmrAudioEngine {

    public MediaPlayer mediaPlayer;
    public MediaRecorder mediaRecorder;
    public int state = 0;
    public OnAmrAudioListener listener;
    public long startTime;
    /**
     * When true, savedVolume holds the music-stream level to put back.
     */
    public boolean volumeReduced = false;
    public int savedVolume = 0;
    public AudioManager audioManager;

    public AmrAudioEngine(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final void restoreVolume(){
        try {
            if (volumeReduced) {
                // The flag is cleared before setStreamVolume runs, so the restore happens at most
                // once even if that call throws.
                volumeReduced = false;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopRecording(boolean finished) {
        try {
            if (mediaRecorder != null) {
                // stop() runs even when finished is false; only the listener callback depends on
                // it, so a cancelled recording ends without reporting a duration.
                mediaRecorder.stop();
                if (listener != null && finished) {
                    // Elapsed milliseconds since startTime; e.g. a start at 1000 and a stop at
                    // 4500 give 3500.
                    long timeSpan = System.currentTimeMillis() - startTime;
                    listener.onRecordFinished(timeSpan);
                }
            }
            // Volume is restored even when no recorder exists, but not when stop() throws, because
            // the catch jumps past this line.
            restoreVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void release(){
        try {
            if(mediaRecorder != null) {
                mediaRecorder.release();
                // Nulling the field makes later stopRecording, release and getAmplitudeDb calls
                // treat the engine as idle.
                mediaRecorder = null;
            }
            restoreVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -1 when not recording or on failure, 0 for silence
    public final double getAmplitudeDb() {
        double db = -1.0;
        try {
            if (mediaRecorder != null) {
                // getMaxAmplitude returns the peak since its previous call, so each poll covers
                // only the interval since the last one; dividing by 1.0 makes it a double.
                final double amplitude = mediaRecorder.getMaxAmplitude() / 1.0;
                if (amplitude > 1) {
                    // This is 20·log10 of the raw peak; e.g. 1000 gives 60 and 32767 gives about
                    // 90.3. Peaks of 0 or 1 skip this and give 0, which avoids log10(0).
                    return 20 * Math.log10(amplitude);
                }
                db = 0;
            }
        } catch (Exception e) {
        }
        return db;
    }


    public interface OnAmrAudioListener {

        void onRecordFinished(long timeSpan);

        void onRecordCanceled();
    }

    /**
     * With mounted storage, prefers the app-specific external files dir, else a fixed folder under
     * the external storage root. Without mounted storage it uses the internal files dir. It falls
     * back to the app data dir when the external choice can't be created. If the context is null,
     * dirPath stays null and the file is only the bare name.
     */
    public static File getRecordFile(){
        Context context = BloodEyeApplication.getInstance().getApplicationContext();
        String dirPath = null;
        if(context != null){
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                dirPath = Environment.getExternalStorageDirectory().getPath() + "/live_me/audio/";
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                    File dir = getExternalDir();
                    if(dir != null){
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        dirPath = ensureTrailingSeparator(dir.getPath());
                    }
                }
                File dir = new File(dirPath);
                // mkdir, not mkdirs, so the root-level folder is made only if its parent exists;
                // the exists check then decides whether to fall back.
                dir.mkdir();
                if(!dir.exists()){
                    dirPath = null;
                }
            } else {
                dirPath = ensureTrailingSeparator(context.getFilesDir().toString());
            }
            if(dirPath == null){
                dirPath = ensureTrailingSeparator(context.getApplicationInfo().dataDir);
            }
        }
        File file = new File(dirPath, "recoder_" + System.currentTimeMillis() + ".amr");
        return file;
    }

    private static File getExternalDir(){
        File dir = null;
        try {
            dir = BloodEyeApplication.getInstance().getApplicationContext().getExternalFilesDir(null);
        } catch (Exception e) {
        }
        return dir;
    }

    /**
     * Appends a separator unless one is already there; e.g. /data/x gives /data/x/, while an empty
     * or null path gives just the separator.
     */
    private static String ensureTrailingSeparator(String path) {
        if(TextUtils.isEmpty(path)){
            return File.separator;
        }
        return path.charAt(path.length() - 1) == File.separatorChar ? path :  path + File.separatorChar;
    }

}
