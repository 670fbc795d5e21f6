/*
 * Feeds a RecyclerView of group entries, where the status of each MyFamInfo picks both the row's
 * layout and how it is bound. getItemViewType returns the status, onCreateViewHolder inflates the
 * matching layout into a MyFamViewHolder that looks up only that layout's views, and
 * onBindViewHolder fills those views from the same status. The two group row kinds (statuses 3 and
 * 5) share host, name, tag and member-count binding through bindHost and bindGroupInfo. Both also
 * get a background that getRootBgRes picks from nine drawables. Clicks go to the public callBack
 * field, which the owner must set for any click to have an effect.
 */
package com.cmcm.letter.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.BO.GroupTagInfo;
import com.cmcm.letter.view.BO.MyFamInfo;
import com.cmcm.letter.view.chat.GroupTagLocalConfig;
import com.cmcm.shorts.R;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.LogUtils;

import java.math.BigInteger;
import java.util.List;

public class MyFamAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MyFamInfo> items;
    /**
     * Receives create, open, recommend and join clicks; while it is null, every click handler does
     * nothing.
     */
    public MyFraAdapterCallBack callBack;
    /**
     * getRootBgRes maps a group's mGroupUserInfo.userId onto one of these nine backgrounds, so the
     * same id always gets the same one.
     */
    private static final int[] rootBgResIds = {
            R.drawable.my_fam_list_item_root_bg_1,
            R.drawable.my_fam_list_item_root_bg_2,
            R.drawable.my_fam_list_item_root_bg_3,
            R.drawable.my_fam_list_item_root_bg_4,
            R.drawable.my_fam_list_item_root_bg_5,
            R.drawable.my_fam_list_item_root_bg_6,
            R.drawable.my_fam_list_item_root_bg_7,
            R.drawable.my_fam_list_item_root_bg_8,
            R.drawable.my_fam_list_item_root_bg_9
    };

    public static final class MyFamViewType {
    }

    public MyFamAdapter(Context ctx, List<MyFamInfo> data) {
        context = ctx;
        items = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        if (null != items) {
            return items.size();
        } else {
            return 0;
        }
    }
    @Override
    public int getItemViewType(int position) {
        MyFamInfo info = items.get(position);
        // The status doubles as the view type, so the holder onBindViewHolder receives was built
        // for the same status it switches on. A null entry maps to 0 and gets the blank view.
        return null == info ? 0 : info.status;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only statuses 1 to 5 get a layout. Any other status, including a null entry, gets an empty view.
        View view = null;
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.my_fam_no_in_group_header, null);
        } else if (viewType == 2) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.my_fam_header, null);
        } else if (viewType == 3) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.my_fam_list_item_my_group, null);
        } else if (viewType == 4) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.my_fam_list_item_recommend_header, null);
        } else if (viewType == 5) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.my_fam_list_item_recommend, null);
        } else {
            view = new View(context);
        }
        MyFamViewHolder holder = new MyFamViewHolder(view, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyFamViewHolder viewHolder = (MyFamViewHolder) holder;
        final MyFamInfo info = items.get(position);
        // Null entries were given a blank view, so there is nothing to bind.
        if (null == info) {
            return;
        }
        int type = info.status;
        // Listeners are set again on every bind because holders are recycled; each anonymous
        // listener captures the info for the position just bound.
        if (type == 2) {
            viewHolder.createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callBack != null){
                        callBack.onCreateClicked();
                    }
                }
            });
        } else if (type == 3) {
            // Status 3 is a group row with activity time and member avatars.
            viewHolder.itemRoot.setBackgroundResource(
                    getRootBgRes(
                            info.groupDetail.mGroupUserInfo.userId
                    )
            );
            viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callBack != null){
                        callBack.onItemClicked(info.groupDetail);
                    }
                }
            });
            bindHost(viewHolder, info);
            bindGroupInfo(viewHolder, info);
            // distance is the number of seconds since info.time, and the label shows only when
            // that is within ten minutes. Example: 150 s gives 150 / 60 = 2 minutes, and 40 s
            // gives the current-activity string. 700 s, a negative time or a time in the future
            // hides the label.
            long cur = System.currentTimeMillis();
            long last = info.time;
            long distance = (cur - last) / 1000;
            LogUtils.log();
            if (last >= 0 && distance >= 0 && distance <= 10 * 60) {
                viewHolder.activityTime.setVisibility(View.VISIBLE);
                if (distance <= 60) {
                    viewHolder.activityTime.setText(context.getString(R.string.group_activity_time_curr));
                } else {
                    long m = distance / 60;
                    viewHolder.activityTime.setText(context.getString(R.string.group_activity_time, String.valueOf(m)));
                }
            } else {
                viewHolder.activityTime.setVisibility(View.GONE);
            }
            List<UserInfo> list = info.members;
            if (null != list && !list.isEmpty()) {
                // All four slots are hidden first, so a recycled holder shows no avatars left from
                // the group it showed before.
                viewHolder.imgList.setVisibility(View.VISIBLE);
                viewHolder.userImg1.setVisibility(View.GONE);
                viewHolder.userImg2.setVisibility(View.GONE);
                viewHolder.userImg3.setVisibility(View.GONE);
                viewHolder.userImg4.setVisibility(View.GONE);
                // Members are scanned in order, and the first four with an icon fill the slots.
                // For example, [no icon, B, C] puts B in slot 1 and C in slot 2 and leaves slots 3
                // and 4 hidden. Once j reaches 4, the rest of the list is walked but ignored.
                int i = 0;
                int j = 0;
                // j only advances when an avatar was actually shown
                while (i < list.size()) {
                    UserInfo userInfo = list.get(i);
                    switch (j) {
                        case 0:
                            if (null != userInfo && !TextUtils.isEmpty(userInfo.icon)) {
                                bindUserAvatar(viewHolder.userImg1, userInfo, info.groupDetail.ownerId);
                                j += 1;
                            }
                            break;
                        case 1:
                            if (null != userInfo && !TextUtils.isEmpty(userInfo.icon)) {
                                bindUserAvatar(viewHolder.userImg2, userInfo, info.groupDetail.ownerId);
                                j += 1;
                            }
                            break;
                        case 2:
                            if (null != userInfo && !TextUtils.isEmpty(userInfo.icon)) {
                                bindUserAvatar(viewHolder.userImg3, userInfo, info.groupDetail.ownerId);
                                j += 1;
                            }
                            break;
                        case 3:
                            if (null != userInfo && !TextUtils.isEmpty(userInfo.icon)) {
                                bindUserAvatar(viewHolder.userImg4, userInfo, info.groupDetail.ownerId);
                                j += 1;
                            }
                            break;
                        default:
                            break;
                    }
                    i += 1;
                }
            } else {
                viewHolder.imgList.setVisibility(View.GONE);
            }
        } else if (type == 4) {

        } else if (type == 5) {
            // Status 5 is a recommended group: the same host and info binding as status 3, plus a
            // description and a join button.
            bindHost(viewHolder, info);
            bindGroupInfo(viewHolder, info);
            viewHolder.itemRoot.setBackgroundResource(
                    getRootBgRes(
                            info.groupDetail.mGroupUserInfo.userId
                    )
            );
            viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callBack != null){
                        callBack.onRecommendClicked(info.groupDetail);
                    }
                }
            });
            String desc = info.groupDetail.mGroupDesc;
            // A null or empty description hides the text view, so no stale text from a recycled
            // holder remains.
            if (TextUtils.isEmpty(desc)) {
                viewHolder.recommendText.setVisibility(View.GONE);
            } else {
                viewHolder.recommendText.setVisibility(View.VISIBLE);
                viewHolder.recommendText.setText(desc);
            }
            viewHolder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callBack != null){
                        callBack.onJoinClicked(info.groupDetail);
                    }
                }
            });
        }
    }

    private static void bindUserAvatar(RoundImageView imageView, UserInfo userInfo, String ownerId) {
        imageView.setVisibility(View.VISIBLE);
        // The member whose userId matches the group's ownerId gets a width-1 border in this fixed
        // color. Every other avatar is reset to no border, since a recycled view may still carry
        // one.
        if (TextUtils.equals(ownerId, userInfo.userId)) {
            imageView.setBorder(1, Color.parseColor("#FFFCC02B"));
        } else {
            imageView.setBorder(0, 0);
        }
        imageView.loadImage(userInfo.icon, R.drawable.default_icon);
    }

    private static void bindHost(MyFamViewHolder viewHolder, MyFamInfo info) {
        // Either view may be absent from the inflated layout, in which case the holder's field is
        // null and is skipped here.
        if (null != viewHolder.hostImg) {
            viewHolder.hostImg.loadImage(info.groupDetail.mGroupUserInfo.icon, R.drawable.fam_default_avatar);
        }
        if (null != viewHolder.hostLive) {
            viewHolder.hostLive.setVisibility(info.groupDetail.brdcst ? View.VISIBLE : View.GONE);
        }
    }

    private static void bindGroupInfo(MyFamViewHolder viewHolder, MyFamInfo info) {
        viewHolder.groupName.setText(info.groupDetail.mGroupUserInfo.userNickName);
        // Concatenating with an empty string hands setText text rather than a number.
        viewHolder.groupNum.setText(info.groupDetail.memberCount + "");
        String tagName = "";
        List<GroupTagInfo> tags = info.groupDetail.mTagList;
        // Only the first tag's id is looked up. No tags, or an id whose name comes back empty,
        // leaves tagName empty, and the tag view is then hidden.
        if (null != tags && !tags.isEmpty()) {
            viewHolder.groupTag.setVisibility(View.VISIBLE);
            GroupTagLocalConfig.getInstance();
            tagName = GroupTagLocalConfig.getTagName(tags.get(0).id);
        }
        if (!TextUtils.isEmpty(tagName)) {
            viewHolder.groupTag.setVisibility(View.VISIBLE);
            viewHolder.groupTag.setText(tagName);
        } else {
            viewHolder.groupTag.setVisibility(View.GONE);
        }
    }

    /**
     * Reads userId as a signed decimal integer and takes it modulo 9. Example: "20" gives 20 mod 9
     * = 2, the third drawable; "-1" gives 8, because BigInteger.mod never returns a negative. A
     * null or non-numeric id throws, and the exception is caught and printed, leaving position 0,
     * the first drawable.
     */
    public static int getRootBgRes(String userId) {
        int position = 0;
        try {
            position = new BigInteger(userId).mod(new BigInteger("" + rootBgResIds.length)).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (position < 0 || position > rootBgResIds.length - 1) {
            position = 0;
        }
        return rootBgResIds[position];
    }
    /**
     * Set on callBack by the adapter's owner. Each method except onCreateClicked receives the
     * GroupDetailBo of the row that was clicked.
     */
    public interface MyFraAdapterCallBack{
        void onJoinClicked(GroupDetailBo groupDetail);
        void onRecommendClicked(GroupDetailBo groupDetail);
        void onItemClicked(GroupDetailBo groupDetail);
        void onCreateClicked();
    }
}
