/*
 * Shows one thumbnail per image path in a RecyclerView list and marks the selected row. Taps and
 * long presses are passed to an ItemClickListener by adapter position; that row then becomes the
 * selected one, and all rows are redrawn.
 */
package com.cmcm.shortvideo.compile;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cm.common.util.StringUtil;
import com.cmcm.shorts.R;
import com.cmcm.view.LowMemImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompileSectionListAdapter extends RecyclerView.Adapter implements  View.OnClickListener {

    /**
     * 点击事件
     */
    public interface ItemClickListener {
        public void onItemClick(int position);
        public void onItemLongClick(int position);
    }

    ItemClickListener itemClickListener;

    /**
     * Image paths, one row each; the item count is their number.
     */
    List<String> paths = new ArrayList<>();

    private Context context;

    /**
     * Row that shows the select marker; it changes through setSelectedPosition or through clicks.
     */
    int selectedPosition=0;

    public CompileSectionListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Redraws every row so that both the old and the new selection update.
     */
    public final void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.paths.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.adapter_short_compile_item, parent, false),itemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // A row with an in-range, non-empty path shows the marker if selected, and shows the image
        // when the file exists.
        if (position<paths.size()&&!StringUtil.isEmpty(paths.get(position))) {
            if (selectedPosition==position){
                itemViewHolder.selectImage.setVisibility(View.VISIBLE);
            }else {
                itemViewHolder.selectImage.setVisibility(View.GONE);
            }
            String path = paths.get(position);
            File imageFile = new File(path);
            if (imageFile.exists()) {
                itemViewHolder.image.setVisibility(View.VISIBLE);
                Uri uri = Uri.fromFile(imageFile);
                itemViewHolder.image.loadImageWithCallback(uri.toString(), R.drawable.default_bmp, null);
                itemViewHolder.backImage.setVisibility(View.GONE);
            } else {
                // When the file is missing, the placeholder backImage is shown instead.
                itemViewHolder.backImage.setVisibility(View.VISIBLE);
                itemViewHolder.image.setVisibility(View.GONE);
                return;
            }
        } else {
            // Rows without a usable path show only the placeholder, never the select marker.
            itemViewHolder.backImage.setVisibility(View.VISIBLE);
            itemViewHolder.image.setVisibility(View.GONE);
            itemViewHolder.selectImage.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {

    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {
        LowMemImageView backImage;
        LowMemImageView selectImage;
        LowMemImageView image;
        public ItemViewHolder(View itemView, final ItemClickListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clicks with no adapter position (negative) are ignored; the listener is
                    // called before the row is selected.
                    if (getAdapterPosition()>paths.size())return;
                    if (getAdapterPosition()>=0) {
                        clickListener.onItemClick(getAdapterPosition());
                        selectedPosition=getAdapterPosition();
                        notifyDataSetChanged();
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (getAdapterPosition()>=0&&getAdapterPosition()<=paths.size()) {
                        clickListener.onItemLongClick(getAdapterPosition());
                        selectedPosition=getAdapterPosition();
                        notifyDataSetChanged();
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
            backImage = (LowMemImageView) itemView.findViewById(R.id.video_image_back);
            selectImage= (LowMemImageView) itemView.findViewById(R.id.video_image_select);
            image= (LowMemImageView) itemView.findViewById(R.id.video_image);
        }
    }
}
