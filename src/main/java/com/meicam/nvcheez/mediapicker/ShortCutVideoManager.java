/*
 * Loads the device's videos from the MediaStore one page at a time on a new background thread. It
 * keeps those whose duration lies between minTime and MAX_CHOOSE_TIME, and gives each kept row a
 * thumbnail: either the stored thumbnail file or a bitmap scaled from a decoded frame. The num
 * field carries the scan offset from one getSDCardVideoList call to the next, so pages have to be
 * requested in order starting from 1. stopGetList sets a volatile flag that the worker checks
 * after each row and again before reporting.
 */
package com.meicam.nvcheez.mediapicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.meicam.nvcheez.utils.Util;

import java.io.File;
import java.util.ArrayList;

public class ShortCutVideoManager {

    /**
     * Upper duration bound in milliseconds, 600000, compared inclusively against the DURATION
     * column.
     */
    public static final int MAX_CHOOSE_TIME = 600 * 1000;   //最大选择长度
    public static final int MAX_VIDEO_WIDTH = 720;  //最大VideoWidth
    public long maxTime = 17 * 1000;
    /**
     * Inclusive lower duration bound in milliseconds; the worker reads it for each row, so calling
     * setMinTime during a scan affects only rows not yet checked.
     */
    public long minTime = 300;

    /**
     * A page ends once this many rows have been accepted, or earlier when the cursor runs out.
     */
    public static final int CHOOSE_VIDEO_PAGE_SIZE = 24;
    /**
     * Written from the caller's thread and read on the worker, hence volatile; nothing in this
     * class sets it back to false, so after stopGetList every later load ends without calling
     * either callback.
     */
    private volatile boolean IsStopGetView = false;
    private String path = null;
    private String Filepath = null;
    /**
     * Rows scanned so far across pages; used as the SQL offset of the next page.
     */
    private int num = 0;


    public void ShortCutVideoManager(){

    }

    public void ShortCutVideoManager(long min, long max){
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    /**
     * SuccessAction receives the ArrayList of ViewNewSelectBean built by the worker thread.
     */
    public interface ShortCutactionCall {
        void SuccessAction(Object obj);
        void FaildAction();
    }


    /**
     * pages is 1-based: page 1 starts at the first row, and each later page starts after the rows
     * the pages before it scanned, rejected ones included. Both callbacks run on the worker thread,
     * not the UI thread. FaildAction fires on SecurityException or when no row qualifies. Neither
     * fires once stopGetList has been called.
     */
    public void getSDCardVideoList(final Activity context, final int pages, final ShortCutactionCall cutactionCall){
        final ArrayList<ViewNewSelectBean> videoList = new ArrayList<>();
        Thread vedioLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver =  context.getContentResolver();
                String[] columns = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,MediaStore.Video.Media.DURATION};

                Cursor videoCursor=null;
                Cursor cursor=null;
                try {
                    // This first query is used only for its row count, which becomes the limit of
                    // the paged query below.
                    videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
                    if(videoCursor != null){
                        if (pages == 1) num = 0;
                        // Example: with 100 videos and num at 30 after page 1, page 2 asks for up
                        // to 100 rows by descending _ID, skipping the first 30, so it scans from
                        // the 31st row on; the limit is the total count, so one page can scan all
                        // remaining rows while looking for 24 matches.
                        String sortOrder = MediaStore.Video.Media._ID + " COLLATE LOCALIZED DESC limit " + (videoCursor.getCount()) + " offset " + num;
                        cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, sortOrder);
                    }
                }catch (SecurityException e){
                    // The paged cursor is still null when either query throws, so only the count
                    // cursor can need closing before FaildAction.
                    if (videoCursor!=null && !videoCursor.isClosed())
                        videoCursor.close();
                    cutactionCall.FaildAction();
                    return;
                }

                if (cursor!=null && cursor.moveToFirst()){


                    do {
                        // Counts every scanned row, including rejected ones, so the next page
                        // starts after them; page 1 resets it.
                        num++;
                        ViewNewSelectBean bean=new ViewNewSelectBean();
                        bean.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                        bean.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                        bean.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)));
                        bean.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)));
                        int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                        //获取缩略图
                        Cursor videoThumbnailsCursor=null;
                        try{
                            String[] thumbColumns = new String[]{MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
                            // Looks up stored thumbnails by this video's _ID; only the first
                            // matching row's file path is used.
                            videoThumbnailsCursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID+"="+String.valueOf(videoId), null, null);
                            if (videoThumbnailsCursor!=null && videoThumbnailsCursor.moveToFirst()){
                                if (!videoThumbnailsCursor.isClosed()) {
                                    bean.setThumbPath(videoThumbnailsCursor.getString(videoThumbnailsCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA)));
                                }
                            }
                        }finally {
                            // Closes the thumbnail cursor even if reading its DATA column throws.
                            if(videoThumbnailsCursor != null){
                                videoThumbnailsCursor.close();
                            }
                        }

                        //获取不到缩略图时自己生成
                        if (bean.getDuration() >= minTime && bean.getDuration() <= MAX_CHOOSE_TIME){
                            // A stored thumbnail that is missing or not a file is replaced by a
                            // generated bitmap, and thumbPath is cleared so consumers read the
                            // bitmap instead; if generation fails the row is dropped but still
                            // counted in num. Example: with minTime 300, a 250 ms clip is skipped
                            // without generating a thumbnail.
                            if(!ThumbImageIsRight(bean.getThumbPath())){
                                if (getVideoThumbnail(bean.getPath(),bean)){
                                    bean.setThumbPath(null);
                                    videoList.add(bean);
                                }
                            }
                            else{
                                videoList.add(bean);
                            }
                        }

                        // Checked after the current row is finished, so a stop request ends the
                        // scan within one row.
                        if (IsStopGetView) break;
                    } while (videoList.size() < CHOOSE_VIDEO_PAGE_SIZE && cursor.moveToNext());
                }
                if (cursor!=null && !cursor.isClosed())
                    cursor.close();

                if (videoCursor!=null && !videoCursor.isClosed())
                    videoCursor.close();

                // A stopped load discards its partial list and calls neither callback.
                if (IsStopGetView) return;

                if (videoList!=null && videoList.size() >0){
                    cutactionCall.SuccessAction(videoList);
                }else {
                    cutactionCall.FaildAction();
                }
            }
        });
        vedioLoadThread.start();
    }

    /**
     * True only for a non-empty path naming an existing entry that is not a directory.
     */
    private boolean ThumbImageIsRight(String filePath){
        boolean IsRight = false;
        if(filePath == null || filePath.isEmpty()){
            return false;
        }
        File file = null;
        try{
            file=new File(filePath);
            if (file.exists() && !file.isDirectory()){
                IsRight=true;
            }
        }catch (RuntimeException re){
            re.printStackTrace();
        }
        file=null;
        return IsRight;
    }
    /**
     * Takes effect on any running load at its next per-row check.
     */
    public void stopGetList(){
        IsStopGetView = true;
    }

    public void stopMakeFile(){
    }

    /**
     * Only existing files ending in .mp4 or .MP4 are decoded; any other path, a null frame or any
     * RuntimeException yields false and leaves the bean without a bitmap.
     */
    private boolean getVideoThumbnail(String videoPath, ViewNewSelectBean bean) {
        File file=null;
        MediaMetadataRetriever media = null;
        try {
            file = new File(videoPath);
            if (file.exists() && (videoPath.endsWith(".mp4") || videoPath.endsWith(".MP4"))) {
                media = new MediaMetadataRetriever();
                media.setDataSource(videoPath);
                Bitmap rawBitmap  = media.getFrameAtTime();
                int b_w = rawBitmap.getWidth();
                int b_h = rawBitmap.getHeight();
                int thumbWidth = 240;
                int thumbHeight = 240;
                // Fits the frame inside a 240 by 240 box, keeping its aspect ratio with integer
                // division: a 1920 by 1080 frame gives 240 by 135, a 1080 by 1920 frame gives 135
                // by 240, and a square one stays 240 by 240.
                if (b_w > b_h) {
                    thumbHeight = thumbHeight * b_h / b_w;
                } else {
                    thumbWidth = thumbWidth * b_w / b_h;
                }
                Bitmap bitmap = Util.getScaledBitmap(rawBitmap,thumbWidth, thumbHeight);
                if (bitmap != null){
                    bean.setBitmap(bitmap);
                    return true;
                }
            }
        }catch (RuntimeException rex){
        }finally {
            file=null;
            // The retriever is released on every path, and an exception from release is ignored so
            // the boolean result is still returned.
            if (media != null) {
                try {
                    media.release();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}
