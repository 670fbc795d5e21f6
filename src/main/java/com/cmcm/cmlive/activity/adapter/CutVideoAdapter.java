/*
 * Lists video clips for selection in a ListView, each row showing a thumbnail and an m:ss
 * duration. Rows are recycled through a ViewHolder kept in the row view's tag. The thumbnail comes
 * from the bean's thumbnail URI when one is set, otherwise from its in-memory bitmap, and
 * otherwise it is cleared. The public videos list is filled by callers, and the adapter does not
 * notify itself when it changes.
 */
package com.cmcm.cmlive.activity.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.fragment.ViewNewSelectBean;
import com.cmcm.shorts.R;
import com.cmcm.view.LowMemImageView;

import java.util.ArrayList;
import java.util.List;

public class CutVideoAdapter extends BaseAdapter {

    private Context context;

    public List<ViewNewSelectBean> videos = new ArrayList<>();


    public CutVideoAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(
                    BloodEyeApplication.getInstance()).inflate(R.layout.choose_vid_list, null);
            holder = new ViewHolder();
            holder.thumbView = (LowMemImageView) convertView.findViewById(R.id.video_head);
            holder.durationView = (TextView) convertView.findViewById(R.id.video_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        ViewNewSelectBean bean = videos.get(position);

        holder.thumbView.setTag(bean.path);
        if (holder.thumbView.getTag() != null) {
            if (holder.thumbView.getTag().equals(bean.path)) {
                // A non-null ThumbPath is always used; the bitmap branch is reached only when
                // ThumbPath is null and a bitmap is present.
                if(bean.ThumbPath != null){
                    holder.thumbView.setImageURI(Uri.parse(bean.ThumbPath));
                }else if(StringUtil.isEmpty(bean.ThumbPath) && bean.bitmap != null){
                    holder.thumbView.setImageBitmap(bean.bitmap);
                }else{
                    // Clearing the image stops a recycled row from showing another clip's
                    // thumbnail.
                    holder.thumbView.setImageDrawable(null);
                }
            }
        }

        // duration is in milliseconds: 125000 gives 125 whole seconds, so 125 % 60 = 5 is padded
        // to "05" and 125 / 60 = 2, showing "2:05".
        long sec = (bean.duration / 1000) % 60;
        String secStr = String.valueOf(sec);
        if (sec < 10) {
            secStr = "0" + sec;
        }
        holder.durationView.setText((bean.duration / 1000) / 60 + ":" + secStr);
        return convertView;
    }

    final class ViewHolder {
        TextView durationView;
        LowMemImageView thumbView;
    }

}
