/*
 * Keeps a list of recorded mp4 entries that survives restarts, plus one in-memory current entry.
 * The list is written as a single serialized object to a file in the cache directory. The single
 * instance is created on the first getInstance() call, and that load resets each stored entry's
 * state and upload start time. newMp4Bean makes an entry the current one, and saveCurrentMp4 adds
 * it to the list. updateMp4State, setUploaded and remove find an entry by comparing path plus name
 * with the given string, ignoring case. Each change to the list rewrites the whole file through
 * save().
 */
package com.ralviria.recordlib.service.model.mp4;

import android.text.TextUtils;

import com.cm.common.io.FileUtils;
import com.cm.common.run.IOThreadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理mp4缓存列表的逻辑：缓存列表保存在本地文件中，并记录每个mp4的上传状态
 */

public final class Mp4CacheModel {

    private static final String CACHED_FILE = "cache_list";
    private List<Mp4Bean> mListBean;
    private Mp4Bean mCurrentMp4;
    private String  mCacheDirPath;

    private Mp4CacheModel() {

        // Calling getMp4CacheDir() here also creates the directory and fills in mCacheDirPath for
        // later calls.
        final File file = new File(getMp4CacheDir(), CACHED_FILE);
        final Object cached = FileUtils.readObject(file);
        // The cast assumes the file holds the ArrayList that save() writes; a missing or
        // unreadable file leaves mListBean null, and the next branch handles that.
        if (cached != null) {
            //noinspection unchecked
            mListBean = (ArrayList<Mp4Bean>) cached;
        }
        if (mListBean == null) {
            mListBean = new ArrayList<Mp4Bean>();
        } else {
            // Every loaded entry gets state 2 and a zero upload start time, and the file is
            // rewritten only when at least one entry was loaded.
            for (Mp4Bean b : mListBean) {
                b.state = 2;
                b.uploadBegTime = 0;
            }
            if (!mListBean.isEmpty()) {
                save();
            }
        }
    }

    /**
     * The JVM initializes the holder class on first use, so INSTANCE is built once, lazily, with
     * no explicit locking.
     */
    static final class SingletonHolder {
        private static final Mp4CacheModel INSTANCE = new Mp4CacheModel();
    }

    public static Mp4CacheModel getInstance() {
        return SingletonHolder.INSTANCE;
    }


    private String getMp4CacheDir() {
        if (TextUtils.isEmpty(mCacheDirPath)) {
            // The stored path begins and ends with a separator, so path + name forms a full file
            // path, e.g. "/mp4_/" + "123.mp4".
            mCacheDirPath = File.separatorChar + "mp4_" + File.separatorChar;
            File dir = new File(mCacheDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            } else if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdirs();
            }
        }
        return mCacheDirPath;
    }

    private void save() {
        final File file = new File(getMp4CacheDir(), CACHED_FILE);
        // The cast holds because both constructor branches leave mListBean as an ArrayList.
        final ArrayList<Mp4Bean> list = (ArrayList<Mp4Bean>)mListBean;
        FileUtils.writeObject(list, file);
    }

    /**
     * 生产新的mp4 并且设置为当前mp4
     */
    public final Mp4Bean newMp4Bean(final String mp4Tag) {
        final Mp4Bean bean = new Mp4Bean();
        // The name comes from the current millisecond, so two calls within the same millisecond
        // produce the same name.
        final String name = System.currentTimeMillis() + ".mp4";
        bean.name = name;
        bean.path = getMp4CacheDir();
        bean.width = 3;
        bean.height = 4;
        bean.tagName = mp4Tag;
        // This replaces the current entry without adding the previous one to the list.
        setCurrentMp4(bean);
        return bean;
    }

    public final Mp4Bean currentMp4() {
        return mCurrentMp4;
    }

    public final void setCurrentMp4(final Mp4Bean currentMp4) {
        mCurrentMp4 = currentMp4;
    }

    /**
     * 保存当前未上传的视频到缓存列表
     * 注意需要单线程调用否则{@link Mp4CacheModel#mListBean} 线程安全
     */
    public final void saveCurrentMp4() {
        if (mCurrentMp4 != null) {
            if (!mListBean.contains(mCurrentMp4)) {
                mListBean.add(mCurrentMp4);
                save();
            }
        }
    }


    public final List<Mp4Bean> getCachedVideos() {
        // ArrayList.clone() is shallow, so callers get their own list, but it holds the same bean
        // objects that this model later changes.
        return (List<Mp4Bean>)((ArrayList)mListBean).clone();
    }

    public final void setUploaded(final String mp4) {
        if (TextUtils.isEmpty(mp4)) return;
        final boolean remove = remove(mp4);
        if (remove) {
            save();
        }
    }

    public final boolean remove(final String mp4) {
        if (TextUtils.isEmpty(mp4)) return false;
        boolean removed = false;
        for (Mp4Bean bean : mListBean) {
            final String path = bean.path + bean.name;
            if (mp4.equalsIgnoreCase(path)) {
                final File file = new File(path);
                if (file.exists()) {//释放空间
                    file.delete();
                }
                // Breaking right after removal is required, because the foreach iterator would
                // throw ConcurrentModificationException on its next step. The file on disk is
                // deleted before the entry leaves the list, and only the first match is removed.
                removed = mListBean.remove(bean);
                break;
            }
        }
        return removed;
    }

    public final void updateMp4State(final String mp4, int state, long begTime) {
        if (TextUtils.isEmpty(mp4)) return;
        for (Mp4Bean bean : mListBean) {
            final String path = bean.path + bean.name;
            if (path.equalsIgnoreCase(mp4)) {
                bean.state = state;
                bean.uploadBegTime = begTime;
                // The file is rewritten only when a matching entry is found, and only the first
                // match is updated.
                save();
                break;
            }
        }
    }

    public final void resetCurrentMP4() {
        if (mCurrentMp4 == null) return;
        try {
            final String media = mCurrentMp4.path + mCurrentMp4.name;
            if (TextUtils.isEmpty(media)) return;
            remove(media);

            IOThreadHandler.post(new Runnable() {
                @Override public void run() {
                }
            });

        } finally {
            // Being in the finally block, these steps clear the current entry and rewrite the file
            // even if remove() throws or removes nothing.
            mCurrentMp4 = null;
            save();
        }
    }




}
