/*
 * Loads pages of watermark stickers into a WaterMarkAdapter and handles the adapter's selection
 * callbacks. The constructor attaches adapterCallBack and requests the first page. loadCallback
 * appends each page after placing entry paths under StickerDownloadManager's directories, and
 * requestStickers advances the page only while the last reply reported more. Selecting a sticker
 * on a vertical video updates its status, confirms through the fragment callback and downloads it,
 * passing image and config to onPosterReady if it is still the current cover.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bean.gson.PublishStickerBean;
import com.cmcm.bean.gson.StickerDownloadBean;
import com.cmcm.bean.gson.StickerEntity;
import com.cmcm.cmlive.activity.adapter.WaterMarkAdapter;
import com.cmcm.cmlive.activity.fragment.PublishChooseVideoFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.ToastManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.NetworkUtil;
import com.cmcm.util.StickerDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class WaterMarkController {
    /**
     * requesting blocks overlapping requests; firstPage and page together decide which page the
     * next request asks for.
     */
    private boolean requesting;
    private int page = 1;
    private boolean firstPage = true;
    private Context context;
    private boolean hasMore;
    WaterMarkAdapter adapter;
    String coverId;
    public boolean verticalVideo;
    private PublishChooseVideoFragment.NoNetWorkCallBack noNetWorkCallBack;
    public PublishChooseVideoFragment.PublishChooseWaterMarkCallBack callback;

    public interface WaterMarkAdapterCallBack {
        void onStickerSelected(int position);

        void onStickerCleared();
    }

    private WaterMarkAdapterCallBack adapterCallBack = new WaterMarkAdapterCallBack() {
        @Override
        public final void onStickerSelected(final int position) {
            // Only vertical videos take a sticker; otherwise a toast is shown and nothing else
            // changes.
            if (verticalVideo) {
                adapter.setStatus(position, 15);
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                callback.onConfirm();

                final StickerEntity entity = adapter.stickers.get(position);
                if (entity != null) {
                    // Records the latest selection; onReady compares against it, so a sticker that
                    // finishes after another was picked never reaches onPosterReady.
                    coverId = entity.index;
                    String downloadUrl = entity.url;

                    // A sticker without a URL stops here, keeping the status already set above.
                    if (downloadUrl == null || downloadUrl.isEmpty()) {
                        ToastManager.prepare();
                        return;
                    }

                    StickerDownloadManager.downloadSticker(entity, position, new StickerDownloadManager.Callback() {
                        @Override
                        public void onFinished() {
                            adapter.setStatus(position, 8);
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onReady(StickerDownloadBean downloadBean, boolean forced) {
                            adapter.setStatus(position, 2);
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            if (callback != null && coverId.equals(downloadBean.index)) {
                                StickerDownloadManager.getInstance();
                                callback.onPosterReady(downloadBean.index, StickerDownloadManager.loadStickerImage(downloadBean.index), StickerDownloadManager.loadPosterConfig(downloadBean.index));
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                } else {
                    ToastManager.prepare();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.sticker_vertical_video), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStickerCleared() {
            callback.onMainTitleSelected();
        }
    };

    /**
     * Error code 1 is the success path. Any other code reports no network and rolls back paging: a
     * later page decrements page, and a failed first page restores firstPage so that page 1 is
     * asked for again.
     */
    private AsyncActionCallback loadCallback = new AsyncActionCallback() {
        @Override
        public void onResult(int errCode, Object result) {
            if (errCode == 1) {
                noNetWorkCallBack.onNetworkRestored();
                PublishStickerBean stickerBean = (PublishStickerBean) result;
                if (stickerBean != null && stickerBean.data != null) {
                    // Any nonzero hasnext allows requestStickers to fetch another page.
                    hasMore = stickerBean.data.hasnext != 0;

                    ArrayList<StickerEntity> stickerEntities = stickerBean.data.list;
                    if (stickerEntities != null && !stickerEntities.isEmpty()) {
                        for (Iterator<StickerEntity> it = stickerEntities.iterator(); it.hasNext(); ) {
                            StickerEntity entity = it.next();
                            Object zipDir = StickerDownloadManager.getZipDir();
                            Object unzipDir = StickerDownloadManager.getResourceDir();
                            entity.zipPath = zipDir + entity.index + File.separator;
                            entity.unZipPath = unzipDir + entity.index + File.separator;
                            // Entries whose index would take either path outside its root are
                            // removed before the page is appended.
                            if (!isInsideDir(zipDir, entity.zipPath) || !isInsideDir(unzipDir, entity.unZipPath)) {
                                it.remove();
                                continue;
                            }
                            // Stickers already unzipped on disk start with status 2, the same
                            // value onReady sets.
                            if (WaterMarkAdapter.isUnzipped(entity)) {
                                entity.status = 2;
                            }
                        }
                        adapter.stickers.addAll(stickerEntities);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else {
                noNetWorkCallBack.onNoNetwork();
                if (page > 1) {
                    page--;
                } else {
                    firstPage = true;
                }
            }

            // Cleared on both paths so requestStickers can send the next request.
            requesting = false;
        }
    };


    /**
     * requestStickers runs here, so noNetWorkCallBack is used at once if the device is offline.
     */
    public WaterMarkController(Context context, WaterMarkAdapter adapter, PublishChooseVideoFragment.NoNetWorkCallBack noNetWorkCallBack) {
        this.context = context;
        this.adapter = adapter;
        this.noNetWorkCallBack = noNetWorkCallBack;
        adapter.callBack = adapterCallBack;
        requestStickers();
    }

    /**
     * Same canonical-prefix check as the poster code, with the directory converted through
     * toString and null treated as the empty path. E.g. root /s/zip/ with index ../x gives
     * /s/zip/../x/, which becomes /s/x and fails.
     */
    private static boolean isInsideDir(Object dir, String path) {
        try {
            File base = new File(dir == null ? "" : dir.toString()).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void trackCoverAction(int action) {
        // coverId is null until a sticker has been selected, so earlier reports carry no cover id.
        new BaseTracerImpl("shorts_cover_action").putString("coverid", coverId).putInt("issdk", 2).putInt("action", action).report();
    }

    /**
     * Checks connectivity first, then the pending flag. The first call sends page 1, and later
     * calls advance page only while hasMore holds; e.g. after a reply with hasnext 0, further
     * calls send nothing.
     */
    public final synchronized void requestStickers() {
        if (!NetworkUtil.isNetworkConnected(context)) {
            noNetWorkCallBack.onNoNetwork();
            return;
        }
        if (requesting) {
            return;
        }

        requesting = true;

        if (firstPage) {
            firstPage = false;
            WaterMarkMessage message = new WaterMarkMessage(page, 10, loadCallback);
            HttpManager.getInstance().add(message);
        } else {
            if (hasMore) {
                page++;
                WaterMarkMessage message = new WaterMarkMessage(page, 10, loadCallback);
                HttpManager.getInstance().add(message);
            } else {
                // No request goes out, so the flag is released at once.
                requesting = false;
            }
        }
    }
}
