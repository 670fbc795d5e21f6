/*
 * Wraps sticker beans for the picker views. fromBeans builds the list shown in the grid, and
 * loadBitmap reads an item's cover from the StickerManager disk cache.
 */
package com.cmcm.sticker.view;

import android.graphics.Bitmap;

import com.cm.common.util.MD5Util;
import com.cm.show.pages.photo.camera.face.StickerBean;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.shorts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker item bean
 */
public class StickersItem {
    public String stickerId;
    private String name;

    private String imageUrl;
    /**
     * Non-zero only for the leading clear item here; the item views draw this resource instead of
     * calling loadBitmap when it is set.
     */
    int iconRes;
    public StickerBean bean;

    public StickersItem() {
        imageUrl = null;
        bean = null;
    }

    /**
     * The result always starts with a clear entry whose stickerId is "0", then one item per bean
     * in order, so N beans give N + 1 items; beans must be non-null.
     */
    public static List<StickersItem> fromBeans(List<StickerBean> beans) {
        List<StickersItem> result = new ArrayList<>();

        StickersItem clearView = new StickersItem();
        clearView.name = "";
        clearView.stickerId = "0";
        clearView.iconRes = R.mipmap.ic_sticker_none;
        result.add(clearView);

        if (result.isEmpty()) {
            return null;
        } else {
            for (StickerBean stickerCover : beans) {
                StickersItem stickersItem = new StickersItem();
                stickersItem.stickerId = stickerCover.id;
                stickersItem.name = stickerCover.name;
                stickersItem.imageUrl = stickerCover.img;
                stickersItem.bean = stickerCover;

                result.add(stickersItem);
            }
        }
        return result;
    }

    public final Bitmap loadBitmap(){
        StickerManager stickerManager = StickerManager.getInstance();
        // The cache file name is the MD5 of the image URL appended to the cover directory, so the
        // cover must already be cached under that name.
        String filePath = stickerManager.getCoverDir() + MD5Util.getMd5(imageUrl);
        Bitmap b = stickerManager.decodeCachedBitmap(filePath);
        return b;
    }
}
