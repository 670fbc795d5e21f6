/*
 * Runs on its own thread, pulling one frame per section through Extractor and posting each
 * resulting file path to the handler, so the receiver gets the paths on the handler's thread in
 * the same order as the list. The volatile stopped flag is shared with the caller. It is checked
 * before each section and again before posting, so a stop set mid-extraction drops that frame's
 * message but not the file already written.
 */
package com.cmcm.shortvideo.compile;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.ralviria.recordlib.service.model.base.MediaSection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the first frame of each section's video into dir and hands each frame's path to the
 * handler as message 0, in section order. Setting extractor.stopped ends it early.
 */
public class ExtractFrameWorkThread extends Thread {

    private final Handler handler;
    private final List<MediaSection> sections;
    private final String dir;
    public final Extractor extractor = new Extractor();

    public ExtractFrameWorkThread(Handler handler, ArrayList<MediaSection> sections, String dir) {
        this.handler = handler;
        // Copies the list, so later changes to the caller's list do not affect a running thread.
        this.sections = new ArrayList<>(sections);
        this.dir = dir;
    }

    public ExtractFrameWorkThread(Handler handler, MediaSection section, String dir) {
        this.handler = handler;
        this.sections = new ArrayList<>();
        this.sections.add(section);
        this.dir = dir;
    }

    @Override
    public void run() {
        for (MediaSection section : sections) {
            if (extractor.stopped) {
                return;
            }
            String path = extractor.extract(section.getOriginalMp4Path(), dir);
            // A failed extraction returns null and is skipped without a message, so the receiver
            // can get fewer messages than there are sections.
            if (path != null && !extractor.stopped) {
                handler.sendMessage(Message.obtain(handler, 0, path));
            }
        }
    }

    public static class Extractor {

        public volatile boolean stopped;

        /** Writes the video's first frame as a JPEG into dir and returns its path, or null. */
        String extract(String videoPath, String dir) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start; a video
                // with no decodable frame gives null.
                Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    return null;
                }
                new File(dir).mkdirs();
                // nanoTime in the name keeps frames from successive calls from overwriting each
                // other in the same dir.
                File out = new File(dir, "frame_" + System.nanoTime() + ".jpg");
                FileOutputStream stream = new FileOutputStream(out);
                try {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                } finally {
                    stream.close();
                    frame.recycle();
                }
                return out.getAbsolutePath();
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
