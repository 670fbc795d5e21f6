/*
 * Base for RecyclerView adapters that pass a clicked video, its thumbnail bitmap and its rank to
 * the public listener field.
 */
package com.cmcm.cmlive.activity.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.cmcm.cmlive.activity.VideoDataInfo;

public abstract class AbsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public VideoAdapterListener listener;

    public interface VideoAdapterListener {
        void onVideoClick(VideoDataInfo di, Bitmap bmp, int rank);
    }

}
