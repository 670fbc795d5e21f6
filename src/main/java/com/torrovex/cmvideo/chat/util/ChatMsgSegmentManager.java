/*
 * Keeps the state for loading a chat room's history in time segments: the segment lists,
 * per-segment readers and the name used to build segment file paths. findSegment picks the segment
 * covering a timestamp from the segments list. downloadSegment queues work on a private
 * HandlerThread that checks the local segment file; when the file is missing it creates it and
 * hands the download to the background pool, and when it is present it moves on to the next queued
 * segment that is still missing. reset closes all readers, stops the thread and clears the lists,
 * so the next downloadSegment starts a fresh thread.
 */
package com.torrovex.cmvideo.chat.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.cm.common.run.BackgroundThreadPool;
import com.torrovex.cmvideo.chat.request.ChatRequestManager;
import com.torrovex.cmvideo.chat.request.SegmentObserver;
import com.torrovex.cmvideo.chat.request.result.ChatHistorySegmentResult;
import com.torrovex.push.http.HttpDownload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatMsgSegmentManager {
    /**
     * Searched by findSegment and cleared by reset; nothing in this class fills it.
     */
    public ArrayList<ChatHistorySegmentResult.ChatHistorySegment> segments;
    /**
     * Segments still waiting to be fetched. downloadSegment removes entries from the front as
     * their files are found or their download is started.
     */
    public ArrayList<ChatHistorySegmentResult.ChatHistorySegment> unsentSegments;

    /**
     * Per-segment readers keyed by Long. reset closes every reader in it before clearing it.
     */
    public HashMap<Long, ChatMsgSegmentRecordData> recordMap;
    public int segmentCount;
    /**
     * Created together on the first downloadSegment call and set back to null by reset, so segment
     * checks run one at a time on a single background looper.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    public String currentFileName;

    private ChatMsgSegmentManager() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches Holder, and the JVM's
     * class initialization makes that creation happen only once.
     */
    final static class Holder {
        private static ChatMsgSegmentManager instance = new ChatMsgSegmentManager();
    }

    public static ChatMsgSegmentManager getInstance() {
        return Holder.instance;
    }

    /**
     * Returns the last segment whose timestamp is strictly below the given one. For segments at
     * 100, 200, 300 in that order: 250 returns 200, 400 returns 300, and 50 returns null. An exact
     * match such as 200 returns 100, because equality neither updates lastSegment nor triggers the
     * early return until 300 is reached.
     */
    public final ChatHistorySegmentResult.ChatHistorySegment findSegment(long timestamp) {
        if (segments == null) {
            return null;
        }
        if (segments.size() == 0) {
            return null;
        }

        ChatHistorySegmentResult.ChatHistorySegment lastSegment = null;

        for (ChatHistorySegmentResult.ChatHistorySegment chatHistorySegment : segments) {
            if (timestamp > chatHistorySegment.timestamp) {
                lastSegment = chatHistorySegment;
                continue;
            }

            if (lastSegment == null) {
                continue;
            }

            if (timestamp < chatHistorySegment.timestamp) {
                return lastSegment;
            }
        }

        return lastSegment;
    }

    public final void downloadSegment(final ChatHistorySegmentResult.ChatHistorySegment segment, final String fileName) {
        // The file name is stored even when segment is null, so currentFileName always reflects
        // the latest call.
        currentFileName = fileName;
        if (segment == null) return;

        System.out.println("=======jdoe========: downloadSegFile ");
        // The thread is started lazily and reused until reset quits it and nulls the handler.
        if (handler == null) {
            handlerThread = new HandlerThread("ChatMsgSegment.Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatRecordManager.getInstance();
                // fileName is used as the room part of the segment path
                // chat_<fileName>_<timestamp>.cmlog.
                if (ChatRecordManager.fileExists(fileName, segment.timestamp + "")) {

                    ArrayList<ChatHistorySegmentResult.ChatHistorySegment> sl = ChatMsgSegmentManager.getInstance().unsentSegments;
                    // Without a queue there is nothing further to fetch once this segment is
                    // present.
                    if (sl == null) return;

                    // Drop queued segments up to the first one that is still missing, then download that one
                    ArrayList<ChatHistorySegmentResult.ChatHistorySegment> s = new ArrayList<>();
                    for (int i = 0; i < sl.size(); ++i) {
                        ChatHistorySegmentResult.ChatHistorySegment chs = sl.get(i);
                        ChatRecordManager.getInstance();
                        if (!ChatRecordManager.fileExists(fileName, chs.timestamp + "")) {
                            // The recursive call only posts a new task to the same handler, so the
                            // actual check of that segment runs after this task returns.
                            downloadSegment(chs, fileName);
                            s.add(chs);
                            break;
                        }
                        s.add(chs);
                    }
                    // Removal is done after the loop because removing inside the indexed loop
                    // would shift later entries and skip some.
                    for (ChatHistorySegmentResult.ChatHistorySegment aS : s) {
                        sl.remove(aS);
                    }

                    return;
                }

                ChatRequestManager chatRequestManager = ChatRequestManager.getInstance();
                final String url = segment.url;
                final String fileName0 = fileName;
                final String timestamp_ = segment.timestamp + "";
                ChatRecordManager chatRecordManager = ChatRecordManager.getInstance();

                SegmentObserver segmentObserver = new SegmentObserver(chatRequestManager);
                File recordFile = ChatRecordManager.getSegmentFile(fileName0, timestamp_);
                new StringBuilder("chat file:").append(recordFile.getAbsolutePath());

                // The file can appear between the two checks; an existing file is left alone and
                // no download is started.
                if (!recordFile.exists()) {

                    try {
                        // The empty file is created before the download starts, so fileExists for
                        // this timestamp returns true while the download is still running. A
                        // creation failure drops this segment with no download.
                        recordFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    HttpDownload httpDownload = new HttpDownload();

                    final DownloadTaskRetry task = new DownloadTaskRetry(chatRecordManager, httpDownload, url, recordFile, segmentObserver);
                    // The transfer runs on the shared background pool, not on the handler thread,
                    // so the handler can keep processing later segment checks.
                    BackgroundThreadPool.execute(task);
                }
            }
        });


    }


    /**
     * Puts the manager back to its initial state; ChatRecordManager.close calls this, so closing
     * the main log also clears segment state.
     */
    public final void reset() {
        if (recordMap != null) {
            if (recordMap.size() != 0) {
                for (Map.Entry<Long, ChatMsgSegmentRecordData> c : recordMap.entrySet()) {
                    ChatMsgSegmentRecordData chatRecordData = c.getValue();

                    chatRecordData.position = 0;

                    // Each reader is set to null in finally, so an IOException on close still
                    // leaves the record with no stale stream.
                    if (chatRecordData.reader != null) {
                        try {
                            chatRecordData.reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            chatRecordData.reader = null;
                        }
                    }

                    if (chatRecordData.bufferedReader != null) {
                        try {
                            chatRecordData.bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            chatRecordData.bufferedReader = null;
                        }
                    }
                }
                recordMap.clear();
            }
        }
        // Pending callbacks are removed first, so quitSafely lets only a check that is already
        // running finish. Downloads already on the background pool are not cancelled.
        if (handlerThread != null) {
            handler.removeCallbacksAndMessages(null);
            handlerThread.quitSafely();
        }
        handlerThread = null;
        handler = null;

        if (unsentSegments != null) {
            unsentSegments.clear();
            unsentSegments = null;
        }

        if (segments != null) {
            segments.clear();
            segments = null;
        }

        // After this, findSegment returns null until segments is filled again.
        segmentCount = 0;
        currentFileName = "";
    }
}
