/*
 * Builds track lists from two sources: getLocalMusicList synchronously queries the device media
 * store and turns qualifying audio rows into MusicInfo records, while requestNetMusicList asks
 * HttpAssetsRequest for a page of online music. Online results arrive through onRequestListener,
 * which must be set with setRequestListener before a response comes back. getAlbumArt looks up an
 * album's cover path, stores it on a MusicInfo and decodes it.
 */
package com.meicam.nvcheez.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.meicam.nvcheez.http.HttpAssetsRequest;
import com.meicam.nvcheez.utils.PathUtil;

import java.io.IOException;
import java.util.ArrayList;

public class MusicListGetter {
    private static final String TAG = MusicListGetter.class.getName();
    /**
     * Page size sent with every online music request.
     */
    private final int ITEM_PERPAGE_MUSIC = 20;

    private onRequestListener m_listener;

    private Context m_context;

    public MusicListGetter(Context context) {
        m_context = context;
    }

    /**
     * 获取本地音乐，最好放在线程调用
     */
    public ArrayList<MusicInfo> getLocalMusicList() {
        ArrayList<MusicInfo> musicArray = new ArrayList<>();
        ContentResolver contentResolver = m_context.getContentResolver();
        String[] musicColums = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID
        };
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicColums, null, null, null);
        if (cursor == null)
            return musicArray;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return musicArray;
        }

        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int durationColum = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int artistColum = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumIdColum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        do {
            String title = cursor.getString(titleColumn);
            String path = cursor.getString(pathColumn);
            String artist = cursor.getString(artistColum);
            long duration = cursor.getLong(durationColum);
            // Media store durations are in milliseconds, so only tracks of 10 seconds or longer
            // are kept; for example, a 9,500 ms clip is dropped.
            if (duration >= 10 * 1000) {
                cursor.getInt(albumIdColum);
                MusicInfo musicInfo = new MusicInfo();
                String extension = PathUtil.getExtension(path);
                // The extension is compared exactly against four lowercase strings, and any other
                // type is skipped.
                if (extension.equals("mp3") || extension.equals("flac") || extension.equals("aac")
                        || extension.equals("m4a")) {
                    musicInfo.setFilePath(path);
                    // The local path is stored as both file path and URL, so code that reads
                    // either field gets a playable location.
                    musicInfo.setFileUrl(path);
                    musicInfo.setTitle(title);
                    musicInfo.setArtist(artist);
                    musicInfo.setDuration(duration);
                    // Download state is set to downloaded because the file is already on the
                    // device.
                    musicInfo.setTrimOut(duration);
                    musicInfo.setDownloadType(MusicInfo.TYPE_DOWNLOADED);
                    musicArray.add(musicInfo);
                }
            }

        } while (cursor.moveToNext());

        cursor.close();
        return musicArray;
    }

    /**
     * 获取网络音乐
     *
     * @param page 指定获取某页的音乐数据
     */
    public void requestNetMusicList(final int page,int path) {
        // The 1 passed here matches the resourceType value the callbacks accept, and results of
        // any other type are dropped.
        HttpAssetsRequest.shareInstance(m_context).getAssetsInfoRequestResult(page, 1, path,ITEM_PERPAGE_MUSIC, new HttpAssetsRequest.RequestListener() {
            @Override
            public void onSuccess(ArrayList list, int requestPage, int resourceType, int pageSize, int numberSize, int hasNextPage) {
                if (resourceType == 1) {
                    // The server's hasNextPage flag counts as "more pages" only when it equals 1.
                    boolean isMore = hasNextPage == 1;
                    m_listener.getNetMusicList(requestPage, list, isMore);
                }
            }

            @Override
            public void onFailed(IOException e, int requestPage, int resourceType, int pageSize, int numberSize) {
                if (resourceType == 1) {
                    m_listener.getNetMusicFailed(requestPage);
                }
            }

            @Override
            public void onNetAvailable(boolean netConnect) {
                // Calls netUnvailable whatever value netConnect holds.
                m_listener.netUnvailable();
            }
        });
    }

    /**
     * Queries the albums content URI with the id appended and reads the album_art column of the
     * first row. When a path is found, it is stored as the track's locPath and the decoded bitmap
     * is returned; otherwise null is returned.
     */
    private Bitmap getAlbumArt(int album_id, MusicInfo musicInfo) {
        String mUriAlbums = "content://media/external/audio/albums";
        String[] projection = new String[] { "album_art" };
        Cursor cur = m_context.getContentResolver().query(
                Uri.parse(mUriAlbums + "/" + Integer.toString(album_id)),
                projection, null, null, null);
        String album_art = null;
        if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
            cur.moveToNext();
            album_art = cur.getString(0);
        }
        cur.close();
        if (album_art != null) {
            Bitmap bm = BitmapFactory.decodeFile(album_art);
            musicInfo.setLocPath(album_art);
            return bm;
        }else {
            return null;
        }
    }

    public void setRequestListener(onRequestListener listener) {
        m_listener = listener;
    }

    /**
     * Online results are forwarded with their page number, so the receiver can place each page or
     * mark a failed one.
     */
    public interface onRequestListener {
        void getNetMusicList(int indexPage, ArrayList<HttpAssetsRequest.MusicAssetsInfoDesc.DataInfo.DataInfoDescList> musicArray, boolean nextPage);

        void getNetMusicFailed(int request);

        void netUnvailable();
    }
}
