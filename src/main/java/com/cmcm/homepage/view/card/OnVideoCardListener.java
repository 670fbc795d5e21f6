/*
 * Callbacks for a video card: reporting a selected video with its cover and position, and passing
 * on received image URL data.
 */
package com.cmcm.homepage.view.card;

import android.graphics.Bitmap;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.view.ListAnimImageView;

public interface OnVideoCardListener {
    public void onVideoSelected(VideoDataInfo data, Bitmap coverMap, int position);

    public void onUrlDataReceived(ListAnimImageView.UrlData data);
}
