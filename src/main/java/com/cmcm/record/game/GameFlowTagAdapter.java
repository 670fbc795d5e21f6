/*
 * List adapter that shows each GameType as one text tag, using the type's name as the text and a
 * background that VideoTopicUtil picks by typeId.
 */
package com.cmcm.record.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.util.VideoTopicUtil;

import java.util.List;

/**
 * Function: 游戏类型标签adapter
 */

public class GameFlowTagAdapter extends BaseAdapter {
    private Context context;
    private List<GameType> tags;

    public GameFlowTagAdapter(Context context, List<GameType> tags) {
        this.context = context;
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GameType tag = (GameType) getItem(i);

        // A new row is inflated on every call and the recycled view is ignored, so no state
        // carries over between positions; item ids are simply the positions.
        view = LayoutInflater.from(context).inflate(R.layout.tag_item_layout, null);
        TextView txt = (TextView) view.findViewById(R.id.tag_txt);
        txt.setText(tag.name);

        txt.setBackground(VideoTopicUtil.getClassDrawable(tag.typeId));
        return view;
    }
}
