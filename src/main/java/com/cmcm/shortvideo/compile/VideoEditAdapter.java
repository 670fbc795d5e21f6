/*
 * Shows one fixed-width, full-height image per path in pictures, loading each from the local file
 * through the shared ImageLoader; callers fill pictures and notify the adapter themselves.
 */
package com.cmcm.shortvideo.compile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of the section being cut, side by side under the range bar, each itemWidth wide.
 */
public class VideoEditAdapter extends RecyclerView.Adapter<VideoEditAdapter.FrameHolder> {

    private final Context context;
    private final int itemWidth;
    /** Paths of the frame images. */
    public List<String> pictures = new ArrayList<>();

    public VideoEditAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Items share one width, so the strip's length is itemWidth times the number of frames.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new FrameHolder(imageView);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        ImageLoader.getInstance().displayImage("file://" + pictures.get(position), holder.image);
    }

    @Override
    public int getItemCount() {
        // pictures is public and may be set to null, which shows an empty strip.
        return pictures == null ? 0 : pictures.size();
    }

    static class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        FrameHolder(ImageView itemView) {
            super(itemView);
            image = itemView;
        }
    }
}
