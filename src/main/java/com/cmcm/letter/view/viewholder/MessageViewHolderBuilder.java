/*
 * Creates and fills the rows of the message list for two view types: 2 for a system message row
 * and 3 for the header row. createViewHolder inflates the layout for a type, and bindViewHolder
 * must then be called with the same type so that its cast matches. Binding a system row first
 * resets every optional part of the recycled holder. It then shows more only for a few known
 * sender ids, chosen by majority type or message type. The avatar and the header tag are set last.
 */
package com.cmcm.letter.view.viewholder;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.MessageBean;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.letter.view.fragment.MsgRongFragment;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageViewHolderBuilder {

    /**
     * Returns null for any viewType other than 2 or 3, so callers must only pass those two values.
     */
    public static RecyclerView.ViewHolder createViewHolder(MsgRongFragment fragment, LayoutInflater inflater, ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 2:
                holder = new MsgSystemViewHolder(fragment, inflater.inflate(R.layout.message_system_item, parent, false));
                break;
            case 3:
                holder = new MsgHeaderViewHolder(fragment, inflater.inflate(R.layout.activity_msg_header, parent, false));
                break;
        }
        return holder;
    }

    /**
     * type must be the value the holder was created with, or the cast in its branch fails. entries
     * and position are read only for type 2, and messageNum only for type 3.
     */
    public static void bindViewHolder(RecyclerView.ViewHolder holder, int position, List<MessageBean> entries, long[] messageNum, int type) {
        switch (type) {
            case 2:
                MessageBean systemBean = entries.get(position);
                // The row index is written back into the bean so later code can find the row from
                // the bean alone.
                systemBean.setPosition(position);

                MsgSystemViewHolder systemViewHolder = (MsgSystemViewHolder) holder;
                systemViewHolder.contentText.setText(systemBean.getContent());
                // getTime is divided by 1000 before formatting. For example, 1500000000000 becomes
                // 1500000000.
                systemViewHolder.timeText.setText(TimeUtil.getRelativeTime(systemBean.getTime() / 1000));
                // Holders are recycled, so these lines undo whatever a previous binding showed: a
                // hidden image block, button and title, the default button background and text,
                // and no root tag. Without this reset, a row could keep another message's button
                // or title.
                systemViewHolder.checkText.setBackgroundResource(R.drawable.msg_system_check_btn_bg);
                systemViewHolder.imageCheckLayout.setVisibility(View.GONE);
                systemViewHolder.checkText.setVisibility(View.GONE);
                systemViewHolder.titleText.setVisibility(View.GONE);
                systemViewHolder.rootView.setTag(null);
                systemViewHolder.checkText.setText(BloodEyeApplication.getInstance().getResources().getString(R.string.message_item_check));
                // Unread and read rows use the same colour with different alpha. FF is opaque and
                // 4D is translucent, so read text looks faded. The dot is hidden in both cases.
                if (systemBean.isUnread()) {
                    systemViewHolder.titleText.setTextColor(Color.parseColor("#FF262628"));
                    systemViewHolder.contentText.setTextColor(Color.parseColor("#FF262628"));
                    systemViewHolder.dotView.setVisibility(View.GONE);
                } else {
                    systemViewHolder.titleText.setTextColor(Color.parseColor("#4D262628"));
                    systemViewHolder.contentText.setTextColor(Color.parseColor("#4D262628"));
                    systemViewHolder.dotView.setVisibility(View.GONE);
                }
                // This sender id gets the battle drawable as its avatar, and its button depends on
                // the majority type and not on the message type.
                if("909921756071329792".equals(systemBean.getSid())) {
                    systemViewHolder.avatarImage.setImageResource(R.drawable.msg_battle);
                    // Majority type 6 never gets a check button, and other types show it only when
                    // isSkip is true. Type 13 then uses majority_check_bg and every other type
                    // uses the default background.
                    if(systemBean.getMajorityType() != 6 && systemBean.isSkip()) {
                        systemViewHolder.checkText.setVisibility(View.VISIBLE);
                        systemViewHolder.checkText.setBackgroundResource(systemBean.getMajorityType()== 13?R.drawable.majority_check_bg:R.drawable.msg_system_check_btn_bg);
                        // The bean is put on the button and on the root view so their click
                        // handlers can read it back from the tag.
                        systemViewHolder.checkText.setTag(systemBean);
                        systemViewHolder.rootView.setTag(systemBean);
                    }else {
                        systemViewHolder.checkText.setVisibility(View.GONE);
                    }
                }else if("910455040085852160".equals(systemBean.getSid()) || "619437377882423296".equals(systemBean.getSid())) {
                    switch (systemBean.getType()) {
                        case 2:
                            systemViewHolder.checkText.setVisibility(View.VISIBLE);
                            systemViewHolder.checkText.setBackgroundResource(R.drawable.msg_system_check_btn_bg);
                            systemViewHolder.checkText.setTag(systemBean);
                            systemViewHolder.rootView.setTag(systemBean);
                            break;
                        // Types 10, 9 and 11 read getHeaderImgTextBean without a null check, so
                        // they require it to be set for these types.
                        case 10:
                            systemViewHolder.rootView.setTag(systemBean);
                            systemViewHolder.titleText.setVisibility(View.VISIBLE);
                            systemViewHolder.titleText.setText(systemBean.getHeaderImgTextBean().getTitle());
                            systemViewHolder.contentText.setText(systemBean.getHeaderImgTextBean().getContent());
                            break;
                        // Type 9 shows a cover image, title and content from the header bean. Type
                        // 5 shows the same layout, but its image and text come from getImageText.
                        case 9:
                            systemViewHolder.imageCheckLayout.setVisibility(View.VISIBLE);
                            systemViewHolder.rootView.setTag(systemBean);
                            systemViewHolder.titleText.setVisibility(View.VISIBLE);
                            systemViewHolder.checkImage.loadImage(systemBean.getHeaderImgTextBean().getCover(), R.drawable.bg_ins_img);
                            systemViewHolder.titleText.setText(systemBean.getHeaderImgTextBean().getTitle());
                            systemViewHolder.contentText.setText(systemBean.getHeaderImgTextBean().getContent());
                            break;
                        case 5:
                            systemViewHolder.imageCheckLayout.setVisibility(View.VISIBLE);
                            systemViewHolder.rootView.setTag(systemBean);
                            systemViewHolder.titleText.setVisibility(View.VISIBLE);
                            systemViewHolder.checkImage.loadImage(systemBean.getImageText().getImage(), R.drawable.bg_ins_img);
                            systemViewHolder.titleText.setText(systemBean.getImageText().getTitle());
                            systemViewHolder.contentText.setText(systemBean.getImageText().getContent());
                            break;
                        case 11:
                            // msgType 1 is a follow request. Its button says msg_apply_follow and
                            // stays visible only while the message is unread, and reading it hides
                            // the button and clears its tag. Other msgType values always show the
                            // default check button.
                            if (systemBean.getHeaderImgTextBean().getMsgType() == 1) {
                                systemViewHolder.checkText.setText(BloodEyeApplication.getInstance().getResources().getString(R.string.msg_apply_follow));
                                if (!systemBean.isUnread()) {
                                    systemViewHolder.checkText.setVisibility(View.GONE);
                                    systemViewHolder.checkText.setTag(null);
                                } else {
                                    systemViewHolder.checkText.setVisibility(View.VISIBLE);
                                    systemViewHolder.checkText.setTag(systemBean);
                                }
                            } else {
                                systemViewHolder.checkText.setVisibility(View.VISIBLE);
                                systemViewHolder.checkText.setTag(systemBean);
                            }
                            systemViewHolder.rootView.setTag(systemBean);
                            systemViewHolder.titleText.setVisibility(View.VISIBLE);
                            systemViewHolder.titleText.setText(systemBean.getHeaderImgTextBean().getTitle());
                            systemViewHolder.contentText.setText(systemBean.getHeaderImgTextBean().getContent());
                            break;
                    }
                }


                // This runs after the branches above. The battle sender keeps its drawable, and any
                // pending load on the recycled avatar is cancelled. Without user info, the default
                // header goes through the image loader and the header tag is cleared.
                if ("909921756071329792".equals(systemBean.getSid())) {
                    ImageLoader.getInstance().cancelDisplayTask(systemViewHolder.avatarImage);
                    // The header gets the bean as its tag only when user info exists, so a header
                    // tap can rely on that info being present.
                    systemViewHolder.headerView.setTag(systemBean.getHeaderImgTextBean() != null && systemBean.getHeaderImgTextBean().getUserInfo() != null ? systemBean : null);
                } else if (systemBean.getHeaderImgTextBean() != null && systemBean.getHeaderImgTextBean().getUserInfo() != null) {
                    // Other senders with user info show that user's icon, loaded with the holder's
                    // display options.
                    ImageLoader.getInstance().displayImage(systemBean.getHeaderImgTextBean().getUserInfo().icon, systemViewHolder.avatarImage, systemViewHolder.displayOptions);

                    systemViewHolder.headerView.setTag(systemBean);
                } else {
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.msg_default_header, systemViewHolder.avatarImage);
                    systemViewHolder.headerView.setTag(null);
                }

                break;
            case 3:
                // The header row's badges are updated only when counts are given, and a null array
                // leaves the previous badges in place.
                MsgHeaderViewHolder headerHolder = (MsgHeaderViewHolder) holder;
                if (messageNum != null) {
                    // The array needs at least four entries, in the order fans, likes, comments,
                    // friends. For example, {0, 5, 120, 1500} hides fans and shows 5, 120 and
                    // 999+.
                    MsgHeaderViewHolder.setBadgeCount(headerHolder.fansTv, messageNum[0]);
                    MsgHeaderViewHolder.setBadgeCount(headerHolder.likesTv, messageNum[1]);
                    MsgHeaderViewHolder.setBadgeCount(headerHolder.commentTv, messageNum[2]);
                    MsgHeaderViewHolder.setBadgeCount(headerHolder.friendTv, messageNum[3]);
                }
                break;
        }
    }
}
