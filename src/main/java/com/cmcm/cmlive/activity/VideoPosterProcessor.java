/*
 * Pages a list of video posters from the server and gives each one its own subdirectory under a
 * zip root and an unzip root in the app's external downloads folder. It also drives the download,
 * unzip and parse steps for whichever poster the user selects. loadMore queues a PosterMsg whose
 * callback appends entries to the shared posters list and pushes updates through UpdateListener.
 * selectPoster either parses an already unzipped poster or wipes its files and downloads it again.
 * Parsing runs a VideoPosterParserRunnable on a new thread that reports back through parseResult
 * or parseError, and only a result whose name matches selectedIndex reaches ProcessorCallback.
 */
package com.cmcm.cmlive.activity;

import android.os.Environment;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.common.io.FileUtils;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.show.pages.photo.camera.face.UnzipFileUtil;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.VideoPosterEditBean;
import com.cmcm.bean.VideoPosterListBean;
import com.cmcm.cmlive.activity.model.PosterMsg;
import com.cmcm.shortvideo.model.VideoPosterConfig;
import com.cmcm.shortvideo.model.VideoPosterParserRunnable;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoPosterProcessor implements VideoPosterParserRunnable.ParseCallback {
    private static final String TAG = "VideoPosterProcessor";
    /**
     * Fixed page size sent with every list request.
     */
    private final int pageSize = 10;
    /**
     * One-based page counter shared with the HTTP callback; loadMore advances it before a request
     * and the callback's failure branch moves it back.
     */
    private volatile int pageNumber = 1;
    /**
     * Set before a request is queued and cleared at the end of its callback, so loadMore skips
     * calls while a request is pending.
     */
    volatile boolean loading = false;
    /**
     * Set from bean.data.hasnext == 1; loadMore only asks for a further page while this is true.
     */
    private volatile boolean hasNext = false;
    /**
     * Set when the first page fails or brings no posters, and reset whenever a page adds entries.
     */
    volatile boolean noMorePosters = false;
    private final Object lock = new Object();
    /**
     * Poster indexes with a download or unzip in progress, guarded by lock. Created lazily by the
     * first download; each index is removed by the callback that ends that poster's download or
     * unzip.
     */
    private ArrayList<Integer> downloadingIndexes;

    /**
     * parseResult forwards a result to ProcessorCallback only when its name equals this index of
     * the last picked poster.
     */
    private String selectedIndex = "last";
    /**
     * Together with config and posterBitmap, caches the last parse so that reselecting the same
     * poster replays parseResult instead of starting another parser thread.
     */
    private String lastParsedIndex = "-1";
    private VideoPosterConfig config;
    private VideoPosterParserRunnable.PosterBitmap posterBitmap;

    UpdateListener updateListener;
    ProcessorCallback processorCallback;
    private final List<VideoPosterEditBean> posters = new ArrayList<>();
    private float width;
    private float height;

    /**
     * Receives the whole shared list. The position is -1 after list-wide changes such as a new
     * page or a download starting, and otherwise the index of the poster whose state changed.
     */
    public interface UpdateListener {
        void onPostersUpdated(List<VideoPosterEditBean> posters, int position);
    }

    /**
     * onPosterParsed gets parse output only for the selected poster; onNoMorePosters fires when
     * the first page is empty, fails, or its body is blank or cannot be parsed.
     */
    public interface ProcessorCallback {
        void onPosterParsed(VideoPosterConfig config,
                            VideoPosterParserRunnable.PosterBitmap poster,
                            int position);

        void onNoMorePosters();
    }

    public VideoPosterProcessor(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Starts at page 1 when nothing is loaded yet, and otherwise asks for the next page only if
     * the last response said there is one. Returns silently while a request is pending or the
     * network is down.
     */
    public final void loadMore() {
        if (loading) {
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
            return;
        }

        if (posters.size() == 0) {
            this.loading = true;
            resetPaging();
            requestPosterList();
        } else {
            if (this.hasNext) {
                this.loading = true;
                // For example, with pages 1 and 2 loaded this makes pageNumber 3. If that request
                // fails, the callback sets it back to 2, so the next loadMore asks for page 3
                // again.
                pageNumber++;
                requestPosterList();
            }
        }
    }

    final void resetPaging() {
        pageNumber = 1;
        this.hasNext = false;
    }

    /**
     * Queues a PosterMsg for the current pageNumber and pageSize on HttpManager; all further work
     * happens in the callback, which ends by clearing loading.
     */
    final void requestPosterList() {
        PosterMsg msg = new PosterMsg(
                "poster",
                Integer.toString(pageNumber),
                Integer.toString(pageSize),
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int result, Object obj) {
                        // Result code 1 is the only path that reads the body as JSON; any other
                        // code is handled as a failed request.
                        if (result == 1) {
                            // Stays true only if the body is blank or parsing throws. A parsed
                            // reply with a non-200 status or null data leaves it false and reports
                            // nothing.
                            boolean dataIsEmpty = true;
                            if (!TextUtils.isEmpty((String) obj)) {
                                dataIsEmpty = false;
                                Gson gson = new Gson();
                                try {
                                    VideoPosterListBean bean = gson.fromJson((String) obj,
                                            VideoPosterListBean.class);
                                    if (bean != null && bean.status == 200) {
                                        if (bean.data != null) {
                                            hasNext = 1 == bean.data.hasnext;
                                            if (bean.data.list != null
                                                    && bean.data.list.size() > 0) {
                                                for (Iterator<VideoPosterEditBean> it =
                                                        bean.data.list.iterator(); it.hasNext(); ) {
                                                    VideoPosterEditBean entity = it.next();
                                                    // Each entry gets a subdirectory named after its
                                                    // index under both roots, e.g. index 7 gives <zip
                                                    // root>7/ and <unzip root>7/.
                                                    String zipDir = getZipDir();
                                                    String unzipDir = getUnzipDir();
                                                    entity.zipPath =
                                                            zipDir + entity.index
                                                                    + File.separator;
                                                    entity.unZipPath =
                                                            unzipDir + entity.index
                                                                    + File.separator;
                                                    // An index that would resolve outside its root, such
                                                    // as one containing "..", drops the entry from the
                                                    // page before the page is appended.
                                                    if (!isInsideDir(zipDir, entity.zipPath)
                                                            || !isInsideDir(unzipDir, entity.unZipPath)) {
                                                        it.remove();
                                                        continue;
                                                    }
                                                    // An entry whose unzip directory already exists on
                                                    // disk is marked ready, so selectPoster can parse it
                                                    // without downloading.
                                                    if (isUnzipped(entity)) {
                                                        entity.state = "unzip_success";
                                                    }
                                                }

                                                // Appends and listener calls both lock posters, so
                                                // the listener never runs in the middle of an
                                                // append.
                                                synchronized (posters) {
                                                    posters.addAll(bean.data.list);
                                                }

                                                notifyUpdate(-1);
                                                noMorePosters = false;
                                            } else if (pageNumber == 1
                                                    && processorCallback != null) {
                                                noMorePosters = true;
                                                processorCallback.onNoMorePosters();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A malformed body is treated like a blank one, so a bad first
                                    // page still reports no posters below.
                                    dataIsEmpty = true;
                                }
                            }

                            if (dataIsEmpty && pageNumber == 1 && processorCallback != null) {
                                noMorePosters = true;
                                processorCallback.onNoMorePosters();
                            }
                        } else {
                            if (pageNumber == 1 && processorCallback != null) {
                                noMorePosters = true;
                                processorCallback.onNoMorePosters();
                            }
                            // Undoes loadMore's increment so the failed page is requested again;
                            // page 1 is never decremented.
                            if (pageNumber > 1) {
                                pageNumber--;
                            }
                        }

                        // Cleared on every path, parse failures included, so loadMore can issue
                        // the next request.
                        loading = false;
                    }
                });

        HttpManager.getInstance().add(msg);
    }

    /**
     * Marks the poster as downloading, registers its index and fetches the zip on a background
     * thread. The observer then unzips it, parses it if extraction succeeds, and otherwise deletes
     * what was written.
     */
    private void downloadPoster(final VideoPosterEditBean bean, final int position) {
        if (bean == null) {
            return;
        }

        bean.state = "downloading";
        notifyUpdate(-1);

        // Returns if this index is already being fetched, so one poster never has two downloads
        // writing to the same zip path.
        synchronized (lock) {
            if (downloadingIndexes != null && downloadingIndexes.contains(Integer.valueOf(bean.index))) {
                return;
            }
        }

        final HttpDownload mDownload = new HttpDownload();
        final Download.DownloadObserver downloadCallBack = new Download.DownloadObserver() {
            @Override
            public final void onStateChanged(int state, int erroeCode, int progress, Object data) {
                switch (state) {
                    case 3:
                        // Only error code 1000 in state 3 moves on to unzipping; any other code in
                        // that state is handled as a download error below.
                        if (erroeCode == 1000) {
                            UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack callBack =
                                    new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
                                        @Override
                                        public final boolean shouldDeleteZip() {
                                            synchronized (lock) {
                                                // Removing an Integer that is no longer in the
                                                // ArrayList is a no-op, so the later removal in
                                                // onSuccess or onFailure does no harm.
                                                downloadingIndexes.remove(Integer.valueOf(bean.index));
                                            }

                                            return true;
                                        }

                                        @Override
                                        public final void onSuccess() {
                                            bean.state = "unzip_success";
                                            synchronized (lock) {
                                                downloadingIndexes.remove(Integer.valueOf(bean.index));
                                            }
                                            // A freshly unzipped poster is parsed at once;
                                            // parseResult hands the result on only if this poster
                                            // is still the selected one.
                                            parsePoster(bean, position);
                                            notifyUpdate(position);
                                        }

                                        @Override
                                        public final void onFailure() {
                                            bean.state = "unzip_error";
                                            synchronized (lock) {
                                                downloadingIndexes.remove(Integer.valueOf(bean.index));
                                            }
                                            notifyUpdate(position);

                                            // Removes whatever was written to the unzip path, so
                                            // isUnzipped does not later treat a partial directory
                                            // as a ready poster.
                                            File file = new File(bean.unZipPath);
                                            if (file.exists() && file.isFile()) {
                                                file.delete();
                                            } else if (file.isDirectory()) {
                                                FileUtils.deleteDir(file);
                                            }
                                        }
                                    };

                            UnzipFileUtil.unzip(bean.zipPath, bean.unZipPath, callBack, 0);
                        } else {
                            synchronized (lock) {
                                downloadingIndexes.remove(Integer.valueOf(bean.index));
                            }
                            bean.state = "download_error";
                            notifyUpdate(position);
                            // A failed download clears its partial zip path the same way.
                            File file = new File(bean.zipPath);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            } else if (file.isDirectory()) {
                                FileUtils.deleteDir(file);
                            }
                        }
                        break;
                    case 2:
                        // Progress reports only keep the state at downloading, without notifying
                        // the listener.
                        bean.state = "downloading";
                }
            }
        };

        // Registration happens under lock before the download is started, and the contains check
        // keeps one entry per index.
        synchronized (lock) {
            if (downloadingIndexes == null) {
                downloadingIndexes = new ArrayList<>();
                downloadingIndexes.add(Integer.valueOf(bean.index));
            } else {
                if (!downloadingIndexes.contains(Integer.valueOf(bean.index))) {
                    downloadingIndexes.add(Integer.valueOf(bean.index));
                }
            }
        }

        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(bean.zipPath);
                // Any old zip at this path is removed before the new download writes to it.
                if (file.exists()) {
                    file.delete();
                }
                mDownload.download(bean.url, bean.zipPath, downloadCallBack);
            }
        });
    }

    /**
     * Does nothing until an UpdateListener is set, and calls the listener while holding the
     * posters lock.
     */
    private void notifyUpdate(int position) {
        if (updateListener == null) {
            return;
        }

        synchronized (posters) {
            updateListener.onPostersUpdated(posters, position);
        }
    }

    /**
     * An out-of-range index, a null bean, missing storage roots, or a poster still downloading all
     * return without any change.
     */
    public final void selectPoster(int i) {
        if (i >= posters.size()) {
            return;
        }

        if (i < 0) {
            return;
        }

        VideoPosterEditBean bean = posters.get(i);
        if (bean == null) {
            return;
        }

        String zip = getZipDir();
        if (TextUtils.isEmpty(zip)) {
            return;
        }

        zip = getUnzipDir();
        if (TextUtils.isEmpty(zip)) {
            return;
        }

        String state = bean.state;
        if ("downloading".equals(state)) {
            return;
        }
        // Posters marked unzip_success, and idle ones whose unzip directory exists, are parsed in
        // place. Anything else, such as download_error or unzip_error, has both paths wiped and is
        // downloaded again.
        if ("idle".equals(state) && isUnzipped(bean)
                || "unzip_success".equals(state)) {
            selectedIndex = bean.index;
            parsePoster(bean, i);
            bean.state = "unzip_success";
        } else {
            selectedIndex = bean.index;
            FileUtils.deletePath(bean.zipPath);
            FileUtils.deletePath(bean.unZipPath);
            downloadPoster(bean, i);
        }

        notifyUpdate(i);
    }

    /**
     * Replays the cached result through parseResult when this index was the last one parsed and
     * the cached bitmap carries the same name. Otherwise it records the index and starts a parser
     * thread, which later reports to parseResult or parseError.
     */
    private void parsePoster(VideoPosterEditBean bean, int position) {
        if (bean == null) {
            return;
        }

        if (lastParsedIndex.equals(bean.index)
                && config != null
                && posterBitmap != null
                && bean.index.equals(posterBitmap.name)) {
            parseResult(config, posterBitmap, bean.index, bean, position);
        } else {
            // Set before the parse finishes, so a second request for the same index before the
            // result arrives finds no matching bitmap and starts another thread.
            lastParsedIndex = bean.index;
            new Thread(new VideoPosterParserRunnable(bean, position, this)).start();
        }
    }

    private String zipDir;
    private String baseDir;

    /**
     * Computes and caches the zip root once storage is available, creating the directory if
     * needed; returns null while getBaseDir does.
     */
    private String getZipDir() {
        if (zipDir == null && getBaseDir() != null) {
            zipDir = getBaseDir() + "zip" + File.separator;
            File file = new File(zipDir);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
        }

        return zipDir;
    }

    /**
     * Unlike getZipDir, this rebuilds the path on each call and returns an empty string rather
     * than null when storage is unavailable. A plain file at that path is replaced by a directory.
     */
    private String getUnzipDir() {
        if (getBaseDir() == null) {
            return "";
        }

        String unZipDir = getBaseDir() + "unzip" + File.separator;
        File file = new File(unZipDir);
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
                file.mkdirs();
            }
        } else {
            file.mkdirs();
        }

        return unZipDir;
    }

    /**
     * Resolves a poster folder inside the app's external downloads directory when external storage
     * is mounted or not removable. The path is cached once found; until then it returns null, so
     * later calls try again.
     */
    private String getBaseDir() {
        if (baseDir == null && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable())) {
            File externalFilesDir = BloodEyeApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir != null) {
                baseDir = externalFilesDir.getPath() + File.separator + "poster" + File.separator;
                File file = new File(baseDir);
                if (!file.exists() || !file.isDirectory()) {
                    file.mkdirs();
                }
            }
        }

        return baseDir;
    }

    /**
     * Requires the canonical target to start with the canonical base plus a separator, so neither
     * the base itself nor a sibling such as zip2 counts. E.g. base /a/zip with target /a/zip/7
     * passes, while /a/zip/../unzip/7 becomes /a/unzip/7 and fails. An I/O error counts as
     * outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            File base = new File(dir == null ? "" : dir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True exactly when the unzip path is set and names an existing directory; the contents are
     * not checked.
     */
    private static boolean isUnzipped(VideoPosterEditBean bean) {
        if (!TextUtils.isEmpty(bean.unZipPath)) {
            File file = new File(bean.unZipPath);
            return file.exists() && file.isDirectory();
        }

        return false;
    }

    /**
     * Entry point both for the parser thread and for cache replays. Stores the output as the cache
     * parsePoster reads, forwards it only for the selected poster, and marks a valid entry ready.
     */
    @Override
    public void parseResult(VideoPosterConfig config, VideoPosterParserRunnable.PosterBitmap posterBitmap,
                            String name, VideoPosterEditBean entity, int position) {
        this.config = config;
        this.posterBitmap = posterBitmap;

        if (selectedIndex.equals(name) && processorCallback != null) {
            processorCallback.onPosterParsed(config, posterBitmap, position);
        }

        if (entity != null && position >= 0) {
            entity.state = "unzip_success";
            notifyUpdate(position);
        }
    }

    @Override
    public void parseError(int position, VideoPosterEditBean entity) {
        if (entity != null && position >= 0) {
            entity.state = "unzip_error";
            notifyUpdate(position);
        }
    }
}
