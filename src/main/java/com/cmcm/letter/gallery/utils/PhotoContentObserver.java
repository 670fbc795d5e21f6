package com.cmcm.letter.gallery.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.cmcm.letter.gallery.bean.ImageFolderBean;

import java.util.ArrayList;

/**
 * Watches the picture store; on a change the newest picture is sent to the handler as message 104.
 */
public class PhotoContentObserver extends ContentObserver {

    private final Context context;
    private final Handler handler;

    public PhotoContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        ArrayList<ImageFolderBean> images = ImageUtils.queryImages(context, null, 1);
        if (!images.isEmpty()) {
            handler.obtainMessage(104, images.get(0)).sendToTarget();
        }
    }
}
