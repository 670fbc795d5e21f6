/*
 * Maps a captured image file path to the bitmap shown in the share dialog. It decodes a cropped
 * bitmap, adds a watermark, saves it and records the saved path in sharePath, then rounds the
 * corners and keeps the result in capturedBitmap.
 */
package com.torrovex.cmvideo.chat.view;

import android.graphics.Bitmap;

import com.cmcm.shorts.utils.DimenUtils;
import com.torrovex.cmvideo.chat.util.CaptureShare;

import rx.functions.Func1;

public final class CaptureShareDialog$3
    implements Func1
{

    final CaptureShareDialog dialog;
    final float size;

    public CaptureShareDialog$3(CaptureShareDialog dialog, float size)
    {
        this.dialog = dialog;
        this.size = size;
    }

    @Override
    public final Object call(Object path)
    {
        Bitmap bitmap = CaptureShare.decodeCroppedBitmap((String)path);
        CaptureShare.addWatermark(bitmap);
        dialog.sharePath = CaptureShare.saveBitmap(bitmap);
        // The corner radius is a quarter of size in dp, so a size of 40 gives dpToPx(10). Saving
        // happens before rounding is called.
        dialog.capturedBitmap = CaptureShare.toRoundedCorners(bitmap, DimenUtils.dpToPx(size / 4F));
        return dialog.capturedBitmap;
    }
}
