/*
 * Handles one particle effect archive download for ParticleStickerProcessor. After a successful
 * download it unzips the archive. On each terminal path it removes the bean's index from the
 * processor's pending list under processor.lock. The download-error, unzip-success and
 * unzip-failure paths also record an outcome in bean.state and notify the update listener while
 * holding the effects monitor. A failed unzip additionally deletes the extracted folder and drops
 * the bean from the effects list.
 */
package com.cmcm.shortvideo;

import com.cm.common.io.FileUtils;
import com.cm.show.pages.photo.camera.face.UnzipFileUtil;
import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.shortvideo.model.ParticleEffectBean;

import java.io.File;

public final class ParticleDownloadObserver implements Download.DownloadObserver{
    final ParticleStickerProcessor processor;
    final HttpDownload download;
    final ParticleEffectBean bean;
    final ParticleStickerProcessor.Marker2 marker;
    /**
     * Passed to the listener as the position of the change; pending removal uses bean.index
     * instead.
     */
    final int index;

    public ParticleDownloadObserver(ParticleStickerProcessor processor,
                                    HttpDownload download,
                                    ParticleEffectBean bean,
                                    int index){
        this.processor = processor;
        this.download = download;
        this.bean = bean;
        this.marker = null;
        this.index = index;
    }

    @Override
    public void onStateChanged(int state, int errorCode, int downloadedSize, Object error) {
        int percent = 0;
        int size = download.contentLength;
        // 3: 下载结束
        if (state == 3) {
            // 1000: 下载成功
            if (errorCode == 1000) {
                UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack unzipCallBack = new UnzipFileUtil.UnzipLibraryRunnable.UnzipCallBack() {
                    @Override
                    public boolean shouldDeleteZip() {
                        synchronized (processor.lock) {
                            // The Object cast selects List.remove(Object), which removes the value
                            // bean.index; without the cast, remove(int) would drop whatever
                            // element sits at that position.
                            processor.pendingIndexes.remove((Object) bean.index);
                        }
                        // onSuccess and onFailure repeat this removal; if the value is already
                        // gone, remove just returns false.
                        return true;
                    }

                    @Override
                    public void onSuccess() {
                        bean.state = "unzip_success";

                        synchronized (processor.lock) {
                            processor.pendingIndexes.remove((Object) bean.index);
                        }

                        if (null != processor.updateListener) {
                            // The listener runs while the effects monitor is held, so other code
                            // that synchronizes on the list cannot change it during the call.
                            synchronized (processor.effects) {
                                processor.updateListener.onEffectsUpdated(processor.effects, index);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        bean.state = "unzip_error";
                        // Deleting the unzip folder and removing the bean means a failed effect
                        // leaves no extracted files and no longer appears in the list.
                        FileUtils.deleteFile(new File(bean.unZipPath));

                        synchronized (processor.effects) {
                            processor.effects.remove(bean);
                        }

                        synchronized (processor.lock) {
                            processor.pendingIndexes.remove((Object) bean.index);
                        }

                        if (null != processor.updateListener) {
                            synchronized (processor.effects) {
                                processor.updateListener.onEffectsUpdated(processor.effects, index);
                            }
                        }
                    }
                };
                UnzipFileUtil.unzip(bean.zipPath, bean.unZipPath, unzipCallBack, 0);
            } else {
                // Unlike a failed unzip, a failed download keeps the bean in effects; only its
                // state changes.
                synchronized (processor.lock) {
                    processor.pendingIndexes.remove((Object) bean.index);
                }

                bean.state = "download_error";
                if (null != processor.updateListener) {
                    synchronized (processor.effects) {
                        processor.updateListener.onEffectsUpdated(processor.effects, index);
                    }
                }
            }
        // 2: 下载中
        } else if (state == 2) {
            // While data arrives only the state is set; the listener is not called for progress.
            bean.state = "downloading";
            if (size != 0) {
                percent = (int) (((float) downloadedSize / (float) size) * 95);
                percent = Math.max(percent, 0);
                percent = Math.min(percent, 95);
            }
        }
    }
}
