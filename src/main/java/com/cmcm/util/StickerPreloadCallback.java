/*
 * Handles the result of the publish-sticker list request. On error code 1 with a
 * PublishStickerBean that has a non-empty list, it downloads the first listed sticker with action
 * 0. When that sticker is ready, it records the bean in the given StickerDownloadManager and fires
 * its preloadCallback. Every other outcome leaves stickerReady false: another error code, an empty
 * list, a failed download or unzip, or an unavailable folder.
 */
package com.cmcm.util;

import com.cmcm.bean.gson.PublishStickerBean;
import com.cmcm.bean.gson.StickerDownloadBean;
import com.cmcm.user.account.AsyncActionCallback;

public final class StickerPreloadCallback implements AsyncActionCallback {
    final StickerDownloadManager manager;

    public StickerPreloadCallback(StickerDownloadManager stickerDownloadManager) {
        this.manager = stickerDownloadManager;
    }

    @Override
    public final void onResult(int errorCode, Object result) {
        if (errorCode == 1 && result != null && (result instanceof PublishStickerBean)) {
            final PublishStickerBean bean = (PublishStickerBean) result;
            // Only the first entry of the list is preloaded.
            if (bean.data.list != null && !bean.data.list.isEmpty()) {
                StickerDownloadManager.downloadSticker(bean.data.list.get(0), 0, new StickerDownloadManager.Callback() {
                    @Override
                    public void onReady(StickerDownloadBean downBean, boolean cached) {
                        StickerPreloadCallback.this.manager.downloadBean = downBean;
                        // Action 0 was passed, so cached arrives true here and selectedIndex is
                        // set on each ready preload.
                        StickerPreloadCallback.this.manager.isCached = Boolean.valueOf(cached);
                        if (cached) {
                            StickerPreloadCallback.this.manager.selectedIndex = bean.data.list.get(0).index;
                        }
                        StickerPreloadCallback.this.manager.stickerReady = true;
                        if (StickerPreloadCallback.this.manager.preloadCallback != null) {
                            StickerPreloadCallback.this.manager.preloadCallback.onPreloaded();
                        }
                    }

                    @Override
                    public void onFinished() {
                        StickerPreloadCallback.this.manager.stickerReady = false;
                    }

                    @Override
                    public void onFailed() {
                        StickerPreloadCallback.this.manager.stickerReady = false;
                    }
                });
                // Returning skips the reset below; from here on, the download callbacks decide
                // stickerReady.
                return;
            }
        }
        this.manager.stickerReady = false;
    }
}
