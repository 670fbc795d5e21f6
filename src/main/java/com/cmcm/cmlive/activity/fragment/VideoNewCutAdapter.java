/*
 * Lays out one thumbnail per frame path, with each cell one tenth of the screen width and standing
 * for 3000 ms of video. The last cell is narrowed or widened so that the total width of the strip
 * matches the video duration. onCreateViewHolder inflates the item layout, and ViewHolder caches
 * its image view. onBindViewHolder sizes that image and then loads the path as a file URI.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;

public class VideoNewCutAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, so getItemCount and each bind read the caller's current list contents.
     */
    private ArrayList<String> paths;
    private long duration;
    private int itemWidth;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (position == this.paths.size() - 1) {
            // the last item only covers the remainder of the duration (3000 ms per item)
            float f = (duration - (this.paths.size() - 1) * 3000) * 1.0F * itemWidth / 3000;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.image.getLayoutParams();
            // The 1.0F turns the math to float before the divide. Example: duration 10500 ms, 4
            // paths and itemWidth 108 px give (10500 - 9000) * 108 / 3000 = 54 px, and ceil rounds
            // any fraction up.
            rl.width = (int) Math.ceil(f);
            viewHolder.image.setLayoutParams(rl);
        } else {
            // The width is reset here because holders are recycled, and one last used for the
            // final cell would otherwise keep its adjusted width.
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.image.getLayoutParams();
            rl.width = itemWidth;
            viewHolder.image.setLayoutParams(rl);
        }
        String path = this.paths.get(position);
        String progress = path;
        // Paths that already carry the prefix are left alone, so the prefix is never doubled.
        if (!path.startsWith("file:/")) {
            progress = "file:/" + path;
        }
        viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewHolder.image.loadImageWithCallback(progress, R.drawable.default_bmp, null);
    }


    public VideoNewCutAdapter(ArrayList<String> path, long duration) {
        this.paths = path;
        this.duration = duration;
        // The width is fixed once at construction, so a later change in screen width does not
        // resize the cells.
        itemWidth = DimenUtils.getScreenWidth() / 10;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.item_video_new_cut, parent, false);
        return new VideoNewCutAdapter.ViewHolder(v);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public LowMemImageView image;

        public ViewHolder(View view) {
            super(view);
            image = (LowMemImageView) view.findViewById(R.id.item_video_new_img);
        }
    }
}
