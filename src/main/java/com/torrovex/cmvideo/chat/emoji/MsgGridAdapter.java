/*
 * Turns an array of EmojiItem into GridView cells, one cell per item in array order. getView
 * inflates a cell layout only when no recycled view is offered, and keeps its EmojiTextView in a
 * ViewHolder set as the view's tag so recycled cells skip the lookup. Each cell's image box is
 * sized from the item's actionType, and its text is set to emojiStr.
 */
package com.torrovex.cmvideo.chat.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cm.common.device.DeviceUtils;
import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.emoji.data.EmojiItem;
import com.torrovex.cmvideo.chat.emoji.view.EmojiTextView;

public class MsgGridAdapter extends BaseAdapter {
    private final Context context;
    private boolean gifMode;
    private LayoutInflater inflater;
    /**
     * Starting with an empty array means a null array passed to the constructor gives a grid with
     * zero cells instead of a null array.
     */
    private EmojiItem[] items = new EmojiItem[0];

    public MsgGridAdapter(Context context, EmojiItem[] items, boolean gifMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        if (items != null) {
            this.items = items;
        }
        this.gifMode = gifMode;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.length;
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        return this.items[i];
    }

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        // The row id is just the position, so ids are unique only within one array.
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view already carries its ViewHolder tag, which is read back below, so only a
        // fresh view needs inflating and tagging.
        if (view == null) {
            view = this.inflater.inflate(R.layout.emoji_grid_icon_view, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.emojiView = (EmojiTextView) view.findViewById(R.id.emoji_tex_view);
            view.setTag(viewHolder);
        }
        EmojiItem emojiItem = (EmojiItem) getItem(i);
        ViewHolder viewHolder2 = (ViewHolder) view.getTag();
        // actionType 1 gets a 33x28 dp box, 0 gets 28x28 and 2 gets 50x50. Any other value sets no
        // size, so the cell keeps whatever size its recycled view last had.
        if (emojiItem.actionType == 1) {
            viewHolder2.emojiView.setImageWidth(DeviceUtils.dipToPx(this.context, 33.0f));
            viewHolder2.emojiView.setImageHeight(DeviceUtils.dipToPx(this.context, 28.0f));
        } else if (emojiItem.actionType != 0) {
            if (emojiItem.actionType == 2) {
                viewHolder2.emojiView.setImageWidth(DeviceUtils.dipToPx(this.context, 50.0f));
                viewHolder2.emojiView.setImageHeight(DeviceUtils.dipToPx(this.context, 50.0f));
            }
        } else {
            viewHolder2.emojiView.setImageWidth(DeviceUtils.dipToPx(this.context, 28.0f));
            viewHolder2.emojiView.setImageHeight(DeviceUtils.dipToPx(this.context, 28.0f));
        }
        viewHolder2.emojiView.setText(emojiItem.emojiStr);
        return view;
    }

    static final class ViewHolder {
        EmojiTextView emojiView;

        ViewHolder() {
        }
    }
}
