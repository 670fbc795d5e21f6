/*
 * Click handler for a share preview that builds a DirectShareData from the typed text, the video's
 * shareUrl and the image view's bitmap, then passes it to ShareMgr.shareToTwitter. When Twitter is
 * not installed nothing is built or sent, but ShareMgr.dismissPreviewDialog still runs on every
 * click.
 */
package com.cmcm.shorts.utils;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cm.imageloader.AsyncImageView;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.BaseShareModule;

final class ShareClickListener implements View.OnClickListener {
    final boolean directShare = false;
    final EditText input;
    final VideoDataInfo info;
    final AsyncImageView imageView;
    final ShareMgr shareMgr;

    ShareClickListener(final ShareMgr shareMgr, final EditText input, final VideoDataInfo info, final AsyncImageView imageView) {
        this.shareMgr = shareMgr;
        this.input = input;
        this.info = info;
        this.imageView = imageView;
    }

    @Override
    public final void onClick(View v) {
        BaseShareModule.DirectShareData data;
        if (this.directShare) {
            if (ShareMgr.isTwitterInstalled()) {
                String shareInput = this.input.getText().toString();
                data = new BaseShareModule.DirectShareData();
                data.description = shareInput;
                data.title = this.info.shareUrl;
                data.url = this.info.captureUrl;
                if (TextUtils.isEmpty(data.url)) {
                    data.url = "http://cdn.example/share/images/share.jpg";
                }
                if (this.imageView.getDrawable() instanceof BitmapDrawable) {
                    data.thumbnail = ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();
                }
                this.shareMgr.verifyActivityAlive();
            }
        } else if (ShareMgr.isTwitterInstalled()) {
            String shareInput = this.input.getText().toString();
            data = new BaseShareModule.DirectShareData();
            data.description = shareInput;
            // title carries the video's shareUrl, not a heading text.
            data.title = this.info.shareUrl;
            // The thumbnail is copied only when the drawable is a BitmapDrawable; a null drawable
            // fails this test too, so thumbnail stays unset.
            if (!(this.imageView.getDrawable() == null || !(this.imageView.getDrawable() instanceof BitmapDrawable))) {
                data.thumbnail = ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();
            }
            // Reports success with id 257, the Twitter entry in ShareResUtil's map, before
            // shareToTwitter runs, so the callback does not wait on the share's outcome; with no
            // callback set, this step is skipped.
            if (this.shareMgr.shareResultCallback != null) {
                this.shareMgr.shareResultCallback.onShareResult(true, 257);
            }
            this.shareMgr.shareToTwitter(data);
        }
        this.shareMgr.dismissPreviewDialog();
    }
}
