/*
 * A lazily created singleton that reads the main chat log chat_<fileName>.cmlog in batches, and
 * provides static helpers that build and check per-segment file paths in the same cache directory.
 * The call order is: set fileName, call startRead, call readLines until hasMore is false, then
 * call close. close also resets ChatMsgSegmentManager. getInstance is not synchronized.
 */
package com.torrovex.cmvideo.chat.util;

import android.os.Environment;

import com.cmcm.BloodEyeApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ChatRecordManager {
    private static ChatRecordManager instance = null;

    private long position;
    /**
     * Must be set before startRead or getLogFile, since it forms the middle of the log file name.
     */
    public String fileName;
    private FileReader reader;
    private BufferedReader bufferedReader;
    public boolean hasMore;
    private boolean started;

    private ChatRecordManager() {
    }

    public static ChatRecordManager getInstance() {
        if (instance == null) {
            instance = new ChatRecordManager();
        }
        return instance;
    }

    /**
     * The first argument fills the room part of the name; ChatMsgSegmentManager passes its file
     * name here.
     */
    public static boolean fileExists(String roomId, String timestamp) {
        return getSegmentFile(roomId, timestamp).exists();
    }

    /**
     * Creates the chatrecord directory if needed but never the file itself; ChatMsgSegmentManager
     * creates the file before downloading into it.
     */
    public static File getSegmentFile(String roomId, String timestamp) {
        File folder = new File(getRecordDir());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(getRecordDir(), "chat_" + roomId + "_" + timestamp + ".cmlog");
    }

    /**
     * Returns false without changing started when the log file is missing or cannot be opened.
     */
    public final boolean startRead() {
        File file = getLogFile();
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
     * Reads up to 500 lines per call, using the same batching rules as
     * ChatMsgSegmentRecordData.readLines. After close, the reader is null and this returns null
     * rather than throwing.
     */
    public final ArrayList<String> readLines() {
        if (!started) {
            throw new RuntimeException("run startRead first!");
        }
        ArrayList<String> records = new ArrayList<>();

        if (bufferedReader == null) return null;

        try {
            int count = 0;

            String line;
            while (count < 500 && (line = bufferedReader.readLine()) != null) {
                records.add(line);
                count++;
            }

            // hasMore is true only on a full batch, so a log whose length is an exact multiple of
            // 500 ends with one extra empty batch.
            hasMore = count >= 500;

            return records;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public final void close() {
        position = 0;

        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                reader = null;
            }
        }

        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bufferedReader = null;
            }
        }

        // Closing the main log also tears down every segment reader, the download thread and the
        // segment lists.
        ChatMsgSegmentManager.getInstance().reset();
    }

    public final File getLogFile() {
        File folder = new File(getRecordDir());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(getRecordDir(), "chat_" + fileName + ".cmlog");
    }

    /**
     * Same directory choice as ChatMsgSegmentRecordData, so both classes resolve segment files to
     * the same folder.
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
