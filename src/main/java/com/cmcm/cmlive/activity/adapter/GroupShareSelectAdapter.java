/*
 * Lists chat groups to share into, showing each group's avatar and nickname from its group user
 * info, and passes the tapped group to the itemClickListener given at construction. Avatars load
 * asynchronously through Commons.preloadImage. Load results are posted to the main thread and
 * applied only while the recycled avatar view still carries this row's position in its tag, so a
 * late result cannot paint over a row that now shows another group. An empty icon shows the
 * default avatar at once. Callers fill the public groups list and must notify the adapter
 * themselves.
 */
package com.cmcm.cmlive.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.view.RoundImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.List;

public class GroupShareSelectAdapter extends BaseAdapter {
    public List<GroupDetailBo> groups = new ArrayList<>();

    private Context context;
    private itemClickListener clickListener;

    public interface itemClickListener {
        void onItemClick(GroupDetailBo bo);
    }

    public GroupShareSelectAdapter(Context context, itemClickListener callback) {
        super();
        this.context = context;
        clickListener = callback;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A convertView is reused only when its tag really holds this adapter's ViewHolder;
        // anything else is replaced by a freshly inflated row.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_share_select, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.layout_share_group_name);
            holder.avatarView = (RoundImageView) convertView.findViewById(R.id.layout_share_group_avater);
            convertView.setTag(holder);
        }

        GroupDetailBo bo = groups.get(position);
        final UserInfo userInfo = bo.mGroupUserInfo;
        // The position tag marks which row this avatar view shows right now, and both load
        // callbacks compare against it before touching the view.
        holder.avatarView.setTag(Integer.valueOf(position));
        if (TextUtils.isEmpty(userInfo.icon)) {
            // Setting the default here also replaces any avatar left over in a recycled view.
            holder.avatarView.setImageResource(R.drawable.fam_default_avatar);
        } else {
            Commons.preloadImage(userInfo.icon, true, new Commons.preloadImageCallback() {
                @Override
                public void onLoaded(final String imageUri, final View view, final Bitmap bitmap) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // only apply if the view still shows the same row and icon
                            if (TextUtils.equals(userInfo.icon, imageUri)) {
                                if (position == ((Integer) holder.avatarView.getTag()).intValue()) {
                                    holder.avatarView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailed(String imageUri, View view, FailReason failReason) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed load checks only the row position before it falls back to
                            // the default avatar.
                            if (position == ((Integer) holder.avatarView.getTag()).intValue()) {
                                holder.avatarView.setImageResource(R.drawable.fam_default_avatar);
                            }
                        }
                    });
                }
            });
        }
        holder.nameView.setText(userInfo.userNickName);
        // The listener is set again on each bind, and it reads groups at click time, so the tap
        // reports the group at this row's position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(groups.get(position));
            }
        });
        return convertView;
    }

    static final class ViewHolder {
        RoundImageView avatarView;
        TextView nameView;
    }
}
