/*
 * Lists tags for a published short video, each row showing the tag title without its leading '#'
 * marks next to the tag's count. Rows are recycled through a ViewHolder stored in the row view's
 * tag. Callers fill the public tags list and must notify the adapter after changing it.
 */
package com.cmcm.cmlive.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortTagListMessage;

import java.util.ArrayList;
import java.util.List;

public class ShortPushTagAdapter extends BaseAdapter {

    private Context context;

    public List<ShortTagListMessage.ShortTagInfo> tags = new ArrayList<>();


    public ShortPushTagAdapter(Context context) {
        super();
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Rows are inflated with the application context and no parent, not with the context
            // passed to the constructor.
            convertView = LayoutInflater.from(
                    BloodEyeApplication.getInstance()).inflate(R.layout.publish_tag_list, null);
            holder = new ViewHolder();
            holder.tagView = (TextView)convertView.findViewById(R.id.video_tag);
            holder.shotNumView = (TextView)convertView.findViewById(R.id.video_shot_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        ShortTagListMessage.ShortTagInfo info = tags.get(position);
        String title = info.title;
        // Removes leading '#' one per pass, so "##dance" becomes "dance" and a title of only '#'
        // ends up empty; title must not be null.
        while (title.startsWith("#")){
            title = title.replaceFirst("#","");
        }
        holder.tagView.setText(title);
        holder.shotNumView.setText(info.count);
        return convertView;
    }

    final class ViewHolder {
        TextView tagView;
        TextView shotNumView ;
    }

}
