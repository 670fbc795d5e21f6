/*
 * Shows gift notices from the public gifts list as rows that the caller fills directly. getView
 * reuses a view holder, fills it with sender details, gift counts and icons, the thanks button
 * style, the relative time and the video cover. It also attaches click handlers that open the
 * sender's profile, start the short-video player or pass a thank request to Callback. A row's
 * canThank flag is shared by two paths. The thanks click handler clears it before calling
 * onThankGift, and markThankable sets it again for a matching video and sender, so the owner calls
 * markThankable once a thank may be sent again.
 */
package com.cmcm.dynamic.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.presenter.bo.NoticeGiftBo;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DynamicGiftAdapter extends BaseAdapter {

    Context context;

    /**
     * Created empty in the constructor and read on every getCount and getView call. Callers edit
     * it in place, then refresh the list.
     */
    public List<NoticeGiftBo> gifts;

    Callback callback;


    public DynamicGiftAdapter(Context context, Callback cb) {
        this.context = context;
        this.callback = cb;
        gifts = new ArrayList<NoticeGiftBo>();
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns null for every index. The row object is not exposed here, and rows are read from
        // gifts instead.
        return null;
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the row id, so ids shift when entries are inserted or removed.
        return index;
    }

    /**
     * Caches every child view of one row, so findViewById runs once per inflated row rather than
     * on each bind.
     */
    final class GiftViewHolder {
        RoundImageView avatar;
        ImageView cover;
        ImageView starIcon;
        ImageView goldIcon;
        RelativeLayout genderAgeLayout;
        LowMemImageView genderIcon;
        TextView ageText;
        TextView nameText;
        TextView levelText;
        TextView timeText;
        TextView goldAddCount;
        TextView goldUpCount;
        TextView starAddCount;
        TextView starUpCount;
        TextView thanksText;
        LinearLayout goldGiftLayout;
        LinearLayout starGiftLayout;

        LinearLayout rootLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftViewHolder holder = null;
        if (null == convertView) {
            holder = new GiftViewHolder();
            // Passing parent with attachToRoot false lets the row take its layout params from the
            // list without being added to it here.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notice_gift,
                    parent, false);
            holder.avatar = (RoundImageView) convertView
                    .findViewById(R.id.item_notice_head_img);
            holder.cover = (ImageView) convertView.findViewById(R.id.item_notice_cover);
            holder.starIcon = (ImageView) convertView.findViewById(R.id.iv_up_star);
            holder.goldIcon = (ImageView) convertView.findViewById(R.id.iv_up_gold);
            holder.genderAgeLayout = (RelativeLayout) convertView.findViewById(R.id.ll_gender_age);
            holder.genderIcon = (LowMemImageView) convertView.findViewById(R.id.item_notice_gender);
            holder.ageText = (TextView) convertView.findViewById(R.id.txt_age);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_notice_name);
            holder.levelText = (TextView) convertView.findViewById(R.id.item_notice_level);
            holder.timeText = (TextView) convertView.findViewById(R.id.item_notice_time);
            holder.goldUpCount = (TextView) convertView.findViewById(R.id.tv_gold_up_count);
            holder.goldAddCount = (TextView) convertView.findViewById(R.id.tv_gold_add_count);
            holder.starUpCount = (TextView) convertView.findViewById(R.id.tv_star_up_count);
            holder.starAddCount = (TextView) convertView.findViewById(R.id.tv_star_add_count);
            holder.thanksText = (TextView) convertView.findViewById(R.id.tv_thanks);
            holder.goldGiftLayout = (LinearLayout) convertView.findViewById(R.id.ll_up_gold_gift);
            holder.starGiftLayout = (LinearLayout) convertView.findViewById(R.id.ll_up_star_gift);
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_rootView);
            // The holder goes in the view's plain tag, and the else branch reads it back from
            // there when the view is recycled.
            convertView.setTag(holder);
        } else {
            holder = (GiftViewHolder) convertView.getTag();
        }

        // A view whose tag is not set yields a null holder. In that case, or for a negative
        // position, the view goes back without being bound.
        if (null == holder || position < 0) {
            return convertView;
        }

        // For example, with 3 gifts, position 3 is past the end and the view goes back with
        // whatever a recycled row last showed.
        if (position > gifts.size() - 1)
            return convertView;
        // bo is final because each click listener below captures it. Every bind replaces the
        // listeners, so a recycled view always acts on its current entry.
        final NoticeGiftBo bo = gifts.get(position);
        if (bo != null) {
            holder.avatar.loadImage(bo.sender.face, R.drawable.default_icon);
            holder.avatar.setVirefiedType(bo.sender.verifiedType);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnchorAct.start(context, bo.sender.uid, null, 14);
                }
            });
            holder.nameText.setText(bo.sender.nickname);
            // The gender is passed as the string form of bo.sender.sex. A result of -1 means there is no
            // icon, so the icon is hidden.
            int gender = AccountInfo.getGenderIcon("" + bo.sender.sex, 3);
            if (gender != -1) {
                holder.genderIcon.setVisibility(View.VISIBLE);
                holder.genderIcon.setImageResource(gender);
            } else {
                holder.genderIcon.setVisibility(View.GONE);
            }

            // Zero or a negative bo.tag.age hides the whole gender/age block.
            if (bo.tag.age <= 0) {
                holder.genderAgeLayout.setVisibility(View.GONE);
            } else {
                holder.genderAgeLayout.setVisibility(View.VISIBLE);
                holder.ageText.setText(String.valueOf(bo.tag.age));
            }
            // The level number is drawn as text over a background chosen from the same level.
            holder.levelText.setBackgroundResource(AccountInfo.getLevelIconRes(bo.sender.level));
            holder.levelText.setText(String.valueOf(bo.sender.level));

            // Each count is written only when positive. For example, bo.gift.goldValue = 5 shows "+5" and
            // bo.gift.goldCount = 3 shows "X3".
            if (bo.gift.goldValue > 0){
                holder.goldAddCount.setText(String.valueOf("+" + bo.gift.goldValue));
            }

            if (bo.gift.goldCount > 0){
                holder.goldUpCount.setText(String.valueOf("X" + bo.gift.goldCount));
            }

            if (bo.gift.starValue > 0){
                holder.starAddCount.setText(String.valueOf("+" + bo.gift.starValue));
            }

            if (bo.gift.starCount > 0){
                holder.starUpCount.setText(String.valueOf("X" + bo.gift.starCount));
            }

            // A count field is written only when it is positive, so a recycled row may keep an old
            // value. That old value is never visible, because each layout is shown only when both
            // of its counts are positive and so were both just written.
            if (bo.gift.goldValue > 0 && bo.gift.goldCount > 0) {
                holder.goldGiftLayout.setVisibility(View.VISIBLE);
            }else {
                holder.goldGiftLayout.setVisibility(View.GONE);
            }

            if (bo.gift.starValue > 0 && bo.gift.starCount > 0) {
                holder.starGiftLayout.setVisibility(View.VISIBLE);
            }else {
                holder.starGiftLayout.setVisibility(View.GONE);
            }

            // When the icon URL is empty, any pending load for this recycled ImageView is
            // cancelled first. Otherwise a late image could land over the fallback. The image is
            // then cleared and the local drawable is set as the background.
            if (!TextUtils.isEmpty(bo.gift.goldIcon)) {
                ImageLoader.getInstance().displayImage(bo.gift.goldIcon, holder.goldIcon);
            }else {
                ImageLoader.getInstance().cancelDisplayTask(holder.goldIcon);
                holder.goldIcon.setImageDrawable(null);
                holder.goldIcon.setBackgroundResource(R.drawable.live_remind_coingift_icn);
            }

            if (!TextUtils.isEmpty(bo.gift.starIcon)) {
                ImageLoader.getInstance().displayImage(bo.gift.starIcon, holder.starIcon);
            }else {
                ImageLoader.getInstance().cancelDisplayTask(holder.starIcon);
                holder.starIcon.setImageDrawable(null);
                holder.starIcon.setBackgroundResource(R.drawable.live_remind_stargift_icn);
            }

            // When bo.gift.thanked is 1 the button shows the sent style, and its click handler ignores
            // taps.
            if (bo.gift.thanked == 1){
                holder.thanksText.setText(context.getResources().getString(R.string.short_video_gift_Sent));
                holder.thanksText.setTextColor(context.getResources().getColor(R.color.gender_card_text_color_normal));
                holder.thanksText.setBackground(context.getResources().getDrawable(R.drawable.shape_shots_gift_sent));
            }else {
                holder.thanksText.setText(context.getResources().getString(R.string.short_video_gift_thanks));
                holder.thanksText.setTextColor(context.getResources().getColor(R.color.gender_selected));
                holder.thanksText.setBackground(context.getResources().getDrawable(R.drawable.shape_shots_gift_thanks));
            }

            // bo.gift.time is passed unchanged to TimeUtil.getRelativeTime, which produces the
            // shown text.
            holder.timeText.setText(TimeUtil.getRelativeTime(bo.gift.time));
            // The cover loads on every bind with no empty-URL check, unlike the two gift icons.
            ImageLoader.getInstance().displayImage(bo.video.cover.url,  holder.cover);
            // The thank request carries the cover URL, the video id, the sender uid and the gift
            // id read from bo at the time of the tap.
            holder.thanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The thank callback fires at most once per arming. bo.gift.canThank is cleared before
                    // the call, so repeat taps are dropped until markThankable sets it again.
                    if (bo.gift.thanked == 1) return;
                    if (!bo.gift.canThank){
                        return;
                    }
                    // Without a callback, or with an empty bo.video.cover.url or bo.video.vid, nothing is sent and
                    // bo.gift.canThank stays set.
                    if (callback != null && !TextUtils.isEmpty(bo.video.cover.url)  && !TextUtils.isEmpty(bo.video.vid) ){
                        bo.gift.canThank = false;
                        callback.onThankGift(bo.video.cover.url, bo.video.vid,bo.sender.uid, bo.video.giftId);
                    }

                }
            });

            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The player opens only for a non-empty bo.video.vid. onVideoOpened is called after
                    // the launch.
                    if (!TextUtils.isEmpty(bo.video.vid)) {
                        VideoDataInfo videoDataInfo = new VideoDataInfo();
                        videoDataInfo.videoId = bo.video.vid;
                        Intent intent = new Intent();
                        // The player receives only the video id. A fresh empty Intent is passed
                        // with it.
                        CMVideoPlayerFragment.startShortVideo(context, intent, videoDataInfo,null,null,32,"32");
                        if (callback != null){
                            callback.onVideoOpened();
                        }
                    }
                }
            });

        }
        return convertView;
    }


    /**
     * This arms only the first entry whose bo.video.vid equals vid and bo.sender.uid equals uid. No match
     * changes nothing. No redraw is needed, since the flag is read only on click.
     */
    public final void markThankable(String vid, String uid) {
        if (gifts.size() <= 0) {
            return ;
        }
        // The scan stops at the first entry whose video and sender both match, so a later
        // duplicate entry stays disarmed.
        for(int i=0;i<gifts.size();i++){
            if (gifts.get(i).video.vid.equals(vid) && gifts.get(i).sender.uid.equals(uid)){
                gifts.get(i).gift.canThank = true;
                return;
            }
        }
    }

    public interface Callback {


       /**
        * Argument order, matching the call in getView: name gets bo.video.cover.url, vid gets bo.video.vid, uid
        * gets bo.sender.uid, giftId gets bo.video.giftId.
        */
       void onThankGift(String name, String vid,String uid, String giftId);

       void onVideoOpened();
    }
}
