/*
 * Starts one particle archive download: it deletes any file at the bean's zip path, then fetches
 * bean.url into that path on whichever thread runs it, reporting through the observer.
 */
package com.cmcm.shortvideo;

import com.cm.show.pages.photo.camera.sticker.http.Download;
import com.cm.show.pages.photo.camera.sticker.http.HttpDownload;
import com.cmcm.shortvideo.model.ParticleEffectBean;

import java.io.File;

public final class ParticleDownloadRunnable implements Runnable{
    final ParticleStickerProcessor processor;
    final  ParticleEffectBean bean;
    final  HttpDownload download;
    final  Download.DownloadObserver observer;

    public ParticleDownloadRunnable(ParticleStickerProcessor processor, ParticleEffectBean bean, HttpDownload download, Download.DownloadObserver observer){
        this.processor = processor;
        this.bean = bean;
        this.download = download;
        this.observer = observer;
    }
    @Override
    public void run() {
        File dir = new File(bean.zipPath);
        // Removing the old archive first matters because isBeanReady only checks that the zip
        // exists, so a stale file would look finished.
        if (dir.exists()) dir.delete();
        download.download(bean.url, bean.zipPath, observer);
    }
}
