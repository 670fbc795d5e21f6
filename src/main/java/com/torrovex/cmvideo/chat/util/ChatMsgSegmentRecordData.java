/*
 * Holds the reading state for one history segment file and reads it in batches of up to 500 lines.
 * open finds the file chat_<roomId>_<timestamp>.cmlog in the cache chatrecord directory and opens
 * a buffered reader on it. readLines then reads from that reader, and ChatMsgSegmentManager.reset
 * closes and nulls the reader fields directly through package access.
 */
package com.torrovex.cmvideo.chat.util;

import android.os.Environment;

import com.cmcm.BloodEyeApplication;
import com.torrovex.cmvideo.chat.request.result.ChatHistoryListResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ChatMsgSegmentRecordData {
    /**
     * True after a successful open and after any batch that filled all 500 slots.
     */
    public boolean hasMore;
    public ArrayList<ChatHistoryListResult.ChatData> records;
    public int[] slots = new int[3];
    public int count;
    /**
     * Reset to zero by open and by ChatMsgSegmentManager.reset; the reader itself tracks the read
     * offset.
     */
    long position;
    FileReader reader;
    BufferedReader bufferedReader;
    private boolean started;

    private String roomId;
    private long timestamp;

    /**
     * Returns false when the file does not exist or cannot be opened; in both cases started is
     * left as before. The directory is created as a side effect either way.
     */
    public final boolean open(String roomId, long timestamp) {
        this.roomId = roomId;
        this.timestamp = timestamp;

        String fileName = String.valueOf(timestamp);

        File folder = new File(getRecordDir());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(getRecordDir(), "chat_" + roomId + "_" + fileName + ".cmlog");

        if (file.exists()) {
            try {
                reader = new FileReader(file);
                bufferedReader = new BufferedReader(reader);
                position = 0;
                hasMore = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            started = true;
            return true;
        }

        return false;
    }

    /**
     * For a 1200-line file, successive calls return 500, 500 and 200 lines with hasMore true,
     * true, false. A file of exactly 500 lines needs a second call, which returns an empty list
     * with hasMore false.
     */
    public final ArrayList<String> readLines() {
        if (!started) {
            throw new RuntimeException("run startRead first!");
        }
        ArrayList<String> records = new ArrayList<>();

        // Once reset has closed the reader, started is still true, so calls reach this check and
        // get null instead of an exception.
        if (bufferedReader == null) return null;

        try {
            int count = 0;

            String line;
            while (count < 500 && (line = bufferedReader.readLine()) != null) {
                records.add(line);
                count++;
            }

            hasMore = count >= 500;

            return records;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * External cache is used when storage is mounted or not removable and the app has an external
     * cache dir; otherwise internal cache. Both paths end in chatrecord.
     */
    private static String getRecordDir() {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (BloodEyeApplication.getInstance().getExternalCacheDir() != null) {
                cachePath = BloodEyeApplication.getInstance().getExternalCacheDir().getPath();
            }
        }
        if (cachePath == null) {
            cachePath = BloodEyeApplication.getInstance().getCacheDir().getPath();
        }
        return cachePath + File.separator + "chatrecord";
    }
}
