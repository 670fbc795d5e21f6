/*
 * Lazily created singleton that fetches a sticker zip, unpacks it into a folder per sticker index,
 * and builds the bitmaps drawn over a published video. downloadSticker downloads to zipDir/index/
 * and unzips into resourceDir/index/, reporting through OnDownloadListener to the caller's
 * Callback. StickerPreloadCallback then stores the bean and sets stickerReady. applySticker loads
 * config.json and image.png from that folder, builds a background WrapBitmap and appends the
 * caller's text. renderChartlets draws either these publish bitmaps or previewBitmaps, chosen by
 * useOwnBitmaps.
 */
package com.cmcm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alterel.base.crash.MyCrashHandler;
import com.cm.common.io.FileUtils;
import com.cm.common.run.BackgroundThreadPool;
import com.cm.show.pages.photo.camera.face.UnzipFileUtil;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.gson.StickerDownloadBean;
import com.cmcm.bean.gson.StickerEntity;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shortvideo.model.VideoPosterConfig;
import com.cmcm.view.TextChartletPreView;
import com.google.gson.Gson;
import com.ralviria.recordlib.service.model.base.WrapBitmap;
import com.ralviria.recordlib.service.model.base.WrapText;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 管理贴纸下载，保存对应的贴纸数据（动态图片，贴纸信息等）
 */
public class StickerDownloadManager {

    /**
     * Created by the first getInstance call.
     */
    private static StickerDownloadManager instance;

    /**
     * Bean of the sticker last reported ready, written by StickerPreloadCallback. Its index is the
     * folder that applySticker and getCurrentPosterConfig read.
     */
    StickerDownloadBean downloadBean;
    public VideoPosterConfig posterConfig;

    public boolean stickerReady;// 贴纸是否准备好了，下载下来的

    /**
     * Last size passed to buildStickerBitmap; the poster config's fractional positions are
     * multiplied by these.
     */
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Boxed, so it stays null until a preload reports; it then holds the cached flag given to
     * onReady.
     */
    Boolean isCached;
    String selectedIndex; // 选择贴纸的index

    public boolean useOwnBitmaps;// 为true时绘制发布相关的贴纸，否则绘制预览的
    public List<WrapBitmap> previewBitmaps;// 用于预览的
    /**
     * Owned here: recycleStickerBitmaps empties and recycles this list before each rebuild and on
     * reset.
     */
    private List<WrapBitmap> stickerBitmaps = new ArrayList<WrapBitmap>();// 发布相关的
    public Bitmap previewBitmap;// 预览用的图片
    /**
     * Created on the first addExtraBitmap call.
     */
    public ArrayList<Bitmap> extraBitmaps;

    public final void addExtraBitmap(Bitmap b) {
        if (extraBitmaps == null) {
            extraBitmaps = new ArrayList<Bitmap>();
        }
        extraBitmaps.add(b);
    }

    public final ArrayList<Bitmap> getExtraBitmaps() {
        // An empty list is reported as null, so callers only need a null test.
        return extraBitmaps!=null&&!extraBitmaps.isEmpty()?extraBitmaps:null;
    }

    public static StickerDownloadManager getInstance() {
        if (instance == null) {
            instance = new StickerDownloadManager();
        }
        return instance;
    }

    public static interface SaveFinishCallback {
        public void onSaveFinished();
    }

    public static interface PreloadCallBack {
        public void onPreloaded();
    }
    /**
     * Fired by StickerPreloadCallback after a preloaded sticker is recorded as ready.
     */
    public PreloadCallBack preloadCallback;

    /**
     * Holds the callback of the latest applySticker call.
     */
    private SaveFinishCallback saveCallback;


    /**
     * Outcome of downloadSticker: onReady for an extracted or already existing folder, onFinished
     * after a download or unzip failure, and onFailed when a storage folder path is null.
     */
    public static interface Callback {
        public void onFinished();

        public void onReady(StickerDownloadBean downBean, boolean cached);
        /*
         * 贴纸目录不可用
         */
        public void onFailed();
    }

    public static interface OnDownloadListener {
        /*
         * 解压成功，或贴纸素材已存在
         */
        void onSuccess();

        /*
         * 下载或解压失败
         */
        void onUnzipFinished();

        /*
         * 贴纸目录不可用
         */
        void onFailed();
    }

    /**
     * If a storage path is null or the sticker folder already exists, the listener runs
     * synchronously on the calling thread. Otherwise the zip is fetched on a background pool
     * thread, and later events come from the download observer and the unzip callback. Example:
     * zipDir "/z/", resourceDir "/r/" and index "7" give zipPath "/z/7/" and unZipPath "/r/7/".
     */
    public static void downloadSticker(final StickerEntity e, final int action, final Callback callback) {
        final StickerDownloadBean bean = new StickerDownloadBean();
        bean.url = e.url;
        bean.index = e.index;
        bean.name = e.name;
        final OnDownloadListener listener = new OnDownloadListener() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    // Action 0 is passed to onReady as its cached flag.
                    boolean showPic = action == 0;

                    callback.onReady(bean, showPic);
                }
            }

            @Override
            public void onUnzipFinished() {
                if (callback != null) {
                    // After a failed download or unzip, the dance data is released, the caller is
                    // told, and the extracted folder is removed. All of this is skipped when
                    // callback is null.
                    BodyDanceDataManager.getInstance().release();
                    callback.onFinished();
                    if (!TextUtils.isEmpty(bean.unZipPath)) {
                        File fileUnzip = new File(bean.unZipPath);
                        FileUtils.deleteFile(fileUnzip);
                    }
                }
            }

            @Override
            public void onFailed() {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        };
        String resPath = StickerDownloadManager.getZipDir();
        String dstPath = StickerDownloadManager.getResourceDir();
        // If either storage folder is unavailable, fail before any file or directory is created.
        if (resPath == null || dstPath == null) {
            listener.onFailed();
            return;
        }

        bean.zipPath = resPath + bean.index + File.separator;
        bean.unZipPath = dstPath + bean.index + File.separator;

        // Any existing directory at unZipPath is taken as a finished earlier extraction; its
        // contents are not checked.
        boolean isExist = false;
        if (!TextUtils.isEmpty(bean.unZipPath)) {
            File sticker = new File(bean.unZipPath);
            isExist = sticker.exists() && sticker.isDirectory();
        }
        // 贴纸素材文件中有则直接返回
        if (!isExist) {
            new File(bean.zipPath).mkdirs();

            // The state moves from "downloading" to "unzip_success", "unzip_error" or
            // "download_error".
            bean.state = "downloading";
            final HttpDownload download = new HttpDownload();
            final Download.DownloadObserver observer = new Download.DownloadObserver() {
                @Override
                public void onStateChanged(int state, int errorCode, int progress, Object extra) {
                    // Only state 3 ends the download. With error code 1000 the zip is unpacked,
                    // and with any other code it counts as a download failure. State 2 keeps
                    // "downloading", and other states are ignored.
                    if (state == 3) {
                        if (errorCode == 1000) {
                            UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack unzipCallback = new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
                                @Override
                                public boolean shouldDeleteZip() {
                                    return true;
                                }

                                @Override
                                public void onSuccess() {
                                    bean.state = "unzip_success";
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    bean.state = "unzip_error";
                                    // Removing the partial folder means the next call sees no
                                    // existing directory and downloads again, instead of taking a
                                    // broken extraction as done.
                                    File fileUnzip = new File(bean.unZipPath);
                                    FileUtils.deleteFile(fileUnzip);

                                    if (listener != null) {
                                        listener.onUnzipFinished();
                                    }
                                }
                            };
                            // The extraction folder must exist before unzipping into it.
                            new File(bean.unZipPath).mkdirs();
                            UnzipFileUtil.unzip(bean.zipPath, bean.unZipPath, unzipCallback, 0);
                        } else {
                            bean.state = "download_error";
                            if (listener != null) {
                                listener.onUnzipFinished();
                            }
                        }
                    } else if (state == 2) {
                        bean.state = "downloading";
                    }
                }
            };
            BackgroundThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Anything left at zipPath is deleted so the new download writes to the same
                    // path from scratch.
                    File zipFile = new File(bean.zipPath);
                    // 删除旧的zip文件
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    download.download(bean.url, bean.zipPath, observer);
                }
            });
        } else {
            // 贴纸素材文件已存在
            bean.state = "unzip_success";
            listener.onSuccess();
        }
    }

    /**
     * Bitmaps are rebuilt only when useOwnBitmaps, stickerReady and downloadBean are all set. The
     * callback is invoked synchronously in every case, even when nothing is built. The canvas is
     * 3:4: if dpToPx(300) gives 900 px, the sticker is 675 × 900.
     */
    public final void applySticker(WrapText wrapText,SaveFinishCallback callback) {
        saveCallback = callback;
        if (useOwnBitmaps && stickerReady && downloadBean != null) {
            // Recycling first keeps one set of publish bitmaps at a time.
            recycleStickerBitmaps();
            VideoPosterConfig config = loadPosterConfig(downloadBean.index);
            Bitmap bmapBg = loadStickerImage(downloadBean.index);
            int stickerWidth = DimenUtils.dpToPx(300.0F) * 3 / 4;
            int stickerHeight = DimenUtils.dpToPx(300.0F);
            // A null result from buildStickerBitmap is still added; recycleStickerBitmaps skips
            // null entries.
            stickerBitmaps.add(buildStickerBitmap(config,bmapBg,downloadBean.index,stickerWidth,stickerHeight));
            wrapText.setStickerIndex(downloadBean.index);
            // The text wrapper joins the owned list, so it is recycled together with the
            // background on the next rebuild or reset.
            stickerBitmaps.add(wrapText);
        }
        callback.onSaveFinished();
    }

    /**
     * @return 解压贴图的文件夹，每个贴纸一个文件夹
     */
    public static String getResourceDir() {
        return BaseMediaHelper.getPublishStickResourceDir(BloodEyeApplication.getInstance());
    }

    /**
     * @return 存放贴纸zip文件的文件夹
     */
    public static String getZipDir() {
        return BaseMediaHelper.getPublishStickZipDir(BloodEyeApplication.getInstance());
    }

    /**
     * Re-reads config.json from disk on every call.
     */
    public final VideoPosterConfig getCurrentPosterConfig() {
        if (downloadBean != null){
            String index = downloadBean.index;
            return loadPosterConfig(index);
        }
        return null;
    }

    /**
     * Returns null when config.json is missing, cannot be read, or parses to null. Lines are
     * joined without separators before parsing. Colors are stored without a leading "#": "FF0000"
     * becomes Color.parseColor("#FF0000"). A malformed color makes parseColor throw
     * IllegalArgumentException, which none of the catch blocks here handle.
     */
    public static VideoPosterConfig loadPosterConfig(String index) {
        String sConfigPath = getResourceDir() + index + File.separator + "config.json";
        if (sConfigPath == null || sConfigPath.isEmpty()) {
            MyCrashHandler.getInstance().reportException(new RuntimeException("index = " + index + "s = " + sConfigPath));
        }
        File configFile = new File(sConfigPath);
        VideoPosterConfig config = null;
        if (configFile.exists()) {
            BufferedReader reader = null;
            try {
                FileInputStream fis = new FileInputStream(configFile);
                reader = new BufferedReader(new InputStreamReader(fis));
                StringBuffer strBuf = new StringBuffer();
                String tmp;
                while ((tmp = reader.readLine()) != null) {
                    strBuf.append(tmp);
                }
                String strConfig = strBuf.toString();
                config = new Gson().fromJson(strConfig, VideoPosterConfig.class);
                if (config == null) {
                    return null;
                }
                // The index is not read from the JSON; it is set here so that the config records
                // which folder it came from.
                config.index = index;
                if (config.mainTitle != null) {
                    config.mainTitle.textColorInt = Color.parseColor("#" + config.mainTitle.textColor);
                    config.mainTitle.shaderColorInt = Color.parseColor("#" + config.mainTitle.shaderColor);
                    // copyMain runs only after both int colors of the main title are filled in.
                    config.copyMain();
                }
                if (config.subTitle != null) {
                    config.subTitle.textColorInt = Color.parseColor("#" + config.subTitle.textColor);
                    config.subTitle.shaderColorInt = Color.parseColor("#" + config.subTitle.shaderColor);
                    config.copySub();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return config;
    }

    /**
     * A new edit starts without the last publish's poster: the built publish stickers are
     * recycled and the poster preview is dropped.
     */
    public final void resetState() {
        recycleStickerBitmaps();
        previewBitmap = null;
    }

    /**
     * Forgets the chartlets handed over by the last cover chooser; the next chooser hands its own.
     * They are not recycled here, as the chooser's view drew them.
     */
    public final void refreshStickers() {
        previewBitmaps = null;
    }

    public final boolean hasPreviewBitmaps() {
        return previewBitmaps != null && previewBitmaps.size() > 0;
    }

    /**
     * Turns the config's fractional image geometry into pixels on a canvas of the given size. It
     * returns null for a null config, a zero image width, a recycled bitmap or a non-positive
     * scaled height, and also when bmapBg is null. Example: canvas 675 × 900, centerX 0.5, centerY
     * 0.4, imgWidth 0.8 and a 600 × 400 bitmap give centre (337.5, 360), width 540, scale 0.9 and
     * loc (37, 160, 637, 560).
     */
    public final WrapBitmap buildStickerBitmap(VideoPosterConfig param,Bitmap bmapBg,String index,int stickerWidth,int stickerHeight) {

        // The canvas size is stored even when the method returns null below.
        canvasWidth = stickerWidth;
        canvasHeight = stickerHeight;
        if (param == null) {
            return null;
        }

        float stickerCenterX = param.images.centerX * canvasWidth;
        float stickerCenterY = param.images.centerY * canvasHeight;
        float imgWidth = param.images.imgWidth * canvasWidth;
        if (imgWidth == 0) {
            return null;
        }

        WrapBitmap bg = null;
        if (bmapBg != null) {
            if (bmapBg.isRecycled()) {
                return null;
            }
            // In the example, widthScale is 600 / 540 and heightRes is 360; only the sign of
            // heightRes is used.
            float widthScale = bmapBg.getWidth() / imgWidth;// 原图和调整的宽度比例，用于将用户图片调整为竖图相对而言的比例
            float heightRes = bmapBg.getHeight() / widthScale;
            if (heightRes <= 0) {
                return null;
            }
            float scaleFactor = imgWidth / bmapBg.getWidth();//将bmapBg适配竖图后的放大倍数
            // The rectangle uses the bitmap's own pixel size around the centre, with integer
            // halves; the fit to imgWidth is carried separately by setScale.
            int left = (int) (stickerCenterX - bmapBg.getWidth() / 2);
            int right = (int) (stickerCenterX + bmapBg.getWidth() / 2);
            int top = (int) (stickerCenterY - bmapBg.getHeight() / 2);
            int bottom = (int) (stickerCenterY + bmapBg.getHeight() / 2);
            bg = new WrapBitmap(bmapBg);
            bg.setStickerIndex(index);
            bg.setName("background_bitmap");
            bg.setLoc(new Rect(left, top, right, bottom));
            bg.setScale(scaleFactor);
        }
        return bg;
    }

    /**
     * Returns null when image.png is absent. BitmapFactory.decodeFile also returns null for data
     * it cannot decode.
     */
    public static Bitmap loadStickerImage(String index) {
        String sImagePath = getResourceDir() + index + File.separator + "image.png";
        File imageFile = new File(sImagePath);
        Bitmap image = null;
        if (imageFile.exists()) {
            image = BitmapFactory.decodeFile(sImagePath);
        }
        return image;
    }

    public final void recycleStickerBitmaps() {
        if (stickerBitmaps != null && stickerBitmaps.size() > 0) {
            Iterator<WrapBitmap> iterator = stickerBitmaps.iterator();
            while (iterator.hasNext()) {
                WrapBitmap bitmap = iterator.next();
                // Each entry is removed before it is recycled, which leaves the list empty but
                // still usable.
                iterator.remove();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    public final void recyclePreviewBitmaps() {
        // The list stays non-null and empty afterwards; only refreshStickers sets it to null.
        if (previewBitmaps != null && previewBitmaps.size() > 0) {
            Iterator<WrapBitmap> iterator = previewBitmaps.iterator();
            while (iterator.hasNext()) {
                WrapBitmap bitmap = iterator.next();
                iterator.remove();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Returns null when the selected list is null or empty; ratio is passed straight to the
     * renderer.
     */
    public final Bitmap renderChartlets(float ratio) {
        Bitmap bitmap = null;
        List<WrapBitmap> temp = useOwnBitmaps ? stickerBitmaps : previewBitmaps;
        if (temp != null && temp.size() > 0) {
            bitmap = TextChartletPreView.ChartletDrawUtil.renderBitmap(ratio, temp);
        }
        return bitmap;
    }
}
