/*
 * Adapter for a RecyclerView of timeline effect items that highlights one selected row. Binding
 * shows the choose image on the selected row and clears its image. Other rows hide the choose
 * image and tint their mask translucent. A click reports the tapped position to the listener, then
 * moves the selection and rebinds the old and new rows; setSelectedPos only changes the field.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class TimeLineRecyclerViewAdapter extends RecyclerView.Adapter<TimeLineRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Starts at 0, so the first row counts as selected before any click.
     */
    private int m_selected_position = 0;
    private Context m_context;
    public TimeLineRecyclerViewAdapter() {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    private OnItemClickListener m_on_item_click_listener = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured here because onBindViewHolder needs it for the mask color, and
        // RecyclerView creates a holder before binding it.
        m_context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nv_time_line_fx_list_item, parent, false);
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.itemView.setTag(position);

        if(m_selected_position == position)
        {
            holder.mChooseImage.setVisibility(View.VISIBLE);
            holder.mMaskView.getBackground();
            holder.mImageView.setImageDrawable(null);
            // Returning early leaves the mask background as it was; only unselected rows get the
            // translucent tint below.
            return;
        }

        holder.mChooseImage.setVisibility(View.INVISIBLE);
        // The cast requires the mask view's background in nv_time_line_fx_list_item to be a
        // GradientDrawable; any other drawable type throws ClassCastException.
        GradientDrawable gradientDrawable = (GradientDrawable) holder.mMaskView.getBackground();
        gradientDrawable.setColor(ContextCompat.getColor(m_context, R.color.nv_colorTranslucent));

    }

    @Override
    public void onClick(View v) {

        // The listener runs before m_selected_position is updated, so during the callback the
        // adapter still holds the previous selection.
        if(m_on_item_click_listener != null)
            m_on_item_click_listener.onItemClick(v, (Integer)v.getTag());

        notifyItemChanged(m_selected_position);
        m_selected_position = (Integer)v.getTag();
        notifyItemChanged(m_selected_position);
    }

    public void setSelectedPos(int position) {
        // Nothing is notified here, so rows show the new selection only after they are next
        // rebound.
        m_selected_position = position;
    }

    public void setOnItemClickListener(OnItemClickListener on_item_click_listener)
    {
        m_on_item_click_listener = on_item_click_listener;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        TextView mTextView;
        ImageView mChooseImage;
        View	 mMaskView;

        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mTextView = (TextView) itemView.findViewById(R.id.text_view);
            mChooseImage = (ImageView) itemView.findViewById(R.id.chooseImageView);
            mMaskView = itemView.findViewById(R.id.maskView);
        }
    }

}
