/*
 * Adapter for a RecyclerView of sticker thumbnails that marks one row as selected. setData copies
 * a caller's list into its own list and rebinds every row. onBindViewHolder decodes each sticker's
 * image and shows the wait progress bar only on the row whose position equals selected_position.
 * Clicks and setSelectedPos both move that selection and ask RecyclerView to rebind the old and
 * new rows. A click then reports the new position to the registered listener.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cmcm.shorts.R;
import com.cmcm.util.BitmapUtil;

import java.util.ArrayList;

class StickerRecyclerViewAdapter extends RecyclerView.Adapter<StickerRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    private Context				m_context = null;
    private ArrayList<StickerInfo> m_stickerArray = null;
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * -1 means no row is selected, so no progress bar shows until a click or setSelectedPos.
     */
    private int selected_position = -1;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        ProgressBar m_waitProgressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.sticker_recycler_view_image_view);
            m_waitProgressBar = (ProgressBar)itemView.findViewById(R.id.waitProgressBar);
        }
    }

    public StickerRecyclerViewAdapter(Context context) {
        m_context = context;
        m_stickerArray = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nv_sticker_recycler_view_item, parent, false);
        // One adapter instance listens to every row; onClick finds the row from the tag set during
        // binding.
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < m_stickerArray.size()) {
            BitmapUtil.getInstance();
            // The image is decoded again on every bind; if decoding yields null, the row falls
            // back to the default sticker drawable.
            Bitmap bmp = BitmapUtil.decodeScaledBitmap(m_stickerArray.get(position).getImagePath());
            if(bmp != null)
                holder.mImageView.setBackground(new BitmapDrawable(null, bmp));
            else holder.mImageView.setBackground(ContextCompat.getDrawable(m_context, R.drawable.nv_animatedsticker_default));
            // 选中项显示等待进度条
            if(selected_position == position) {
                holder.m_waitProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.m_waitProgressBar.setVisibility(View.INVISIBLE);
            }

            // Stores the adapter position that onClick reads back as an Integer; every row in
            // range gets this tag.
            holder.itemView.setTag(position);
        }
    }

    public void setData(ArrayList<StickerInfo> stickerObjectArrayList) {
        m_stickerArray.clear();
        // addAll copies the references into this adapter's own list, so later changes to the
        // caller's list have no effect until setData is called again.
        m_stickerArray.addAll(stickerObjectArrayList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return m_stickerArray.size();
    }

    @Override
    public void onClick(View v) {
        // 更新选中的已选中图标的位置
        notifyItemChanged(selected_position);
        // Example: with row 2 selected, clicking row 5 rebinds row 2 with its progress bar hidden,
        // sets selected_position to 5, and rebinds row 5 with its progress bar shown.
        selected_position = (Integer)v.getTag();
        notifyItemChanged(selected_position);

        // The listener runs after the selection has moved, so it sees the new state.
        if (mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(v, selected_position);
    }

    public void setSelectedPos(int position) {
        int tmp = selected_position;	// 已选中图片的position
        selected_position = position;	// 被选中图片的position
        // The previous row is refreshed so its progress bar is cleared; unlike onClick, no
        // listener is notified.
        notifyItemChanged(tmp);
        notifyItemChanged(selected_position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
