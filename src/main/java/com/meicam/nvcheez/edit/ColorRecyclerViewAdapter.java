/*
 * Shows a fixed palette of seven caption colours as swatches, tracks the selected one and draws a
 * ring in that swatch's colour around it. The palette holds color resource ids, so getCurColor,
 * getColorByIndex and setColor all work in resource ids, not ARGB values. A click reports the
 * position to the listener and then moves the selection.
 */
package com.meicam.nvcheez.edit;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;

public class ColorRecyclerViewAdapter extends RecyclerView.Adapter<ColorRecyclerViewAdapter.ViewHolder> {
    private Context m_context;
    /**
     * Starts on the first palette entry.
     */
    private int m_selectedPos = 0;
    private OnItemSelectedListener m_onItemSelectedListener;

    private int[] colorArray = {R.color.nv_white, R.color.nv_colorRed, R.color.nv_colorYellow,
                                R.color.nv_colorGreen, R.color.nv_colorBlue, R.color.nv_colorPurple, R.color.nv_colorPink };

    public interface OnItemSelectedListener
    {
        void onItemSelected(int pos);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private View m_colorView;
        private View m_bgView;

        public ViewHolder(View view) {
            super(view);
            m_colorView = view.findViewById(R.id.color_item_view);
            m_bgView = view.findViewById(R.id.color_item_bg_view);
        }
    }

    public ColorRecyclerViewAdapter(Context context) {
        m_context = context;
    }

    /**
     * Returns the resource id of the selected entry; resolve it with ContextCompat.getColor to get
     * a colour.
     */
    public int getCurColor() { return colorArray[m_selectedPos];}

    /**
     * Returns -1 for indexes past the palette end; for example, index 7 gives -1.
     */
    public int getColorByIndex(int index) {
        if (index < colorArray.length)
            return colorArray[index];
        else
            return -1;
    }

    /**
     * Matches by resource id; an id not in the palette leaves the selection unchanged and
     * refreshes nothing.
     */
    public void setColor(int color) {
        for (int i = 0; i < colorArray.length; ++i) {
            if (color == colorArray[i]) {
                m_selectedPos = i;
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int curPos)  {

        // The cast needs the swatch background in the item layout to be a GradientDrawable; its
        // fill is set to this entry's colour.
        GradientDrawable colorDrawable = (GradientDrawable) holder.m_colorView.getBackground();
        colorDrawable.setColor(ContextCompat.getColor(m_context, colorArray[curPos]));

        if (m_selectedPos == curPos) {
            // The selected row gets the ring drawable with a 2 px stroke in its own colour; other
            // rows have the ring removed.
            holder.m_bgView.setBackground(ContextCompat.getDrawable(m_context, R.drawable.nv_caption_color_bg_shape));
            GradientDrawable bgDrawable = (GradientDrawable) holder.m_bgView.getBackground();
            bgDrawable.setStroke(2, ContextCompat.getColor(m_context, colorArray[curPos]));
        } else {
            holder.m_bgView.setBackground(null);
        }

        // 单击 item 的点击事件：
        holder.m_colorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs before the selection changes, so getCurColor inside
                // onItemSelected still returns the previously chosen colour.
                if (m_onItemSelectedListener != null) {
                    m_onItemSelectedListener.onItemSelected(curPos);
                }
                // Both the old and new rows are redrawn so the ring moves.
                ColorRecyclerViewAdapter.this.notifyItemChanged(m_selectedPos);  // 通知旧的这个 item 刷新了
                m_selectedPos = curPos;
                ColorRecyclerViewAdapter.this.notifyItemChanged(m_selectedPos);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nv_caption_color_recycler_view_item, parent, false);
        return new ViewHolder(view);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener)
    {
        this.m_onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Fixed at seven, the number of entries in colorArray; the two must change together.
     */
    @Override
    public int getItemCount() {
        return 7;
    }
}
