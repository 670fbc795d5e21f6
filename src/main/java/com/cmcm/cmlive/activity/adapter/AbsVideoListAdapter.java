/*
 * Base for list adapters that report a clicked video and its bitmap to a listener set through
 * setListener, leaving the click handling itself to subclasses.
 */
package com.cmcm.cmlive.activity.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;

import com.cmcm.cmlive.activity.VideoDataInfo;

public abstract class AbsVideoListAdapter extends BaseAdapter implements View.OnClickListener {
    protected VideoAdapterListener listener;

    public final void setListener(VideoAdapterListener listener2) {
        listener = listener2;
    }

    public interface VideoAdapterListener {
        void onVideoClick(VideoDataInfo videoDataInfo, Bitmap bitmap);
    }
}
