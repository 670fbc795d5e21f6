/*
 * Shows a row of clip thumbnails from a list of file paths, tracks which one is selected and draws
 * a border on that row. A click updates the selection and reports the position. A long press hands
 * the holder and position to a second listener. The add and remove methods change the path list
 * and refresh the whole view.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cmcm.shorts.R;

import java.util.ArrayList;

class ClipRecyclerViewAdapter extends RecyclerView.Adapter<ClipRecyclerViewAdapter.ViewHolder> {
    private Context m_context;
    /**
     * -1 means no row is selected.
     */
    private int m_selectedPos = -1;
    private ArrayList<String> m_clipPathArray;
    private OnItemSelectedListener m_onItemSelectedListener;
    private OnItemLongPressListener m_onItemLongPressListener;

    public interface OnItemSelectedListener
    {
        void onItemClick(int position);
    }

    public interface OnItemLongPressListener {
        void onItemLongPress(ViewHolder holder,int position);
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout m_borderLayout;

        public ViewHolder(View view) {
            super(view);
            m_borderLayout = (RelativeLayout) view.findViewById(R.id.borderLayout);
        }
    }

    /**
     * Copies the caller's paths, so later changes to that list do not reach the adapter.
     */
    public ClipRecyclerViewAdapter(Context context, ArrayList<String> clipPathArray) {
        m_context = context;
        m_clipPathArray = new ArrayList<String>();
        m_clipPathArray.addAll(clipPathArray);
    }

    public void addClip(String path) {
        m_clipPathArray.add(path);
        notifyDataSetChanged();
    }

    public void addClips(ArrayList<String> clipPathArray) {
        m_clipPathArray.addAll(clipPathArray);
        notifyDataSetChanged();
    }

    /**
     * Selection moves to the clip before the removed one: removing index 2 of four selects 1,
     * removing 0 selects the new first clip, and removing the only clip sets the selection to -1.
     */
    public void removeClip(int pos) {
        if (pos < 0 || pos >= m_clipPathArray.size())
            return;

        m_clipPathArray.remove(pos);

        if (m_clipPathArray.size() > 0) {
            m_selectedPos = pos == 0 ? 0 : pos - 1;
        } else {
            m_selectedPos = -1;
        }
        notifyDataSetChanged();
    }

    public int getSelectedPos() {
        return m_selectedPos;
    }

    /**
     * Positions past the end are ignored; both the old and new rows are refreshed so the border
     * moves.
     */
    public void setSelectedPos(int pos) {
        if (pos >= m_clipPathArray.size())
            return;
        notifyItemChanged(m_selectedPos);  // 通知旧的这个 item 刷新了
        this.m_selectedPos = pos;
        notifyItemChanged(m_selectedPos);
    }

    /**
     * Returns the adapter's own list, so edits to it change the rows only after the next refresh.
     */
    public ArrayList<String> getClipArray() {
        return m_clipPathArray;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nv_clip_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only the selected row gets the border shape; every other row has its background cleared,
        // since recycled views may still carry it.
        holder.m_borderLayout.setBackground(m_selectedPos == position ? ContextCompat.getDrawable(m_context, R.drawable.nv_thumbnail_border_shape)
                : null);

        // Listeners are attached at bind time, so a listener set after rows are bound takes effect
        // only once those rows rebind.
        if (m_onItemSelectedListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is set and all rows are redrawn before the listener runs, so
                    // getSelectedPos already returns the clicked position inside onItemClick.
                    m_selectedPos = position;
                    ClipRecyclerViewAdapter.this.notifyDataSetChanged();
                    m_onItemSelectedListener.onItemClick(position);
                }
            });
        }
        if (m_onItemLongPressListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    m_onItemLongPressListener.onItemLongPress(holder, position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return m_clipPathArray.size();
    }

    public void setOnItemClickListener(OnItemSelectedListener onItemSelectedListener)
    {
        this.m_onItemSelectedListener = onItemSelectedListener;
    }

    public void setOnItemLongPressListener(OnItemLongPressListener onItemLongPressListener) {
        m_onItemLongPressListener = onItemLongPressListener;
    }
}
