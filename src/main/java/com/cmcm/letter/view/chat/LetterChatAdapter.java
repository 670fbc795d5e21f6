/*
 * Shows one conversation in a RecyclerView. A LinkedList of LetterChatInfo holds the rows, with an
 * optional header or group-creation row at index 0 and a postionType 3 placeholder kept last.
 * getItemViewType turns chatType, postionType and message type into a view type, which selects the
 * layout in onCreateViewHolder and the branch in onBindViewHolder. New rows come from addMessages
 * (inserted on the oldest side) and from addChatInfo and appendMessage (inserted just before the
 * placeholder). Send outcomes arrive through onSendResult, onMsgStatus and the registered
 * letterSender, are posted to the main thread, find their row with messages.indexOf and refresh a
 * holder only when its root tag still equals the probe. The constructor casts its context to
 * LetterChatAct, and setChatUser is expected before messages arrive because insertMessage and
 * several bindings read chatUser without a null check.
 */
package com.cmcm.letter.view.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.LetterSysGotoAdapter;
import com.cmcm.letter.Presenter.util.MessageConst;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendLetterMessage;
import com.cmcm.letter.message.rong.BaseMsg;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.util.AudioPlyerUtil;
import com.cmcm.letter.util.DateUtil;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.letter.util.LetterVersionUtil;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.activity.GroupInfoEditActivity;
import com.cmcm.letter.view.ui.MoreRoundView;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.GotoUtil;
import com.cmcm.shorts.utils.UTCTimeHelper;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.personal.activity.LiveRecordActivity;
import com.cmcm.user.shop.ShopHelper;
import com.cmcm.user.view.FollowButton;
import com.cmcm.util.LocationUtil;
import com.cmcm.util.LogUtils;
import com.torrovex.tasksystem.banner.BannerItemData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LetterChatAdapter extends RecyclerView.Adapter implements LetterChatMessageHandler.IHandlerMsg {
    /**
     * The host activity. Several paths cast it to LetterChatAct (intent extras, liveEnterType,
     * atMeLayout, refreshHistory) or to Activity (dialogs, GroupInfoEditActivity, GotoUtil), so
     * the adapter has to be created with that activity rather than an application context.
     */
    Context context;
    /**
     * The header from addUserHeader or the group-creation row sits at index 0 when present. The
     * postionType 3 placeholder stays at the last index, because insertMessage adds before it. An
     * adapter position p maps to index size - 1 - p, so the placeholder is adapter position 0 and
     * scrolling to position 0 shows the newest end.
     */
    LinkedList<LetterChatInfo> messages = new LinkedList<LetterChatInfo>();
    /**
     * Used for scrolling and for findViewHolderForLayoutPosition in the send-status callbacks.
     * Rows not laid out at that moment are not touched there; they pick up the updated
     * LetterChatInfo fields on their next bind.
     */
    RecyclerView recyclerView;

    /**
     * Binds one row. The position is turned into a list index, the LetterChatInfo is stored as the
     * root tag, and holder.viewType (the value getItemViewType gave when the holder was created)
     * chooses the branch. Own-message branches load the avatar from selfAccount, while incoming
     * branches call bindCommonViews for nickname, avatar click and cached avatar. Most branches
     * end with bindDate. Some branches write parsed payload fields back into info, so binding
     * changes the row's LetterChatInfo as a side effect.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final LetterChatViewHolder holder = (LetterChatViewHolder) viewHolder;
        // the list is stored oldest-first, adapter positions start from the newest item
        final int dataPos = messages.size() - 1 - position;
        final LetterChatInfo info = messages.get(dataPos);
        // The tag is set before the null check so a recycled holder never keeps the previous
        // message as its tag. onSendResult and onMsgStatus compare this tag with their probe
        // before touching the holder, and a stale tag would let them update the wrong row.
        holder.rootView.setTag(info);
        if (info == null) {
            return;
        }

        // 16 dp label size for the own-message avatar. Branches that go through bindAvatarClick,
        // directly or via bindCommonViews, have it replaced with 12 dp.
        int avatarSize = DimenUtils.dpToPx(16.0F);
        switch (holder.viewType) {
            // Header row from addUserHeader. Avatar, level badge and verified mark come from
            // chatUser, while name, gender and follow state come from the header LetterChatInfo.
            // An avatar tap reports that header info through callBack.onItemClick.
            case 2: {
                int size = DimenUtils.dpToPx(16.0F);
                holder.avatarView.setLabelSize(size, size);
                holder.avatarView.setVirefiedType(chatUser.verifyType);
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callBack != null) {
                            callBack.onItemClick(info);
                        }
                    }
                });
                holder.avatarView.loadImage(chatUser.icon, R.drawable.default_icon);
                holder.userLevelBgView.setImageResource(AccountInfo.getCommonsCode((long) chatUser.level));
                holder.userLevelNumberView.setText(String.valueOf(chatUser.level));
                holder.userNameView.setText(info.uname);
                int genderIcon = AccountInfo.getGenderIcon(info.gender, 3);
                if (genderIcon != -1) {
                    holder.genderIconView.setVisibility(View.VISIBLE);
                    holder.genderIconView.setImageResource(genderIcon);
                } else {
                    holder.genderIconView.setVisibility(View.GONE);
                }
                final FollowButton followButton = holder.followButton;
                if (followButton == null && info == null) {
                    break;
                }
                // The state shown is computed from info.followType and is also stored as the
                // button tag. doFavor flips followType before its request, so a rebind after the
                // tap already shows the new state, and the request callback applies the same
                // computation.
                FollowButton.FollowStatus followStatus = AccountInfo.isFollowTypeActive(info.followType)
                        ? FollowButton.FollowStatus.FOLLOWING : FollowButton.FollowStatus.NOT_FOLLOW;
                followButton.setTag(followStatus);
                followButton.setPageType(FollowButton.PageType.LETTER_CHAT);
                followButton.setFollowStatus(followStatus);
                followButton.setOnFollowButtonListener(new FollowButton.OnFollowButtonListener() {
                    @Override
                    public void onFollowClick() {
                        doFavor(followButton, info);
                    }
                });
                break;
            }
            // Own text row: avatar and verified mark come from selfAccount, the bubble shows
            // info.content, and send state and retry come from updateSendStatus.
            case 257: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                // The text is replaced only when it differs from info.content, so rebinding an
                // unchanged row leaves the text view untouched. A null current text also skips the
                // update.
                CharSequence old = holder.contentTextView.getText();
                if (old != null && !(TextUtils.equals(old.toString(), info.content))) {
                    holder.contentTextView.setText(info.content);
                }
                // setOnClickListener makes the text view clickable although this listener does
                // nothing. The long-press behaviour comes from setLongClickListeners on the next
                // line.
                holder.contentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                setLongClickListeners(holder.contentLayout, holder.contentTextView, info);
                // Own plain rows use updateSendStatus, which drives the small progress bar, error
                // text and retry. The media rows below use updateTextSendStatus, which also
                // handles the progress overlay, cancel icon and resume layout.
                updateSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Own picture row. The extra1 payload gives the remote URI and the image size, and the
            // picture view is resized from that size. The progress overlay starts hidden and
            // appears again only when loading the image fails.
            case 258: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                holder.progressLayout.setVisibility(View.GONE);
                String path = null;
                MessageTools.ImgMsg imgMsg = MessageTools.parseImgMsg(info.extra1);
                if (imgMsg != null) {
                    path = imgMsg.remoteUri;
                    new StringBuilder().append(imgMsg.width).append("  ").append(imgMsg.height);
                }
                new StringBuilder("22222211111 XRoundRectImageView.this= ").append(holder.contentPictureView.hashCode());
                // Only the longer side is clamped between 90 dp and 145 dp; the shorter side
                // follows the aspect ratio and can end up below 90 dp. With 2 px per dp (min 180
                // px, max 290 px), 1000x500 gives 290x145, 100x50 gives 180x90, and 600x1200 gives
                // 145x290. A square image takes the portrait branch. Without a valid size the view
                // keeps the layout params the holder already had.
                if (imgMsg != null && imgMsg.width > 0 && imgMsg.height > 0) {
                    int limitMax = DimenUtils.dpToPx(145.0F);
                    int limitMin = DimenUtils.dpToPx(90.0F);
                    float targetWidth;
                    float targetHeight;
                    if (imgMsg.width > imgMsg.height) {
                        targetWidth = imgMsg.width > limitMax ? limitMax : imgMsg.width;
                        if (targetWidth < limitMin) {
                            targetWidth = limitMin;
                        }
                        targetHeight = (float) imgMsg.height / imgMsg.width * targetWidth;
                    } else {
                        targetHeight = imgMsg.height > limitMax ? limitMax : imgMsg.height;
                        if (targetHeight < limitMin) {
                            targetHeight = limitMin;
                        }
                        targetWidth = (float) imgMsg.width / imgMsg.height * targetHeight;
                    }
                    holder.contentPictureView.setScaleTypes(ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_CROP);
                    holder.contentPictureView.setLayoutParams(new LinearLayout.LayoutParams((int) targetWidth, (int) targetHeight));
                }
                // The callbacks capture this holder and toggle its progress overlay: hidden after
                // a successful load, visible after a failure.
                holder.contentPictureView.loadImage(path, R.drawable.chat_pic_bg, new Commons.preloadImageCallback() {
                    @Override
                    public void onLoaded(String url, View view, Bitmap bitmap) {
                        holder.progressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailed(String url, View view, FailReason failReason) {
                        holder.progressLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Long press is enabled here. A tap opens BigPictureActivity with the raw extra1
                // payload, as setItemClick does for view types 258 and 514.
                setItemClick(holder.viewType, holder.contentLayout, info, true);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            case 259: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                String capUrl = null;
                VidInfo vidInfo = MessageTools.parseVidInfo(info.extra1);
                if (vidInfo != null) {
                    capUrl = "file://" + vidInfo.coverLocPath;
                    holder.timeDuringView.setText(UTCTimeHelper.formatDuration(vidInfo.duration) + "");
                }

                holder.contentPictureView.setScaleTypes(ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_CROP);
                holder.contentPictureView.loadImage(capUrl, R.drawable.chat_pic_bg, null);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Own voice row. The voice view is bound as playing only when audioInfo refers to this
            // very LetterChatInfo object (reference comparison) and its playing flag is set, so
            // other rows bound during playback show the idle state. audioDisabled is passed on as
            // well.
            case 260: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                new StringBuilder().append(position).append(" isplay:").append(audioInfo != null && audioInfo.chatInfo == info && audioInfo.playing);
                if (audioInfo != null && audioInfo.chatInfo == info && audioInfo.playing) {
                    holder.audioPlayView.bind(info, true, audioDisabled);
                } else {
                    holder.audioPlayView.bind(info, false, audioDisabled);
                }
                setItemClick(holder.viewType, holder.audioBoxLayout, info, true);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Own share row. The parsed live payload is copied into info.videoId, content and
            // videoSrc, which the text view shows below and setItemClick's tap handler reads
            // later. Without a payload these fields keep their earlier values and the cover URL
            // stays null.
            case 261: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                MessageTools.LiveMsg liveMsg = MessageTools.parseLiveMsg(info.extra1);
                String coverUrl = null;
                if (liveMsg != null) {
                    info.videoId = liveMsg.videoId;
                    info.content = liveMsg.title;
                    info.videoSrc = liveMsg.videoSrc;
                    coverUrl = liveMsg.cover;
                }
                holder.roundPictureView.loadImage(coverUrl, R.drawable.chat_msg_head_default, null);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                bindLiveFlag(holder, info, liveMsg);
                holder.contentTextView.setText(info.content);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Group-creation row, inserted by the constructor when the msg_chat_first extra is
            // set. Its button reacts only when the row was bound at adapter position 0, and it
            // passes the rid of the last list element to GroupInfoEditActivity as the group id.
            case 769: {
                holder.groupAvatarView.loadImage(chatUser.icon, R.drawable.chat_msg_head_default);
                holder.perfectInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position == 0) {
                            String groupId = messages.get(messages.size() - 1).rid;
                            GroupInfoEditActivity.start((Activity) context, groupId, 0);
                        }
                    }
                });
                break;
            }
            // Own greeting row. The picture comes from the sender cache for info.sid and is
            // skipped when that sender is not cached. The greeting text is the chat_greet format
            // filled with info.uname, and the content text view is hidden.
            case 262: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                UserInfo uinfo = userInfoMap.get(info.sid);
                if (uinfo != null) {
                    holder.roundPictureView.loadImage(uinfo.icon, R.drawable.chat_msg_head_default, null);
                }
                holder.greetWordView.setText(String.format(context.getResources().getString(R.string.chat_greet), info.uname));
                holder.contentTextView.setVisibility(View.GONE);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // The own avatar is loaded after bindCardInfo because bindCardInfo writes the card
            // cover into the same avatarView. Swapping the order would leave the card cover in
            // place.
            case 263: {
                bindCardInfo(holder, info, true);
                // 右边显示自己头像
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                break;
            }
            // Own gift row. The gift payload is parsed from info.extra rather than extra1,
            // matching appendMessage, which stores the payload of type 24 messages in extra. When
            // the payload or its gift info is missing, the gift views are not written.
            case 264: {
                MessageTools.ChatGiftMsg chatGiftMsg = MessageTools.parseChatGiftMsg(info.extra);
                if (chatGiftMsg != null && chatGiftMsg.giftInfo != null) {
                    holder.giftExpView.setText("+" + chatGiftMsg.addExg);
                    holder.giftImageView.loadImage(chatGiftMsg.giftInfo.img, R.drawable.transparent_drawable);
                    holder.giftTitleView.setText(chatGiftMsg.giftInfo.name);
                }
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                setItemClick(holder.viewType, holder.contentLayout, info, true);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // System notice row (incoming types 1048584 and 1048586 in getItemViewType). Only the
            // text is bound, with no avatar, date or click handling.
            case 768: {
                holder.sysNoticeView.setText(info.content);
                break;
            }
            // Own thanks row. The cover comes from the thanks payload in extra, and null or empty
            // content is normalised to an empty string before it is shown. Taps go through
            // setItemClick, which opens a short video only for thanks payload type 1 with a feed
            // id.
            case 272: {
                MessageTools.ThanksMsg tMsg = MessageTools.parseThanksMsg(info.extra);
                String coverUrl = null;
                if (tMsg != null) {
                    coverUrl = tMsg.coverUrl;
                }
                holder.roundPictureView.loadImage(coverUrl, R.drawable.chat_pic_bg, null);

                if (TextUtils.isEmpty(info.content)) {
                    info.content = "";
                }
                holder.contentTextView.setText(info.content);
                // 右边显示自己头像
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                updateTextSendStatus(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Row used for every message of a chat with chatType 2, except rectangular sub-type 3
            // messages, which getItemViewType sends to 770. The first block chooses which of the
            // text view, skip-button layout and custom area is visible; the second block fills
            // them.
            case 512: {
                setLongClickListeners(holder.contentLayout, holder.contentTextView, info);
                if (holder != null && info != null) {
                    bindNickname(holder, info);
                    // Visibility is switched only for messages that pass the protocol-version and
                    // source checks. For other messages the three views keep the visibility the
                    // holder already had.
                    if (holder != null && info != null && LetterVersionUtil.isProtocolAtLeast(info.miniversion)
                            && LetterVersionUtil.isSupportedSource(info.sid, info.type)) {
                        if (info.type == 1) {
                            holder.contentTextView.setVisibility(View.VISIBLE);
                            holder.skipLayout.setVisibility(View.GONE);
                            holder.otherContentView.setVisibility(View.GONE);
                        } else if (info.type == 2) {
                            holder.contentTextView.setVisibility(View.VISIBLE);
                            holder.skipLayout.setVisibility(View.VISIBLE);
                            holder.otherContentView.setVisibility(View.GONE);
                        } else if (isSysType(info.type)) {
                            holder.contentTextView.setVisibility(View.GONE);
                            holder.skipLayout.setVisibility(View.GONE);
                            holder.otherContentView.setVisibility(View.VISIBLE);
                        } else if (info.type == 5) {
                            if (info.mImageTextMsg == null || !LetterVersionUtil.isSysImageText(info.mImageTextMsg.type)) {
                                holder.contentTextView.setVisibility(View.VISIBLE);
                                holder.skipLayout.setVisibility(View.GONE);
                                holder.otherContentView.setVisibility(View.GONE);
                            } else {
                                holder.contentTextView.setVisibility(View.GONE);
                                holder.skipLayout.setVisibility(View.GONE);
                                holder.otherContentView.setVisibility(View.VISIBLE);
                            }
                        } else if (info.type == 6) {
                            if (info.mRectImageAndText == null || !LetterVersionUtil.isRectImageText(info.mRectImageAndText.type)) {
                                holder.contentTextView.setVisibility(View.VISIBLE);
                                holder.skipLayout.setVisibility(View.GONE);
                                holder.otherContentView.setVisibility(View.GONE);
                            } else {
                                holder.contentTextView.setVisibility(View.GONE);
                                holder.skipLayout.setVisibility(View.GONE);
                                holder.otherContentView.setVisibility(View.VISIBLE);
                            }
                        } else if (info.type == 7) {
                            if (info.mRoundImageAndText == null || !LetterVersionUtil.isRoundImageText(info.mRoundImageAndText.type)) {
                                holder.contentTextView.setVisibility(View.VISIBLE);
                                holder.skipLayout.setVisibility(View.GONE);
                                holder.otherContentView.setVisibility(View.GONE);
                            } else {
                                holder.contentTextView.setVisibility(View.GONE);
                                holder.skipLayout.setVisibility(View.GONE);
                                holder.otherContentView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.contentTextView.setVisibility(View.VISIBLE);
                            holder.skipLayout.setVisibility(View.GONE);
                            holder.otherContentView.setVisibility(View.GONE);
                        }
                    }
                    // System senders get verified type 3 and a built-in icon chosen by
                    // MessageConst from info.sid instead of a downloaded avatar. bindAvatarClick,
                    // called just before, has already set the 12 dp label size and the click
                    // handlers.
                    bindAvatarClick(holder, info);
                    holder.avatarView.setVirefiedType(3);
                    holder.avatarView.setImageResource(MessageConst.getSystemIcon(info.sid));
                    if (holder != null && info != null) {
                        holder.contentTextView.setTag(info);
                        holder.contentTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                        // Content follows the message type. Unsupported messages get the
                        // unsupported-type text, 1 is plain text, and 2 adds one skip label per
                        // SysSkipInfo. Types 3 and 4 inflate the level and verified cards, and 5,
                        // 6 and 7 inflate the image-text, rectangular and round layouts. Types 3
                        // to 7 leave the custom area unchanged when their parsed object is null.
                        if (!LetterVersionUtil.isChatInfoSupported(info)) {
                            holder.contentTextView.setText(context.getString(R.string.letter_unsupport_msg_type));
                        } else if (info.type == 1) {
                            holder.contentTextView.setText(info.content);
                        } else if (info.type == 2) {
                            holder.contentTextView.setText(info.content);
                            bindSysSkipInfos(holder.skipLayout, info, info.severTime);
                        } else if (isSysType(info.type)) {
                            ViewGroup otherContentView = holder.otherContentView;
                            if (otherContentView != null && info != null) {
                                if (info.type == 3) {
                                    LetterChatInfo.LevelMsg levelMsg = info.mLevelMsg;
                                    if (levelMsg != null) {
                                        // The custom area belongs to the recycled holder, so its
                                        // old children are removed before the new card is
                                        // inflated. Without this, each rebind would stack another
                                        // card into it.
                                        otherContentView.removeAllViews();
                                        View levelView = LayoutInflater.from(context).inflate(R.layout.letter_sys_level, null);
                                        ((ImageView) levelView.findViewById(R.id.letter_sys_level_icon))
                                                .setImageResource(AccountInfo.getLevelIconRes(levelMsg.level));
                                        ((TextView) levelView.findViewById(R.id.letter_sys_level_tv))
                                                .setText("" + levelMsg.level);
                                        levelView.findViewById(R.id.letter_sys_details);
                                        ((TextView) levelView.findViewById(R.id.letter_sys_details_text))
                                                .setText(context.getString(R.string.letter_sys_skip_detail));
                                        levelView.setTag(info);
                                        // The shared itemClickListener reads the tag set just
                                        // above. Type 3 opens LevelActivity and type 4 opens a
                                        // fixed web page.
                                        levelView.setOnClickListener(itemClickListener);
                                        otherContentView.addView(levelView);
                                    }
                                } else if (info.type == 4) {
                                    LetterChatInfo.VerifiedMsg verifiedMsg = info.mVerifiedMsg;
                                    if (verifiedMsg != null) {
                                        otherContentView.removeAllViews();
                                        View verifiedView = LayoutInflater.from(context).inflate(R.layout.letter_sys_verified, null);
                                        ImageView verifiedIcon = (ImageView) verifiedView.findViewById(R.id.letter_sys_verified_icon);
                                        if (AccountInfo.isVerified(verifiedMsg.isVerified)) {
                                            verifiedIcon.setImageResource(AccountInfo.getVerifiedIcon(verifiedMsg.isVerified));
                                        } else {
                                            verifiedIcon.setVisibility(View.GONE);
                                        }
                                        verifiedView.findViewById(R.id.letter_sys_details);
                                        ((TextView) verifiedView.findViewById(R.id.letter_sys_details_text))
                                                .setText(context.getString(R.string.letter_sys_skip_detail));
                                        verifiedView.setTag(info);
                                        verifiedView.setOnClickListener(itemClickListener);
                                        otherContentView.addView(verifiedView);
                                    }
                                }
                            }
                        } else if (info.type == 5) {
                            ViewGroup otherContentView = holder.otherContentView;
                            if (otherContentView != null && info != null) {
                                LetterChatInfo.ImageTextMsg imageTextMsg = info.mImageTextMsg;
                                if (imageTextMsg != null) {
                                    otherContentView.removeAllViews();
                                    View imageTextView = LayoutInflater.from(context).inflate(R.layout.letter_sys_img_text, null);
                                    imageTextView.setTag(info);
                                    otherContentView.addView(imageTextView);
                                    ViewGroup.LayoutParams layoutParams = imageTextView.getLayoutParams();
                                    // The card and its background are 250 dp wide, and the
                                    // background height keeps the image's aspect ratio. With 2 px
                                    // per dp the width is 500 px, so a 1000x600 image gives 500 /
                                    // 1000 * 600 = 300 px. A missing or zero size falls back to
                                    // 120 dp (240 px).
                                    layoutParams.width = DimenUtils.dpToPx(250.0F);
                                    imageTextView.setLayoutParams(layoutParams);
                                    TextView titleView = (TextView) imageTextView.findViewById(R.id.letter_sys_img_text_title);
                                    TextView timeView = (TextView) imageTextView.findViewById(R.id.letter_sys_img_text_time);
                                    final ImageView bgView = (ImageView) imageTextView.findViewById(R.id.letter_sys_img_text_bg);
                                    LinearLayout.LayoutParams bgParams = (LinearLayout.LayoutParams) bgView.getLayoutParams();
                                    bgParams.width = DimenUtils.dpToPx(250.0F);
                                    bgParams.height = imageTextMsg.width > 0 && imageTextMsg.height > 0
                                            ? (int) (bgParams.width * 1.0F / imageTextMsg.width * imageTextMsg.height)
                                            : DimenUtils.dpToPx(120.0F);
                                    bgView.setLayoutParams(bgParams);
                                    TextView imageTextContentView = (TextView) imageTextView.findViewById(R.id.letter_sys_img_text_content);
                                    View detailsView = imageTextView.findViewById(R.id.letter_sys_details);
                                    setSkipText((TextView) imageTextView.findViewById(R.id.letter_sys_details_text), imageTextMsg.skipInfo);
                                    // The card gets itemClickListener, and through it
                                    // onSysSkipClick, only when skipInfo exists and its type is
                                    // not -1. Otherwise the details row is hidden.
                                    if (imageTextMsg.skipInfo != null && imageTextMsg.skipInfo.type != -1) {
                                        imageTextView.setOnClickListener(itemClickListener);
                                    } else {
                                        detailsView.setVisibility(View.GONE);
                                    }
                                    titleView.setText(imageTextMsg.title);
                                    timeView.setText(DateUtil.dateTimeFormat.format(Long.valueOf(info.severTime)));
                                    // For sub-type 2 neither the background image nor the summary
                                    // is set. Other sub-types load the image at the size computed
                                    // above and show the summary text.
                                    if (imageTextMsg.type == 2) {
                                        TextUtils.isEmpty(imageTextMsg.extend);
                                    } else {
                                        // The bitmap is loaded asynchronously at the background's
                                        // target size and applied in the callback only when it is
                                        // non-null. A failure leaves bgView as inflated.
                                        Commons.loadScaledBitmap(imageTextMsg.image,
                                                new ImageSize(bgParams.width, bgParams.height), true,
                                                new Commons.preloadImageCallback() {
                                                    @Override
                                                    public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                                                        if (loadedImage != null) {
                                                            bgView.setImageBitmap(loadedImage);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailed(String imageUri, View view, FailReason failReason) {
                                                    }
                                                });
                                        imageTextContentView.setText(imageTextMsg.summary);
                                    }
                                }
                            }
                        } else if (info.type == 6) {
                            ViewGroup otherContentView = holder.otherContentView;
                            if (otherContentView != null && info != null) {
                                LetterChatInfo.RectImageAndText rectImageAndText = info.mRectImageAndText;
                                if (rectImageAndText != null) {
                                    otherContentView.removeAllViews();
                                    View rectView = LayoutInflater.from(context).inflate(R.layout.letter_sys_rect_image_and_text, null);
                                    final ImageView rectImageView = (ImageView) rectView.findViewById(R.id.sys_rect_image_and_text_img);
                                    ((TextView) rectView.findViewById(R.id.sys_rect_image_and_text_content)).setText(info.content);
                                    FrameLayout imgContainer = (FrameLayout) rectView.findViewById(R.id.sys_rect_image_and_text_img_container);
                                    rectView.findViewById(R.id.letter_sys_details);
                                    setSkipText((TextView) rectView.findViewById(R.id.letter_sys_details_text), rectImageAndText.skipInfo);
                                    rectView.setTag(info);
                                    rectView.setOnClickListener(itemClickListener);
                                    otherContentView.addView(rectView);
                                    // Rectangular sub-type 1 shows the app icon plus a level badge
                                    // whose number is read from the level field of the extend
                                    // JSON. optLong yields 0 when the field is missing. Malformed
                                    // JSON is caught and printed, leaving the badge unset.
                                    if (rectImageAndText.type == 1) {
                                        imgContainer.setVisibility(View.VISIBLE);
                                        rectImageView.setImageResource(R.drawable.live_me_icon);
                                        // attachToRoot true adds the point container to
                                        // imgContainer at once, which the findViewById call on
                                        // imgContainer below depends on. rectView is freshly
                                        // inflated on each bind, so the container does not
                                        // accumulate copies.
                                        LayoutInflater.from(context).inflate(R.layout.letter_sys_point_container, imgContainer, true);
                                        ImageView levelIcon = (ImageView) imgContainer.findViewById(R.id.letter_sys_level_icon);
                                        if (!TextUtils.isEmpty(rectImageAndText.extend)) {
                                            try {
                                                long level = new JSONObject(rectImageAndText.extend).optLong("level");
                                                levelIcon.setImageResource(AccountInfo.getLevelIconRes(level));
                                                ((TextView) imgContainer.findViewById(R.id.letter_sys_level_tv))
                                                        .setText(String.valueOf(level));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (rectImageAndText.type == 2) {
                                        // Sub-type 2 hides the image container and asks ShopHelper
                                        // for an image URL, using the bid and pid fields of the
                                        // extend JSON.
                                        imgContainer.setVisibility(View.GONE);
                                        if (!TextUtils.isEmpty(rectImageAndText.extend)) {
                                            try {
                                                JSONObject extraObject = new JSONObject(rectImageAndText.extend);
                                                String bid = extraObject.optString("bid");
                                                String pid = extraObject.optString("pid");
                                                extraObject.optString("uid");
                                                if (rectImageView != null) {
                                                    // The callback shows the image only for code 1 with
                                                    // a String stored under URL_KEY, and posts the
                                                    // ImageLoader call to the main thread.
                                                    ShopHelper.fetchImageUrl(bid, pid, new ShopHelper.GetImageUrlCallback() {
                                                        @Override
                                                        public void onImageUrlFetched(HashMap<String, String> map, int code) {
                                                            final Object object = map.get(ShopHelper.URL_KEY);
                                                            if (code == 1 && object instanceof String) {
                                                                MainThreadHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ImageLoader.getInstance().displayImage((String) object, rectImageView);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (rectImageAndText.type == 3) {
                                        new BaseTracerImpl("shorts_video_topnotify")
                                                .put("videoid", rectImageAndText.skipInfo.feedId).put("action", 1).report();
                                    }
                                }
                            }
                        } else if (info.type == 7) {
                            ViewGroup otherContentView = holder.otherContentView;
                            if (otherContentView != null && info != null) {
                                LetterChatInfo.RoundImageAndText roundImageAndText = info.mRoundImageAndText;
                                if (roundImageAndText != null) {
                                    // Round sub-type: the avatars come from
                                    // roundImageAndText.users through MoreRoundView, the text from
                                    // info.content, and the skip label from setSkipText. Taps go
                                    // through itemClickListener to onSysSkipClick.
                                    otherContentView.removeAllViews();
                                    View roundView = LayoutInflater.from(context).inflate(R.layout.letter_sys_round_image_and_text, null);
                                    TextView roundContentView = (TextView) roundView.findViewById(R.id.sys_round_image_and_text_content);
                                    ((MoreRoundView) roundView.findViewById(R.id.sys_rect_image_and_text_img_more_round))
                                            .setUsers(roundImageAndText.users);
                                    if (!TextUtils.isEmpty(roundImageAndText.extend)) {
                                        try {
                                            new JSONObject(roundImageAndText.extend).optInt("count");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    roundContentView.setText(info.content);
                                    roundView.findViewById(R.id.letter_sys_details);
                                    setSkipText((TextView) roundView.findViewById(R.id.letter_sys_details_text), roundImageAndText.skipInfo);
                                    roundView.setTag(info);
                                    roundView.setOnClickListener(itemClickListener);
                                    otherContentView.addView(roundView);
                                }
                            }
                        } else {
                            if (holder.contentTextView != null) {
                                holder.contentTextView.setText(context.getString(R.string.letter_unsupport_msg_type));
                            }
                        }
                    }
                }
                // The date is bound for every system message, including ones whose content was
                // shown as unsupported.
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming text row. It is also the fallback for incoming types that getItemViewType
            // does not map, and for type 26 messages whose parsed type is not 1, own ones
            // included.
            case 513: {
                setLongClickListeners(holder.contentLayout, holder.contentTextView, info);
                if (holder != null && info != null) {
                    bindNickname(holder, info);
                    if (holder != null && info != null) {
                        holder.contentTextView.setVisibility(View.VISIBLE);
                        holder.skipLayout.setVisibility(View.GONE);
                        holder.otherContentView.setVisibility(View.GONE);
                    }
                    bindAvatarClick(holder, info);
                    bindVerified(holder, info);
                    TextView contentTextView = holder.contentTextView;
                    if (contentTextView != null && info != null) {
                        contentTextView.setTag(info);
                        contentTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                        String content;
                        // Only types 1, 1048577 and 2 are shown as text, and only when the message
                        // version and chat type pass LetterVersionUtil. Anything else that lands
                        // on this layout shows the unsupported-type string.
                        if (LetterVersionUtil.isVersionAtLeast(info.miniversion)
                                && LetterVersionUtil.isMsgSupported(chatType, info.type)) {
                            if (info.type == 1 || info.type == 1048577) {
                                content = info.content;
                            } else if (info.type == 2) {
                                content = info.content;
                            } else {
                                content = context.getString(R.string.letter_unsupport_msg_type);
                            }
                        } else {
                            content = context.getString(R.string.letter_unsupport_msg_type);
                        }
                        contentTextView.setText(content);
                    }
                }
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming voice row with the same playing-state rule as the own voice row. A tap
            // through setItemClick calls playVoice with 516, which also marks an unheard voice as
            // heard and enables auto-play of the next unheard one.
            case 516: {
                holder.avatarView.loadImage(selfAccount.headImgUrl, R.drawable.default_icon);
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(selfAccount.is_verified);
                new StringBuilder().append(position).append(" isplay:").append(audioInfo != null && audioInfo.chatInfo == info && audioInfo.playing);
                if (audioInfo != null && audioInfo.chatInfo == info && audioInfo.playing) {
                    holder.audioPlayView.bind(info, true, audioDisabled);
                } else {
                    holder.audioPlayView.bind(info, false, audioDisabled);
                }
                setItemClick(holder.viewType, holder.audioBoxLayout, info, true);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming video row. Unlike the own video row, the cover is the remote coverUrl, and
            // a tap opens the remote vidUrl; the tap does nothing when the payload has no URL.
            case 515: {
                bindCommonViews(holder, info);
                String coverUrl = null;
                VidInfo vidInfo = MessageTools.parseVidInfo(info.extra1);
                if (vidInfo != null) {
                    coverUrl = vidInfo.coverUrl;
                    holder.timeDuringView.setText(UTCTimeHelper.formatDuration(vidInfo.duration) + "");
                }
                holder.contentPictureView.setScaleTypes(ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_CROP);
                holder.contentPictureView.loadImage(coverUrl, R.drawable.chat_pic_bg, null);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming picture row with the same clamping as the own picture row, but without the
            // progress overlay or load callback. The resize happens only when a payload was
            // parsed.
            case 514: {
                String path = null;
                MessageTools.ImgMsg imgMsg = MessageTools.parseImgMsg(info.extra1);
                if (imgMsg != null) {
                    path = imgMsg.remoteUri;
                    if (imgMsg.width > 0 && imgMsg.height > 0) {
                        int limitMax = DimenUtils.dpToPx(145.0F);
                        int limitMin = DimenUtils.dpToPx(90.0F);
                        float targetWidth;
                        float targetHeight;
                        if (imgMsg.width > imgMsg.height) {
                            targetWidth = imgMsg.width > limitMax ? limitMax : imgMsg.width;
                            if (targetWidth < limitMin) {
                                targetWidth = limitMin;
                            }
                            targetHeight = (float) imgMsg.height / imgMsg.width * targetWidth;
                        } else {
                            targetHeight = imgMsg.height > limitMax ? limitMax : imgMsg.height;
                            if (targetHeight < limitMin) {
                                targetHeight = limitMin;
                            }
                            targetWidth = (float) imgMsg.width / imgMsg.height * targetHeight;
                        }
                        holder.contentPictureView.setScaleTypes(ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_CROP);
                        holder.contentPictureView.setLayoutParams(new LinearLayout.LayoutParams((int) targetWidth, (int) targetHeight));
                    }
                }
                holder.contentPictureView.loadImage(path, R.drawable.chat_pic_bg, null);
                setItemClick(holder.viewType, holder.contentLayout, info, true);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming share row. The payload is copied into info as in the own share row, then
            // bindLiveFlag styles the row by message type and bindCommonViews adds nickname,
            // avatar click and cached avatar.
            case 517: {
                MessageTools.LiveMsg liveMsg = MessageTools.parseLiveMsg(info.extra1);
                String coverUrl = null;
                if (liveMsg != null) {
                    info.videoId = liveMsg.videoId;
                    info.content = liveMsg.title;
                    info.videoSrc = liveMsg.videoSrc;
                    coverUrl = liveMsg.cover;
                }
                holder.roundPictureView.loadImage(coverUrl, R.drawable.chat_msg_head_default, null);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                bindLiveFlag(holder, info, liveMsg);
                holder.contentTextView.setText(info.content);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming greeting row. The picture and the view_her_page text appear only when the
            // sender is in the cache. A tap opens the sender's profile through AnchorAct.
            case 518: {
                UserInfo user = userInfoMap.get(info.sid);
                if (user != null) {
                    holder.roundPictureView.loadImage(user.icon, R.drawable.chat_msg_head_default, null);
                    holder.contentTextView.setText(context.getResources().getString(R.string.view_her_page));
                }
                holder.greetWordView.setText(String.format(context.getResources().getString(R.string.chat_greet), info.uname));
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Tip row: the report and block words are looked up inside the full tip string and
            // turned into coloured clickable spans. A TextView delivers ClickableSpan taps only
            // with a movement method such as LinkMovementMethod, hence the setMovementMethod call.
            case 519: {
                if (holder != null && holder.letterTipView != null && info != null) {
                    holder.letterTipView.setMovementMethod(LinkMovementMethod.getInstance());
                    String tip = context.getResources().getString(R.string.letter_chat_tip_all);
                    String reportContent = this.context.getResources().getString(R.string.letter_chat_tip_report);
                    String blackContent = this.context.getResources().getString(R.string.letter_chat_tip_block);
                    int reportPos = tip.indexOf(reportContent);
                    int blackPos = tip.indexOf(blackContent);
                    // If either word is not found in the tip, the text view is not set at all and
                    // keeps its current text.
                    if (reportPos != -1 && blackPos != -1) {
                        SpannableStringBuilder style = new SpannableStringBuilder(tip);
                        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ef58fb")), reportPos, reportPos + reportContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Each span covers [pos, pos + length) with SPAN_INCLUSIVE_EXCLUSIVE. The
                        // report span calls requestReportUserInfo and the block span opens the
                        // block dialog.
                        style.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                requestReportUserInfo();
                            }
                        }, reportPos, reportPos + reportContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ef58fb")), blackPos, blackPos + blackContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        style.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                showBlockDialog();
                            }
                        }, blackPos, blackPos + blackContent.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.letterTipView.setText(style);
                    }
                }
                break;
            }
            // Incoming card. bindCardInfo(false) uses the shared cardAccount and builds it from
            // chatUser or the cache only when it is still null or holds the own account.
            case 520: {
                bindCardInfo(holder, info, false);
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming gift row. The payload is handled as in the own gift row, long press is
            // enabled through setItemClick, and the sender views come from bindCommonViews.
            case 521: {
                MessageTools.ChatGiftMsg chatGiftMsg = MessageTools.parseChatGiftMsg(info.extra);
                if (chatGiftMsg != null && chatGiftMsg.giftInfo != null) {
                    holder.giftExpView.setText("+" + chatGiftMsg.addExg);
                    holder.giftImageView.loadImage(chatGiftMsg.giftInfo.img, R.drawable.transparent_drawable);
                    holder.giftTitleView.setText(chatGiftMsg.giftInfo.name);
                }
                setItemClick(holder.viewType, holder.contentLayout, info, true);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Incoming thanks row. Unlike the own thanks row, the text is set before the empty
            // check, so the normalisation affects only later reads of info.content.
            case 528: {
                MessageTools.ThanksMsg tMsg = MessageTools.parseThanksMsg(info.extra);
                String coverUrl = null;
                if (tMsg != null) {
                    coverUrl = tMsg.coverUrl;
                }
                holder.roundPictureView.loadImage(coverUrl, R.drawable.chat_pic_bg, null);
                holder.contentTextView.setText(info.content);
                if (TextUtils.isEmpty(info.content)) {
                    info.content = "";
                }
                setItemClick(holder.viewType, holder.contentLayout, info, false);
                bindCommonViews(holder, info);
                bindDate(holder.dateView, info);
                break;
            }
            // Rectangular system video row, chosen by getItemViewType when a chatType 2 message
            // carries rectangular sub-type 3. That check ensures mRectImageAndText is non-null
            // here. Its image, title and skip label are bound directly, with " >" appended to the
            // label.
            case 770: {
                holder.avatarView.setLabelSize(avatarSize, avatarSize);
                holder.avatarView.setVirefiedType(3);
                holder.avatarView.setImageResource(MessageConst.getSystemIcon(info.sid));
                ImageLoader.getInstance().displayImage(info.mRectImageAndText.image, holder.videoCaptureView);
                holder.titleView.setText(info.mRectImageAndText.title);
                holder.skipTextView.setText(info.mRectImageAndText.skipInfo.text + " >");
                bindDate(holder.dateView, info);
                // The whole row is the tap target and reports position 1 to onSysSkipClick, the
                // same value itemClickListener uses for the other system cards.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSysSkipClick(info, info.mRectImageAndText.skipInfo, 1, info.severTime);
                    }
                });
                break;
            }
            default: {
                break;
            }
        }

        // In chatType 2 each bind records the row in displayedMessages. recordDisplayed skips the
        // header and placeholder and drops repeats with the same server time.
        if (chatType == 2) {
            recordDisplayed(info);
        }
    }

    /**
     * Host callbacks. onItemClick and onItemLongClick come from avatar taps and long presses.
     * onBeforeFollow and onAfterFollow bracket the follow request started from the header row.
     */
    public static interface ILetterChatAdapterCallBack {
        void onItemClick(LetterChatInfo chatInfo);

        void onItemLongClick(LetterChatInfo chatInfo);

        void onBeforeFollow();

        void onAfterFollow();
    }

    /**
     * Fills a profile card. cardAccount is one field shared by every card row. A right-hand card
     * sets it to the own account, and a left-hand card builds it from the chat user only while it
     * is still null or holds the own account.
     */
    private void bindCardInfo(final LetterChatViewHolder holder, final LetterChatInfo info, boolean right) {
        // A missing card payload becomes an empty CardMsg, so the counts and address still bind
        // with its default values instead of the method stopping.
        MessageTools.CardMsg cardMsg = MessageTools.parseCardMsg(info.extra);
        if (cardMsg == null) {
            cardMsg = new MessageTools.CardMsg();
        }
        if (right) {
            cardAccount = selfAccount;
        } else {
            if (cardAccount == null || cardAccount == selfAccount) {
                UserInfo uinfo = chatUser;
                if (uinfo == null) {
                    uinfo = userInfoMap.get(info.sid);
                }
                // With neither chatUser nor a cached sender there is nothing to build an account
                // from. The card views are left as they were and no click handler is set.
                if (uinfo == null) {
                    return;
                }
                cardAccount = new AccountInfo();
                cardAccount.cover = uinfo.icon;
                cardAccount.uid = uinfo.userId;
                cardAccount.nickName = uinfo.userNickName;
                cardAccount.mUserLevel = uinfo.level;
                cardAccount.gender = "" + uinfo.userSex;
                cardAccount.age = "" + uinfo.age;
                cardAccount.isHideLocation = false;
            }
        }
        // From here the identity part (avatar, name, gender, age, level) comes from cardAccount.
        // The fan and following counts and the address come from this message's card payload.
        holder.avatarView.loadImage(cardAccount.cover, R.drawable.chat_msg_head_default);
        holder.contentTextView.setText(context.getResources().getString(R.string.view_his_page));
        holder.nicknameView.setText(cardAccount.nickName);
        int genderIcon = AccountInfo.getGenderIcon(cardAccount.gender, 3);
        if (genderIcon != -1) {
            holder.genderImageView.setVisibility(View.VISIBLE);
            holder.genderImageView.setImageResource(genderIcon);
        } else {
            holder.genderImageView.setVisibility(View.GONE);
        }
        // Age is written only when it is non-empty.
        if (cardAccount.age != null && !TextUtils.isEmpty(cardAccount.age)) {
            holder.ageView.setText(cardAccount.age);
        }
        holder.levelView.setVisibility(View.VISIBLE);
        holder.levelView.setBackgroundResource(AccountInfo.getCommonsCode(cardAccount.mUserLevel));
        holder.levelView.setText(cardAccount.mUserLevel + "");
        holder.fansView.setText(cardMsg.followerCount + "");
        holder.followView.setText(cardMsg.followingCount + "");
        // When the account hides its location, the address reads as unknown whatever the payload
        // says.
        if (cardAccount.isHideLocation) {
            holder.addressLayout.setVisibility(View.VISIBLE);
            holder.addressView.setText(context.getString(R.string.nearby_header_location_unknown));
        } else {
            StringBuffer addr = new StringBuffer();
            // The address shown is the text after the first comma, cut to 15 characters plus
            // "...". For example "A,BCDEFGHIJKLMNOPQ" gives "BCDEFGHIJKLMNOP...". An address
            // without a comma, or whose first comma is at index 0, contributes an empty part.
            if (cardMsg.addr != null && !TextUtils.isEmpty(cardMsg.addr)) {
                String temp = "";
                int firstCommaposition = cardMsg.addr.indexOf(",");
                if (firstCommaposition > 0 && cardMsg.addr.length() > firstCommaposition) {
                    temp = cardMsg.addr.substring(cardMsg.addr.indexOf(",") + 1);
                }
                if (temp == null) {
                    temp = "";
                }
                if (temp.length() > 15) {
                    temp = temp.substring(0, 15) + "...";
                    addr.append(temp);
                } else {
                    addr.append(temp);
                }
                // A latitude or longitude equal to 0 or 404 replaces the whole address with the
                // unknown-location text. For the own card 0km is appended. For other users the
                // value from distanceMeters to the last known device location is appended with a
                // km suffix, and nothing is appended when no location is known.
                if (cardMsg.lat == 0 || cardMsg.lat == 404 || cardMsg.lon == 0 || cardMsg.lon == 404) {
                    addr = new StringBuffer(context.getString(R.string.nearby_header_location_unknown));
                } else if (cardAccount.uid != null && cardAccount.uid.equals(AccountManager.getInstance().getUid())) {
                    if (addr.length() > 0) {
                        addr.append(", ");
                    }
                    addr.append("0km");
                } else {
                    Location myLocation = LocationUtil.getInstance().getLastLocation();
                    if (myLocation != null) {
                        double distanceBetween = LocationUtil.getInstance().distanceMeters(cardMsg.lat, cardMsg.lon, myLocation.getLatitude(), myLocation.getLongitude());
                        if (addr.length() > 0) {
                            addr.append(", ");
                        }
                        addr.append(distanceBetween + "km");
                    }
                }
            } else {
                addr.append(context.getString(R.string.nearby_header_location_unknown));
            }
            // The address layout is made visible only when there is text; this method does not
            // hide it.
            if (addr.length() > 0) {
                holder.addressLayout.setVisibility(View.VISIBLE);
                holder.addressView.setText(addr);
            }
        }
        // The uid is captured at bind time because cardAccount is shared and may be rebuilt by
        // later card rows. A tap on the content text therefore opens the profile of the account
        // this row showed.
        final String uid = cardAccount.uid;
        holder.contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnchorAct.start(context, uid, null, 0);
            }
        });
    }

    /**
     * Styles a share row by message type. 1048585 and 1048589 get the live flag on a share
     * background with white text. 1048587 and 1048588 get the replay flag with dark text and a
     * relative time. 1048597 gets no flag with the same dark styling. Other types leave the
     * holder's previous styling untouched.
     */
    private void bindLiveFlag(final LetterChatViewHolder holder, final LetterChatInfo info, final MessageTools.LiveMsg liveMsg) {
        if (holder == null || info == null) {
            return;
        }
        // The live branch also sets liveEnterType to 1 on the LetterChatAct host; setItemClick
        // sets it to 2 when one of these videos is opened.
        if (info.type == 1048585 || info.type == 1048589) {
            holder.liveStatusView.setTextColor(android.graphics.Color.WHITE);
            holder.liveStatusView.setVisibility(View.VISIBLE);
            holder.liveStatusView.setText(R.string.video_live_flag);
            holder.liveStatusView.setBackgroundResource(R.drawable.bg_anchor_live);
            holder.contentLayout.setBackgroundResource(R.drawable.chat_msg_left_share_bg);
            holder.contentTextView.setTextColor(android.graphics.Color.WHITE);
            holder.watchNumView.setTextColor(android.graphics.Color.WHITE);
            if (liveMsg != null) {
                holder.watchNumView.setText(liveMsg.watchNum);
            }
            holder.liveTimeView.setVisibility(View.GONE);
            holder.watchNumView.setVisibility(View.GONE);
            ((LetterChatAct) context).liveEnterType = 1;
        } else if (info.type == 1048587 || info.type == 1048588) {
            holder.liveStatusView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            holder.liveStatusView.setVisibility(View.VISIBLE);
            holder.liveStatusView.setText(R.string.video_replay_flag);
            holder.liveStatusView.setBackgroundResource(R.drawable.bg_item_replay);
            holder.contentLayout.setBackgroundResource(R.drawable.chat_msg_left_normal_bg);
            holder.contentTextView.setTextColor(android.graphics.Color.BLACK);
            holder.watchNumView.setTextColor(context.getResources().getColor(R.color.letter_chat_time_color));
            holder.liveTimeView.setTextColor(context.getResources().getColor(R.color.letter_chat_time_color));
            if (liveMsg != null) {
                holder.watchNumView.setText(liveMsg.watchNum);
                // videoLength is parsed with Long.parseLong, so a non-numeric value throws
                // NumberFormatException out of the bind. Empty values are skipped.
                if (!TextUtils.isEmpty(liveMsg.videoLength)) {
                    holder.liveTimeView.setText(UTCTimeHelper.getRelativeDate(Long.parseLong(liveMsg.videoLength)));
                }
            }
            holder.liveTimeView.setVisibility(View.VISIBLE);
        } else if (info.type == 1048597) {
            holder.liveStatusView.setVisibility(View.GONE);
            holder.contentLayout.setBackgroundResource(R.drawable.chat_msg_left_normal_bg);
            holder.contentTextView.setTextColor(android.graphics.Color.BLACK);
            holder.watchNumView.setTextColor(context.getResources().getColor(R.color.letter_chat_time_color));
            holder.liveTimeView.setTextColor(context.getResources().getColor(R.color.letter_chat_time_color));
            if (liveMsg != null) {
                holder.watchNumView.setText(liveMsg.watchNum);
                if (!TextUtils.isEmpty(liveMsg.videoLength)) {
                    holder.liveTimeView.setText(UTCTimeHelper.getRelativeDate(Long.parseLong(liveMsg.videoLength)));
                }
            }
            holder.liveTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Record of the voice message handled by playVoice. chatInfo is compared by reference when
     * voice rows bind, and listSize bounds the auto-play search to the list length seen at the
     * last manual play. autoPlayNext is set only when an unheard incoming voice was started.
     */
    public class AudioLetterChatInfo {
        public LetterChatInfo chatInfo;
        public MessageTools.VoiceMsg voice;
        public boolean fromAutoPlay;
        public int listSize;
        public boolean playing = false;
        public boolean autoPlayNext = false;
    }

    /**
     * Mentions of the current user in a group chat. refreshAtMe and scrollToAtMeInfo act only when
     * the list is non-empty, and they look only at its first entry.
     */
    List<GroupDetailBo.AtMeInfo> atMeInfos;
    /**
     * Receives avatar taps, long presses and follow notifications. It may be null; each use checks
     * it first.
     */
    public ILetterChatAdapterCallBack callBack;
    /**
     * Receives long presses on message bubbles from setItemClick and setLongClickListeners. When
     * it is null, those long presses return false and are not consumed.
     */
    public OnLetterContentClickListener contentClickListener;
    /**
     * Created by playVoice on first use and shared by all voice rows. audioPlayListener reads it,
     * and that listener is installed only inside playVoice after audioInfo exists.
     */
    private AudioLetterChatInfo audioInfo;
    /**
     * Resends a message from the retry icon and cancels a pending send from the cancel icon.
     */
    private LetterChatMessageHandler messageHandler;
    /**
     * The senders seen, filled by addChatInfo; bindVerified and the greeting cases read it.
     */
    Map<String, UserInfo> userInfoMap = new HashMap<String, UserInfo>();
    /**
     * Incremented by addChatInfo for each message it receives and by the status callbacks for code
     * 262.
     */
    int pendingCount = 0;
    /**
     * While false, scrollToBottom defers its scroll to the next global layout instead of scrolling
     * at once.
     */
    boolean scrollReady = false;
    /**
     * Status echoes for this conversation, collected by letterSender as LetterChatInfo copies that
     * carry the reported code in sendMsgStatus.
     */
    public List<LetterChatInfo> sentMessages = new ArrayList<LetterChatInfo>();
    AccountInfo cardAccount;// 名片大家都用一个
    /**
     * True when the current account's blockState was 1 at construction time.
     */
    boolean blocked = false;
    boolean strangerReported = false;

    /**
     * Sizes the progress overlay to the picture's measured size, capped at 140 dp per side. With 2
     * px per dp, a picture measured at 400x200 gives a 280x200 overlay. Returns false when a view
     * is missing or a measured side is 0, as happens before the picture is laid out; callers then
     * keep the overlay hidden.
     */
    final boolean fitProgressLayout(final LetterChatViewHolder holder) {
        if (holder == null || holder.contentPictureView == null || holder.progressLayout == null) {
            return false;
        }
        int needWidth = holder.contentPictureView.getMeasuredWidth();
        int needHeight = holder.contentPictureView.getMeasuredHeight();
        int targetSize = com.cm.common.common.DimenUtils.dpToPx(context, 140.0F);
        if (needWidth > targetSize) {
            needWidth = targetSize;
        }
        if (needHeight > targetSize) {
            needHeight = targetSize;
        }
        holder.progressLayout.setLayoutParams(new RelativeLayout.LayoutParams(needWidth, needHeight));
        return needWidth > 0 && needHeight > 0;
    }

    /**
     * Shared by the system cards, which store their LetterChatInfo as the view tag. The tag, not a
     * captured variable, tells the listener which message was tapped, so one instance serves every
     * row.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null || view.getTag() == null || !(view.getTag() instanceof LetterChatInfo)) {
                return;
            }
            LetterChatInfo itemInfo = (LetterChatInfo) view.getTag();
            // Types 3 and 4 have fixed destinations, the level page and a web page. Types 5, 6 and
            // 7 forward their own skip target to onSysSkipClick with position 1.
            if (itemInfo.type == 3) {
                LevelActivity.start(context, (byte) 6);
                return;
            } else if (itemInfo.type == 4) {
                ActivityAct.openPage(context, "http://www.app.example/activity/2016/verified-user-criteria/", false);
                return;
            }
            if (itemInfo.type == 5) {
                onSysSkipClick(itemInfo, itemInfo.mImageTextMsg.skipInfo, 1, itemInfo.severTime);
            } else if (itemInfo.type == 6) {
                onSysSkipClick(itemInfo, itemInfo.mRectImageAndText.skipInfo, 1, itemInfo.severTime);
            } else if (itemInfo.type == 7) {
                onSysSkipClick(itemInfo, itemInfo.mRoundImageAndText.skipInfo, 1, itemInfo.severTime);
            }
        }
    };

    /**
     * Registered with LetterDispatcher in the constructor. Each callback ignores messages whose
     * rid differs from chatUser.userId. Group and letter statuses are converted and appended to
     * sentMessages. Base-message statuses are passed to onMsgStatus with code 0 and the status as
     * its progress argument.
     */
    LetterDispatcher.LetterSender letterSender = new LetterDispatcher.LetterSender() {
        @Override
        public void onGroupMsgStatus(GroupMsg msg, int code) {
            if (msg.rid.equals(chatUser.userId)) {
                LetterChatInfo chatInfo = LetterChatMessageHandler.fromGroupMsg(msg);
                chatInfo.sendMsgStatus = code;
                if (sentMessages != null) {
                    sentMessages.add(chatInfo);
                }
            }
        }

        @Override
        public void onLetterMsgStatus(LetterMsg msg, int code) {
            if (msg.rid.equals(chatUser.userId)) {
                LetterChatInfo chatInfo = LetterChatMessageHandler.fromLetterMsg(msg);
                chatInfo.sendMsgStatus = code;
                if (sentMessages != null) {
                    sentMessages.add(chatInfo);
                }
            }
        }

        @Override
        public void onBaseMsgStatus(BaseMsg msg, int status) {
            new StringBuilder().append(status);
            if (msg.rid.equals(chatUser.userId)) {
                onMsgStatus(0, msg, status);
            }
        }
    };

    /**
     * Builds one tappable label per SysSkipInfo for a type 2 system message. When chatType is not
     * 2, the layout is hidden and emptied. A null or empty list returns before removeAllViews, so
     * the layout keeps its current children and visibility.
     */
    private void bindSysSkipInfos(LinearLayout skipLayout,
                                  final LetterChatInfo chatInfo,
                                  final long severTime) {
        if (skipLayout == null || chatInfo == null || chatType != 2) {
            if (skipLayout != null) {
                skipLayout.setVisibility(View.GONE);
                skipLayout.removeAllViews();
            }
            return;
        } else {
            List<LetterChatInfo.SysSkipInfo> skipInfos = chatInfo.mSysSkipInfos;
            if (skipInfos == null) {
                return;
            }
            if (skipInfos.size() == 0) {
                return;
            }
            skipLayout.removeAllViews();
            skipLayout.setVisibility(View.VISIBLE);
            int skipSize = skipInfos.size();
            for (int i = 0; i < skipSize; i++) {
                // position is 1-based, so the first label reports 1. It reaches onSysSkipClick and
                // is reported as the tracer's url field.
                final int position = i + 1;
                LetterChatInfo.SysSkipInfo skipInfo = skipInfos.get(i);
                if (skipInfo == null) {
                    continue;
                }
                LayoutInflater skipInflater = LayoutInflater.from(context);
                View skipView = skipInflater.inflate(R.layout.letter_chat_sys_item_skip, null);
                LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each label gets a 15 dp top margin, and the last one also gets a 15 dp bottom
                // margin.
                skipParams.topMargin = DimenUtils.dpToPx(15.0F);
                if (i == skipSize - 1) {
                    skipParams.bottomMargin = DimenUtils.dpToPx(15.0F);
                }
                skipLayout.addView(skipView, i, skipParams);
                TextView skipTextView = (TextView) skipView.findViewById(R.id.skip_text);
                // Types that BannerItemData supports show their own text, except type 12, which
                // gets the fixed skip_to_level_page text. Unsupported types show the
                // unsupported-type text but stay tappable, and onSysSkipClick then also opens the
                // app market.
                if (BannerItemData.isSupport(skipInfo.type)) {
                    if (skipInfo.type == 12) {
                        skipTextView.setText(context.getString(R.string.skip_to_level_page));
                    } else {
                        skipTextView.setText(skipInfo.text);
                    }
                } else {
                    skipTextView.setText(context.getString(R.string.letter_unsupport_msg_type));
                }
                skipTextView.setTag(skipInfo);
                skipTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object objectTag = view.getTag();
                        if (objectTag == null || !(objectTag instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }
                        onSysSkipClick(chatInfo, (LetterChatInfo.SysSkipInfo) objectTag, position, severTime);
                    }
                });
            }

        }
    }

    /**
     * Reports the tap to the shorts_pmessage_url tracer with position, server time, chat alias,
     * message type and the parsed extra1 type. It then opens the target through GotoUtil with a
     * LetterSysGotoAdapter, casting the context to Activity.
     */
    public final void onSysSkipClick(LetterChatInfo chatInfo, LetterChatInfo.SysSkipInfo skipInfo,
                                     final int position, final long severTime) {
        if (chatInfo == null) {
            return;
        }
        if (skipInfo == null) {
            return;
        }
        BaseTracerImpl skipTracerImpl = new BaseTracerImpl("shorts_pmessage_url");
        skipTracerImpl.put("kid", 0);
        skipTracerImpl.put("url", position);
        skipTracerImpl.putLong("kid2", severTime);
        skipTracerImpl.put("type1", LetterChatAct.getUserIdCodeAlias(chatKey));
        skipTracerImpl.put("type2", chatInfo.type);
        skipTracerImpl.put("type3", LetterChatInfo.parseMsgType(chatInfo.extra1));
        skipTracerImpl.report();
        GotoUtil.getInstance().openPage((Activity) context,
                new LetterSysGotoAdapter(skipInfo), skipInfo);
        // Targets that BannerItemData does not support also open the market page for this package,
        // after GotoUtil has already been asked to open them.
        if (!BannerItemData.isSupport(skipInfo.type)) {
            openAppMarket();
        }

    }

    final void openAppMarket() {
        Commons.openAppMarket(BloodEyeApplication.getInstance(), context.getPackageName());
    }

    /**
     * Sender decorations for incoming rows, in this order: nickname, avatar handlers with the 12
     * dp label, then the verified mark and avatar image from the sender cache.
     */
    private void bindCommonViews(LetterChatViewHolder holder, LetterChatInfo info) {
        if (holder == null || info == null) {
            return;
        }
        bindNickname(holder, info);
        bindAvatarClick(holder, info);
        bindVerified(holder, info);
    }

    /**
     * Acts only on incoming rows (postionType 1) whose layout has a nick view; other rows are left
     * untouched. The name shows when chatType is not 2 and the type is not 1, 5, 14 or 20, and is
     * hidden otherwise. An empty name hides the view, while a non-empty one is set without
     * changing visibility.
     */
    private void bindNickname(LetterChatViewHolder holder, LetterChatInfo info) {
        if (holder == null || info == null) {
            return;
        }
        int type = info.type;
        int position = info.postionType;
        if (holder.nickView == null || position != 1) {
            return;
        }
        if (chatType != 2 && type != 1 && type != 5 && type != 14 && type != 20) {
            if (TextUtils.isEmpty(info.uname)) {
                holder.nickView.setVisibility(View.GONE);
            }
            holder.nickView.setText(info.uname);
        } else {
            holder.nickView.setVisibility(View.GONE);
        }
    }

    /**
     * The avatar handlers capture this row's info: a tap goes to callBack.onItemClick and a long
     * press to callBack.onItemLongClick. The long press returns true even without a callback, so
     * it is consumed and no tap follows it.
     */
    private void bindAvatarClick(LetterChatViewHolder holder, final LetterChatInfo info) {
        int avatarSize = DimenUtils.dpToPx(12.0F);
        holder.avatarView.setLabelSize(avatarSize, avatarSize);
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callBack != null) {
                    callBack.onItemClick(info);
                }
            }
        });
        holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (callBack != null) {
                    callBack.onItemLongClick(info);
                }
                return true;
            }
        });
    }

    /**
     * Without a cached user the avatar is left as it was.
     */
    private void bindVerified(LetterChatViewHolder holder, LetterChatInfo info) {
        if (holder == null || info == null) {
            return;
        }
        // The verified mark and image come from the sender cache filled by addChatInfo, so they
        // reflect the latest face and verify values seen for that sid rather than the values
        // stored in this message.
        UserInfo user = userInfoMap.get(info.sid);
        if (user != null) {
            holder.avatarView.setVirefiedType(user.verifyType);
            holder.avatarView.loadImage(user.icon, R.drawable.default_icon);
        }
    }

    /**
     * Installs the tap handler for a bubble. type is the holder's view type and info.type the
     * message type, and both are read when the tap happens, so fields that binding copied into
     * info (videoId, videoSrc) are available then. Picture view types are checked first, then the
     * share message types, then the video, voice, greeting and thanks view types. A tap matching
     * none of them does nothing.
     */
    private void setItemClick(final int type, final RelativeLayout layout, final LetterChatInfo info, boolean isEnableLongClick) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 514 || type == 258) {
                    BigPictureActivity.start(context, info.extra1);
                } else if (info.type == 1048585
                        || info.type == 1048589
                        || info.type == 1048588) {
                    // Live and replay videos need a videoId; without one the tap is ignored. Only
                    // type 1048588 sets status 1 on the player request, and opening the player
                    // sets liveEnterType to 2 on the host activity.
                    if (info.videoId != null) {
                        VideoDataInfo activityInfo = new VideoDataInfo();
                        activityInfo.videoId = info.videoId;
                        if (info.type == 1048588) {
                            activityInfo.status = 1; //直播状态
                        }
                        CMVideoPlayerFragment.startPlayer(context, activityInfo, null, 0);
                        ((LetterChatAct) context).liveEnterType = 2;
                    }
                } else if (info.type == 1048587) {
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.uid = info.sid;
                    accountInfo.nickName = info.uname;
                    if (accountInfo.nickName == null) {
                        accountInfo.nickName = "";
                    }
                    LiveRecordActivity.start(context, accountInfo);
                } else if (info.type == 1048597) {
                    // Type 1048597 opens the short-video player, using the message face both as
                    // the capture URL and as the user face.
                    VideoDataInfo dataInfo = new VideoDataInfo();
                    dataInfo.videoId = (info.videoId);
                    dataInfo.captureUrl = (info.face);
                    dataInfo.videosrc = (info.videoSrc);
                    dataInfo.uface = (info.face);
                    Intent intent = new Intent();
                    intent.putExtra("extra_dynamic_comment_like", 0);
                    CMVideoPlayerFragment.startShortVideo(context, intent, dataInfo, null, null, 0, "0");
                } else if (type == 515 || type == 259) {
                    String detailVid = null;
                    String detailCap = null;
                    if (type == 259) {
                        VidInfo vidInfo = MessageTools.parseVidInfo(info.extra1);
                        if (vidInfo != null && !TextUtils.isEmpty(vidInfo.vidLocPath)) {
                            detailVid = vidInfo.vidLocPath;
                            detailCap = "file://" + vidInfo.coverLocPath;
                        } else {
                            return;
                        }
                    } else {
                        VidInfo vidInfo = MessageTools.parseVidInfo(info.extra1);
                        if (vidInfo != null && !TextUtils.isEmpty(vidInfo.vidUrl)) {
                            detailVid = vidInfo.vidUrl;
                            detailCap = vidInfo.coverUrl;
                        } else {
                            return;
                        }
                    }
                    LetterChatVideoDetailActivity.launch(context, detailVid, detailCap);
                } else if (type == 516 || type == 260) {
                    // Voice taps toggle playback through playVoice. autoNext false means listSize
                    // is refreshed from the current list.
                    playVoice(type, info, false);
                } else if (type == 518) {
                    AnchorAct.start(context, info.sid, null, 0);
                } else if (type == 272 || type == 528) {
                    // Thanks taps open a short video only for thanks type 1 with a non-empty
                    // feedId; other thanks types do nothing.
                    MessageTools.ThanksMsg tkMsg = MessageTools.parseThanksMsg(info.extra);
                    if (tkMsg != null) {
                        if (tkMsg.type == 1) {
                            if (!TextUtils.isEmpty(tkMsg.feedId)) {
                                VideoDataInfo itemInfo = new VideoDataInfo();
                                itemInfo.videoId = tkMsg.feedId;
                                Intent intent = new Intent();
                                CMVideoPlayerFragment.startShortVideo(context, intent, itemInfo, null, null, 0, "0");
                            }
                        }
                    }
                }
            }
        });
        // Long press is wired only when requested, and it delegates to contentClickListener.
        if (layout != null && isEnableLongClick) {
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (contentClickListener != null) {
                        return contentClickListener.onContentLongClick(layout, info);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Conversation key. It selects the DataController index that calcNeedDisplayTime reads,
     * appears in the skip tracer through getUserIdCodeAlias, and fills sid and gid in
     * buildEmptyInfo.
     */
    String chatKey;
    /**
     * 2 sends every row to the system layouts and enables skip labels and displayed-message
     * recording. 1, 2 and 4 choose which DataController index calcNeedDisplayTime reads.
     */
    int chatType;
    /**
     * The conversation partner, set by setChatUser. letterSender, insertMessage, the header row
     * and the retry handlers read it without null checks.
     */
    UserInfo chatUser;
    AccountInfo selfAccount;
    String selfUid;
    /**
     * Read by addMessages to compute the scroll target when a batch arrives without unread
     * messages.
     */
    public int lastVisiblePosition;
    /**
     * Set by appendMessage after an own message is inserted.
     */
    boolean justSent = false;

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        LogUtils.log();
    }

    /**
     * Reads the current account at once: getCurrentAccount has to return an account, whose uid and
     * blockState are taken here and whose avatar and level are used later. The group-creation row
     * is added at index 0 before the placeholder is appended, so the list starts as [creation row,
     * placeholder] or [placeholder]. letterSender is then registered for status updates.
     */
    public LetterChatAdapter(Context context, int chatType, String chatKey, LetterChatMessageHandler messageHandler, RecyclerView recyclerView) {
        this.context = context;
        this.selfAccount = AccountManager.getInstance().getCurrentAccount();
        this.selfUid = this.selfAccount.uid;
        this.blocked = this.selfAccount.blockState == 1;
        this.chatKey = chatKey;
        this.chatType = chatType;
        this.messageHandler = messageHandler;
        this.recyclerView = recyclerView;
        if (((LetterChatAct) this.context).getIntent().getBooleanExtra("msg_chat_first", false)) {
            LetterChatInfo chatInfo = new LetterChatInfo();
            chatInfo.postionType = 1;
            chatInfo.type = 769;
            this.messages.add(0, chatInfo);
        }
        addLastPlaceholder();
        LetterDispatcher.getInstance().addSender(letterSender);
    }

    /**
     * The placeholder has postionType 3, which getItemViewType returns unchanged as view type 3
     * (the letter_chat_item_list_last layout). Because it is last in the list, it is adapter
     * position 0.
     */
    final void addLastPlaceholder() {
        LetterChatInfo chatInfo = new LetterChatInfo();
        chatInfo.postionType = 3;
        messages.addLast(chatInfo);
    }

    /**
     * Stores the partner and, for userType 1 partners that are not followed, prepends the header
     * row, then rebinds everything. A repeated call adds the header again only if
     * LetterChatInfo.equals does not match the rebuilt header.
     */
    public final void setChatUser(UserInfo chatUser) {
        this.chatUser = chatUser;
        if (this.chatUser.userType == 1 &&
                !AccountInfo.isFollowTypeActive(this.chatUser.followStatus)) {
            addUserHeader();
        }
        notifyDataSetChanged();
    }

    /**
     * Maps each view type from getItemViewType to its layout; the holder keeps viewType so
     * onBindViewHolder can switch on it. A view type that is not listed leaves view null, and the
     * holder is still built with it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        switch (viewType) {
            case 2: {
                view = View.inflate(context, R.layout.letter_chat_item_list_user, null);
                break;
            }
            case 3: {
                view = View.inflate(context, R.layout.letter_chat_item_list_last, null);
                break;
            }
            case 257:
                view = View.inflate(context, R.layout.letter_chat_item_list_right_text, null);
                break;
            case 258:
                view = View.inflate(context, R.layout.letter_chat_item_list_right_pic, null);
                break;
            case 259: {
                view = View.inflate(context, R.layout.letter_chat_item_list_right_video, null);
                break;
            }
            case 260: {
                view = View.inflate(context, R.layout.letter_chat_item_list_right_audio, null);
                break;
            }
            case 261: {
                view = View.inflate(context, R.layout.letter_chat_item_list_right_share, null);
                break;
            }
            case 262: {
                view = View.inflate(context, R.layout.letter_chat_item_list_right_greet, null);
                break;
            }
            case 263: {
                view = View.inflate(context, R.layout.letter_chat_item_list_right_postcard, null);
                break;
            }
            case 264: {
                view = View.inflate(context,
                        R.layout.letter_chat_item_list_right_gift, null);
                break;
            }
            case 272: {
                view = View.inflate(context,
                        R.layout.letter_chat_item_list_right_tannks_gift, null);
                break;
            }
            case 512: {
                view = View.inflate(context, R.layout.letter_chat_item_list_left_sys, null);
                break;
            }
            case 513:
                view = View.inflate(context, R.layout.letter_chat_item_list_left_text, null);
                break;
            case 514:
                view = View.inflate(context, R.layout.letter_chat_item_list_left_pic, null);
                break;
            case 515:
                view = View.inflate(context, R.layout.letter_chat_item_list_left_video, null);
                break;
            case 516: {
                view = View.inflate(context, R.layout.letter_chat_item_list_left_audio, null);
                break;
            }
            case 517:
                view = View.inflate(context, R.layout.letter_chat_item_list_left_share, null);
                break;
            case 518:
                view = View.inflate(context, R.layout.letter_chat_item_list_left_greet, null);
                break;
            case 519: {
                view = View.inflate(context, R.layout.letter_chat_item_list_new_msg_tip, null);
                break;
            }
            case 520:
                view = View.inflate(context, R.layout.letter_chat_item_list_left_postcard, null);
                break;
            case 521: {
                view = View.inflate(context,
                        R.layout.letter_chat_item_list_left_gift, null);
                break;
            }
            case 528: {
                view = View.inflate(context,
                        R.layout.letter_chat_item_list_left_thanks_gift, null);
                break;
            }
            case 768: {
                view = View.inflate(context,
                        R.layout.letter_chat_item_list_sys_notice, null);
                break;
            }
            case 769: {
                view = View.inflate(context, R.layout.letter_chat_item_list_create_sucess, null);
                break;
            }
            case 770: {
                view = View.inflate(context, R.layout.letter_chat_item_list_sys_left_video, null);
                break;
            }
            default: {
                break;
            }
        }
        return new LetterChatViewHolder(view, viewType);
    }

    /**
     * Counts every list entry, including the header, the group-creation row and the placeholder.
     */
    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Types 3 and 4 are the level and verified system cards built in the 512 branch and routed by
     * itemClickListener.
     */
    private static boolean isSysType(int type) {
        return type == 3 || type == 4;
    }

    /**
     * Derives the view type. The placeholder keeps 3. When chatType is 2, every other row is 512,
     * or 770 for rectangular sub-type 3. Otherwise postionType 0 (own) maps the message type into
     * 257-272. postionType 1 (incoming) maps it into 513-528 or to 519, 768 and 769. Other
     * postionTypes, such as the header's 2, are returned as they are. For example an incoming
     * 1048592 becomes 514 and an own 1048592 becomes 258.
     */
    @Override
    public int getItemViewType(int position) {
        int index = messages.size() - 1 - position;
        int posType = messages.get(index).postionType;
        int msgType = messages.get(index).type;
        if (posType != 3) {

            if (chatType == 2) {
                LetterChatInfo info = messages.get(index);
                if (info != null && info.mRectImageAndText != null && info.mRectImageAndText.type == 3) {
                    return 770;
                }
                return 512;
            } else {
                switch (posType) {
                    case 0: {
                        if ((msgType == 1
                                || msgType == 1048577)) {
                            posType = 257;
                        } else if (msgType == 5
                                || msgType == 1048581
                                || msgType == 1048592
                                || msgType == 1048595) {
                            posType = 258;
                        } else if (msgType == 14
                                || msgType == 1048590
                                || msgType == 1048593) {
                            posType = 259;
                        } else if (msgType == 20
                                || msgType == 1048596) {
                            posType = 260;
                        } else if (msgType == 1048585
                                || msgType == 1048587
                                || msgType == 1048588
                                || msgType == 1048589
                                || msgType == 1048597) {
                            posType = 261;
                        } else if (msgType == 1048578) {
                            posType = 262;
                        } else if (msgType == 24) {
                            posType = 264;
                        } else if (msgType == 26) {
                            // Type 26 splits on the type parsed from extra. 1 gives the own thanks
                            // layout; anything else gives 513, the incoming text layout, not the
                            // own text layout.
                            int cardType = MessageTools.parseMsgType(messages.get(index).extra);
                            if (cardType == 1) {
                                posType = 272;
                            } else {
                                posType = 513;
                            }
                        } else {
                            posType = 257;
                        }
                        break;
                    }
                    case 1: {
                        if ((msgType == 1) || (msgType == 1048577)) {
                            posType = 513;
                        } else if ((msgType == 5) ||
                                (msgType == 1048581) ||
                                (msgType == 1048592) ||
                                (msgType == 1048595)) {
                            posType = 514;
                        } else if ((msgType == 14) ||
                                (msgType == 1048590) ||
                                (msgType == 1048593)) {
                            posType = 515;
                        } else if ((msgType == 20) ||
                                (msgType == 1048596)) {
                            posType = 516;

                        } else if (msgType == 1048584 || msgType == 1048586) {
                            posType = 768;
                        } else if (msgType == 769) {
                            posType = 769;
                        } else if (msgType == 1048585
                                || msgType == 1048587
                                || msgType == 1048588
                                || msgType == 1048589
                                || msgType == 1048597) {
                            posType = 517;
                        } else if (msgType == 1048578) {
                            // A greeting in an incoming position but sent by the current uid is
                            // drawn with the own greeting layout 262.
                            if (AccountManager.getInstance().getUid().equals(messages.get(index).sid)) {
                                posType = 262;
                            } else {
                                posType = 518;
                            }
                        } else if (msgType == 18) {
                            posType = 519;
                        } else if (msgType == 21) {
                            posType = 520;
                        } else if (msgType == 24) {
                            posType = 521;
                        } else if (msgType == 26 && MessageTools.parseMsgType(messages.get(index).extra) == 1) {
                            posType = 528;
                        } else {
                            posType = 513;
                        }
                        break;
                    }
                    // Other postionTypes, such as 2 for the header row, are used directly as the
                    // view type.
                    default: {
                        posType = messages.get(index).postionType;
                        break;
                    }
                }
                return posType;
            }
        }

        return messages.get(index).postionType;
    }

    /**
     * Inserts a batch on the oldest side of the list, then scrolls and refreshes the mention
     * banner. Each item is inserted at index 0, or at 1 when a header holds index 0, so the batch
     * order is reversed: with list [X, P], adding a then b gives [b, a, X, P]. The batch is
     * therefore expected newest first. An empty batch returns false.
     */
    public final boolean addMessages(List<LetterChatInfo> chatInfoList, boolean unreadmsg, boolean isOpenGroup) {
        if (chatInfoList.size() > 0) {
            int newLen = 0;
            for (LetterChatInfo newInfo : chatInfoList) {
                // Video and voice messages stored with status 263 whose severTime-plus-content key
                // is no longer in the dispatcher's pendingMsgs get status 261. The bind then shows
                // the fail icon for them.
                if ((newInfo.type == 14
                        || newInfo.type == 1048590
                        || newInfo.type == 20
                        || newInfo.type == 1048596)
                        && newInfo.sendMsgStatus == 263) {
                    LetterDispatcher dispatcher = LetterDispatcher.getInstance();
                    String key = "" + newInfo.severTime;
                    String content = newInfo.content;
                    if (!dispatcher.pendingMsgs.containsKey(key + content)) {
                        newInfo.sendMsgStatus = 261;
                    }
                }
                // Duplicates by LetterChatInfo.equals are skipped and do not count in newLen.
                if (!containsMessage(newInfo)) {
                    newLen++;
                    if (messages.size() <= 0) {
                        messages.add(newInfo);
                        continue;
                    }
                    if (messages.get(0).postionType == 2) {
                        messages.add(1, newInfo);
                        continue;
                    }
                    messages.add(0, newInfo);
                }
            }
            notifyDataSetChanged();

            if (unreadmsg) {
                scrollToBottom();
            } else {
                messages.size();
                // Without unread messages the view scrolls to lastVisiblePosition + newLen - 1.
                // For example, lastVisiblePosition 10 with 5 new rows gives position 14. Targets
                // of 1 or less skip the scroll.
                int position = lastVisiblePosition + newLen - 1;
                new StringBuilder("mLastVisiblePosition = ").append(lastVisiblePosition).append(" scrollPosition = ")
                        .append(position - 2).append(" newLen = ").append(chatInfoList.size());
                LogUtils.log();

                if (position > 1) {
                    recyclerView.scrollToPosition(position);
                }
            }

            refreshAtMe(unreadmsg, isOpenGroup, false);
            return true;
        } else {
            // An empty batch hides the mention banner on the host activity before reporting false.
            if (((LetterChatAct) this.context).atMeLayout.getVisibility() == View.VISIBLE) {
                ((LetterChatAct) this.context).atMeLayout.setVisibility(View.GONE);
            }
            return false;
        }
    }

    /**
     * Acts only for userType 4 partners with pending mentions. Without immediateScroll the check
     * waits for the next global layout, so it runs against a layout that includes the rows just
     * added. The listener removes itself, so it fires once.
     */
    public final void refreshAtMe(final boolean unreadmsg, final boolean isOpenGroup, boolean immediateScroll) {
        if (chatUser == null || chatUser.userType != 4 || atMeInfos == null || atMeInfos.size() <= 0) {
            return;
        }
        if (immediateScroll) {
            scrollToAtMeInfo(unreadmsg, isOpenGroup);
        } else {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollToAtMeInfo(unreadmsg, isOpenGroup);
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Looks for the first mention among the rows. When the group is not being opened, only the
     * visible range is checked: a match hides the banner, and with no match the banner is shown
     * with the mentioner's avatar if unread messages arrived. When opening, the whole list is
     * searched and the view scrolls to the match. With no match the host loads older history, and
     * the search can run again when addMessages receives those rows.
     */
    private void scrollToAtMeInfo(boolean unreadmsg, boolean isOpenGroup) {
        GroupDetailBo.AtMeInfo atMeInfo = atMeInfos.get(0);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int count = getItemCount();
        if (!isOpenGroup) {
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            for (int i = start; i <= end; i++) {
                // Visible adapter positions are turned back into list indices with count - 1 - i.
                // A match needs both the server time and the sender id of the mention.
                LetterChatInfo info = messages.get(count - 1 - i);
                if (info.severTime == atMeInfo.timeStamp && info.sid.equals(atMeInfo.userId)) {
                    ((LetterChatAct) context).atMeLayout.setVisibility(View.GONE);
                    return;
                }
            }

            if (unreadmsg) {
                ((LetterChatAct) context).atMeLayout.setVisibility(View.VISIBLE);
                loadAtMeAvatar(atMeInfo);
            }
        } else {
            if (messages == null) {
                return;
            }
            for (LetterChatInfo info : messages) {
                if (info.severTime == atMeInfo.timeStamp && info.sid.equals(atMeInfo.userId)) {
                    ((LetterChatAct) context).atMeLayout.setVisibility(View.GONE);
                    int index = messages.indexOf(info);
                    if (count >= index + 1) {
                        recyclerView.scrollToPosition(count - 1 - index);
                    }
                    return;
                }
            }

            //遍历不到，从数据库查
            ((LetterChatAct) context).isLoading = true;
            ((LetterChatAct) context).refreshHistory();
        }
    }

    /**
     * Fetches the mentioner's account asynchronously and posts the avatar load to the main thread.
     * Any result other than code 1 with an AccountInfo leaves the banner avatar unchanged.
     */
    private void loadAtMeAvatar(GroupDetailBo.AtMeInfo atMeInfo) {
        AccountActionUtil.getAccountInfo(atMeInfo.userId, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object object) {
                if (code == 1) {
                    if (object != null && object instanceof AccountInfo) {
                        final AccountInfo account = (AccountInfo) object;
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (account != null) {
                                    ((LetterChatAct) context).atMeAvatar.loadImage(account.headImgUrl
                                            , R.drawable.default_icon);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Adds one message at the newest end, just before the placeholder, which puts it at adapter
     * position 1. It returns true in every path, including duplicates and filtered messages, so
     * the result does not tell whether a row was added.
     */
    private boolean insertMessage(LetterChatInfo info) {
        if (info == null || containsMessage(info)) {
            return true;
        }
        // In userType 1 chats, types 2 and 3 are dropped unless their content equals the
        // letter_follow_self text formatted with the partner's nickname or with the own nickname.
        if (this.chatUser.userType == 1) {
            if (info.type == 3 || info.type == 2) {
                if ((this.chatUser.userNickName == null
                        || !context.getString(R.string.letter_follow_self, this.chatUser.userNickName).equals(info.content))
                        && !context.getString(R.string.letter_follow_self, selfAccount.nickName).equals(info.content)) {
                    return true;
                }
            }
        }
        messages.add(messages.size() - 1, info);
        // For an incoming message whose level, verify type or face differs from chatUser, every
        // row is rebound so rows drawn from the sender cache are redrawn. Otherwise only position
        // 1 is announced as inserted. Either way the list then scrolls to the newest end.
        if (info.postionType == 1 && (info.level != chatUser.level
                || info.verify != chatUser.verifyType || !TextUtils.equals(info.face, chatUser.icon))) {
            notifyDataSetChanged();
        } else {
            int count = getItemCount();
            notifyItemInserted(1);
        }
        scrollToBottom();
        return true;
    }

    /**
     * Linear scan using LetterChatInfo.equals, so duplicate detection in addMessages and
     * insertMessage depends on how that class defines equality.
     */
    private boolean containsMessage(LetterChatInfo info) {
        if (info != null) {
            for (LetterChatInfo item : messages) {
                if (item == null) {
                    continue;
                }
                if (item.equals(info)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entry point for one received or stored message. It updates the sender cache, decides whether
     * the row shows a time, inserts the row, and notes on chatUser when the partner has sent
     * something.
     */
    @Override
    public final void addChatInfo(LetterChatInfo chatInfo) {
        if (chatInfo != null) {
            if (userInfoMap == null) {
                userInfoMap = new HashMap<String, UserInfo>();
            }
            UserInfo userInfo = userInfoMap.get(chatInfo.sid);
            if (userInfo == null) {
                userInfo = new UserInfo();
                userInfo.userId = chatInfo.sid;
                userInfo.icon = chatInfo.face;
                userInfo.followStatus = chatInfo.followType;
                userInfo.level = chatInfo.level;
                userInfo.userNickName = chatInfo.uname;
                // gender is parsed with Integer.parseInt, so a non-numeric value throws
                // NumberFormatException; an empty value keeps the default sex.
                if (!TextUtils.isEmpty(chatInfo.gender)) {
                    userInfo.userSex = Integer.parseInt(chatInfo.gender);
                }
                userInfo.verifyType = chatInfo.verify;
                userInfoMap.put(chatInfo.sid, userInfo);
            } else {
                // An existing cache entry takes a new face or name only when the message carries a
                // non-empty one, while verify and level always follow the latest message.
                if (!TextUtils.isEmpty(chatInfo.face)) {
                    if (!TextUtils.equals(chatInfo.face, userInfo.icon)) {
                        userInfo.icon = chatInfo.face;
                    }
                }
                if (!TextUtils.isEmpty(chatInfo.uname)) {
                    if (!TextUtils.equals(chatInfo.uname, userInfo.userNickName)) {
                        userInfo.userNickName = chatInfo.uname;
                    }
                }
                if (chatInfo.verify != userInfo.verifyType) {
                    userInfo.verifyType = chatInfo.verify;
                }
                if (chatInfo.level != userInfo.level) {
                    userInfo.level = chatInfo.level;
                }
            }

        }
        pendingCount++;
        // needDisplayTime is computed before insertion so the first bind already knows whether to
        // show the date.
        chatInfo.needDisplayTime = calcNeedDisplayTime(chatInfo.severTime);
        insertMessage(chatInfo);
        // An incoming message seen while sidSendToSid is still 0 sets it to 1.
        if (chatUser != null && chatUser.sidSendToSid == 0 && chatInfo.postionType == 1) {
            chatUser.sidSendToSid = 1;
        }
    }


    /**
     * Builds and inserts an own outgoing message with status 263 and localTime equal to severTime,
     * so bindDate shows its local time until a result arrives. text is cast to String, so any
     * other object type throws ClassCastException.
     */
    @Override
    public final void appendMessage(Object text, String info, int type, long time) {
        if (selfAccount == null || chatUser == null) {
            return;
        }

        final LetterChatInfo chatInfo = new LetterChatInfo();
        chatInfo.rid = chatUser.userId;
        chatInfo.sid = selfAccount.uid;
        chatInfo.localTime = time;
        chatInfo.severTime = time;
        chatInfo.verify = selfAccount.is_verified;
        chatInfo.level = (int) selfAccount.mUserLevel;
        chatInfo.face = selfAccount.headImgUrl;
        chatInfo.postionType = 0;
        chatInfo.sendMsgStatus = 263;
        chatInfo.needDisplayTime = calcNeedDisplayTime(time);
        chatInfo.content = (String) text;
        // Type 24 payloads go into extra, which the gift rows parse. Every other type uses extra1,
        // which the picture, video, voice and share rows parse.
        if (type == 24) {
            chatInfo.extra = info;
        } else {
            chatInfo.extra1 = info;
        }

        chatInfo.type = type;
        chatInfo.uname = selfAccount.nickName;
        new StringBuilder(" content = ").append(chatInfo.content).append(" needDisplayTime = ")
                .append(chatInfo.needDisplayTime);
        LogUtils.log();
        insertMessage(chatInfo);
        justSent = true;
    }

    /**
     * Applies a send result. The probe repeats the fields appendMessage gave the message (rid, own
     * sid, client time as both times, content), and both the list lookup and the tag check go
     * through LetterChatInfo.equals. The matching row takes the status, the server time and a new
     * needDisplayTime. Its holder is refreshed only if it is laid out and still shows that
     * message, and a toast names any failure.
     */
    @Override
    public final void onSendResult(int code, final SendLetterMessage sendLetterMessage) {
        if (code == 262) {
            pendingCount++;
        }
        final int sendStatus = code;
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sendLetterMessage == null) {
                    return;
                }
                LetterChatInfo info = new LetterChatInfo();
                info.rid = sendLetterMessage.receiverId;
                info.sid = selfUid;
                info.severTime = sendLetterMessage.clientTime;
                info.localTime = sendLetterMessage.clientTime;
                info.extra = null;
                info.content = sendLetterMessage.content;
                int index = messages.indexOf(info);
                final int size = messages.size();
                if (index < size && size > 0 && index >= 0) {
                    String errstr = "";
                    messages.get(index).sendMsgStatus = sendStatus;
                    messages.get(index).severTime = sendLetterMessage.serverTime;
                    // The probe is moved to the server time too, so it still matches the stored
                    // row in the tag comparison below if equality includes that time.
                    info.severTime = sendLetterMessage.serverTime;
                    messages.get(index).needDisplayTime = calcNeedDisplayTime(sendLetterMessage.serverTime);
                    // Status codes map to toasts. 259 and 273 share the blocked-by-others text,
                    // 258 gets the blocked-self text, 257 the network text and 264 the
                    // more_than_100 text. Other codes show no toast.
                    if (sendStatus == 259) {
                        errstr = context.getString(R.string.letter_chat_send_fail_block_others);
                    } else if (sendStatus == 258) {
                        errstr = context.getString(R.string.letter_chat_send_fail_block_self);
                    } else if (sendStatus == 273) {
                        errstr = context.getString(R.string.letter_chat_send_fail_block_others);
                    } else if (sendStatus == 257) {
                        errstr = context.getString(R.string.letter_chat_send_fail_network);
                    } else if (sendStatus == 264) {
                        errstr = context.getString(R.string.more_than_100);
                    }
                    int itemCount = getItemCount();
                    LetterChatViewHolder viewHolder = (LetterChatViewHolder) recyclerView.findViewHolderForLayoutPosition(itemCount - 1 - index);
                    if (viewHolder != null && viewHolder.rootView != null) {
                        Object viewTag = viewHolder.rootView.getTag();
                        if (viewTag != null && viewTag instanceof LetterChatInfo
                                && ((LetterChatInfo) viewTag).equals(info)) {
                            updateSendStatus(viewHolder, messages.get(index));
                            bindDate(viewHolder.dateView, messages.get(index));
                        }
                    }

                    if (!TextUtils.isEmpty(errstr)) {
                        Toast.makeText(context, errstr, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // A 262 result sets chatUser.ridSendToSid to 1 right away, not inside the posted runnable.
        if (code == 262
                && chatUser != null && chatUser.ridSendToSid == 0) {
            chatUser.ridSendToSid = 1;
        }
    }

    /**
     * Applies a group-message status or upload progress on the main thread. A sendErrorCodeOne
     * status shows the disbanded-group dialog and stops. A progress of -1 marks a final status,
     * applied as in onSendResult but keeping the local time. Any other progress value updates the
     * upload indicators of the matching visible row.
     */
    @Override
    public final void onMsgStatus(int code, final BaseMsg groupMsg, final int progress) {
        if (code == 262) {
            pendingCount++;
        }
        final int sendStatus = code;
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sendStatus == LetterChatMessageHandler.sendErrorCodeOne) {
                    try {
                        DialogUtils.createFamilyFrozenDialog((Activity) context,
                                context.getResources().getString(R.string.group_disbanded)).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (progress == -1) {
                    if (groupMsg == null) {
                        return;
                    }
                    LetterChatInfo info = new LetterChatInfo();
                    info.rid = groupMsg.rid;
                    info.sid = selfUid;
                    info.localTime = groupMsg.localTime;
                    info.severTime = groupMsg.localTime;
                    info.content = groupMsg.content;
                    int index = messages.indexOf(info);
                    final int size = messages.size();
                    if (index < size && size > 0 && index >= 0) {
                        String errstr = "";
                        LetterChatInfo data = messages.get(index);
                        data.sendMsgStatus = sendStatus;
                        data.needDisplayTime = calcNeedDisplayTime(groupMsg.localTime);

                        if (sendStatus == 259) {
                            errstr = context.getString(R.string.letter_chat_send_fail_block_others);
                        } else if (sendStatus == 258) {
                            errstr = context.getString(R.string.letter_chat_send_fail_block_self);
                        } else if (sendStatus == 273) {
                            errstr = context.getString(R.string.letter_chat_send_fail_block_others);
                        } else if (sendStatus == 257) {
                            errstr = context.getString(R.string.letter_chat_send_fail_network);
                        } else if (sendStatus == 264) {
                            errstr = context.getString(R.string.more_than_100);
                        }
                        int itemCount = getItemCount();
                        LetterChatViewHolder viewHolder = (LetterChatViewHolder) recyclerView.findViewHolderForLayoutPosition(itemCount - 1 - index);
                        if (viewHolder != null && viewHolder.rootView != null) {
                            Object viewTag = viewHolder.rootView.getTag();
                            if (viewTag != null && viewTag instanceof LetterChatInfo
                                    && ((LetterChatInfo) viewTag).equals(info)) {
                                // Video messages (14 and 1048590) refresh through
                                // updateTextSendStatus, so the overlay, cancel and resume views
                                // follow the status; other types use updateSendStatus.
                                if (data.type != 14
                                        && data.type != 1048590) {
                                    updateSendStatus(viewHolder, data);
                                } else {
                                    updateTextSendStatus(viewHolder, data);
                                }
                                bindDate(viewHolder.dateView, data);
                            }
                        }
                        if (!TextUtils.isEmpty(errstr)) {
                            Toast.makeText(context, errstr, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (groupMsg == null) {
                        return;
                    }
                    LetterChatInfo info = new LetterChatInfo();
                    info.rid = groupMsg.rid;
                    info.sid = selfUid;
                    info.localTime = groupMsg.localTime;
                    info.severTime = groupMsg.localTime;
                    info.content = groupMsg.content;
                    int index = messages.indexOf(info);
                    final int size = messages.size();
                    if (index < size && size > 0 && index >= 0) {
                        recyclerView.getLayoutManager().getItemCount();
                        LetterChatViewHolder viewHolder = (LetterChatViewHolder) recyclerView.findViewHolderForLayoutPosition(size - 1 - index);
                        if (viewHolder != null && viewHolder.rootView != null) {
                            Object viewTag = viewHolder.rootView.getTag();
                            if (viewTag != null && viewTag instanceof LetterChatInfo && ((LetterChatInfo) viewTag).equals(info)) {
                                if (viewHolder.progressLayout != null) {
                                    viewHolder.progressLayout.setVisibility(View.GONE);
                                    // Progress from 0 to 99 shows the percent text, the overlay
                                    // (when fitProgressLayout can size it) and the circular bar;
                                    // for example 45 shows "45%" and sets the circle to 45. A
                                    // value of 100 or more, or a negative value, hides both, shows
                                    // the resume layout and hides the cancel icon.
                                    if (progress >= 0 && progress < 100) {
                                        if (fitProgressLayout(viewHolder)) {
                                            viewHolder.progressLayout.setVisibility(View.VISIBLE);
                                        }
                                        viewHolder.progressNumView.setText(progress + "%");
                                    } else {
                                        viewHolder.progressLayout.setVisibility(View.GONE);
                                    }
                                }
                                if (viewHolder.circleProgressBar != null) {
                                    if (progress >= 0 && progress < 100) {
                                        viewHolder.videoResumeLayout.setVisibility(View.GONE);
                                        viewHolder.circleProgressBar.setVisibility(View.VISIBLE);
                                        viewHolder.circleProgressBar.setProgress(progress);
                                    } else {
                                        viewHolder.circleProgressBar.setVisibility(View.GONE);
                                        viewHolder.videoResumeLayout.setVisibility(View.VISIBLE);
                                        viewHolder.cancelImageView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty string is returned while there is no partner.
     */
    @Override
    public final String getTargetId() {
        return chatUser != null ? chatUser.userId : "";
    }

    @Override
    public final int getChatType() {
        return chatType;
    }

    /**
     * Adapter position 0 is the placeholder at the newest end, so scrolling it to offset 0 brings
     * the newest messages into view.
     */
    public final void scrollToBottomNow() {
        if (recyclerView != null) {
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            new StringBuilder("count = ").append(recyclerView.getChildCount());
            LogUtils.log();
            if (manager != null) {
                getItemCount();
                DimenUtils.getScreenHeight();
                manager.scrollToPositionWithOffset(0, 0);
            }
        }
    }

    /**
     * While scrollReady is false, the scroll to position 0 is deferred to the next global layout,
     * and the listener removes itself after firing once.
     */
    void scrollToBottom() {
        if (!scrollReady) {
            final int size = getItemCount();
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.scrollToPosition(0);
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            return;
        }

        scrollToBottomNow();
    }

    /**
     * Builds the header from chatUser, sets the own uid as its sid, and prepends it unless an
     * equal entry is already in the list. It does not notify the adapter, so callers refresh
     * afterwards, as setChatUser does.
     */
    public final void addUserHeader() {
        if (chatUser == null) {
            return;
        }
        final LetterChatInfo userInfo = buildHeaderInfo(chatUser);
        userInfo.postionType = 2;
        userInfo.sid = selfAccount.uid;
        if (!messages.contains(userInfo)) {
            messages.add(0, userInfo);
        }
    }

    /**
     * Shows send state on plain own rows and installs the retry handler. For status 263 the
     * progress bar appears after 600 ms, and only if the status is still 263 then, so a result
     * that arrives sooner never shows the bar. Failure codes show the fail icon with a matching
     * error text. 261 shows the fail icon without changing the error text.
     */
    final void updateSendStatus(final LetterChatViewHolder viewHolder,
                                final LetterChatInfo info) {
        if (viewHolder == null || info == null) {
            return;
        }
        if (info.sendMsgStatus == 263) {
            viewHolder.failImageView.setVisibility(View.GONE);
            viewHolder.errorView.setVisibility(View.GONE);
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewHolder.progressBar.setVisibility(info.sendMsgStatus == 263 ? View.VISIBLE : View.GONE);
                }
            }, 600L);
        } else if (info.sendMsgStatus == 257) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_network));
        } else if (info.sendMsgStatus == 258) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_block_self));
        } else if (info.sendMsgStatus == 259) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_block_others));
        } else if (info.sendMsgStatus == 273) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_block_others));
        } else if (info.sendMsgStatus == 262) {
            viewHolder.errorView.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.GONE);
            if (viewHolder.progressLayout != null) {
                viewHolder.progressLayout.setVisibility(View.GONE);
            }
        } else if (info.sendMsgStatus == 261) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            if (viewHolder.progressLayout != null) {
                viewHolder.progressLayout.setVisibility(View.GONE);
            }
        } else if (info.sendMsgStatus == 264) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.more_than_100));
        }

        // A retry marks the row 263, swaps the fail icon for the progress bar and asks
        // messageHandler to send the same LetterChatInfo again. A group whose extra info says
        // frozen gets a toast instead of the resend.
        viewHolder.failImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.sendMsgStatus = 263;
                viewHolder.failImageView.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                GroupDetailBo bo = new GroupDetailBo();
                bo.mGroupUserInfo = chatUser;
                bo.parseExtraInfo();
                if (bo.frozen == 1) {
                    // 群被冻结了
                    Toast.makeText(context,
                            context.getResources().getString(R.string.group_frozen),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                messageHandler.sendChatInfo(info);
            }
        });

    }

    /**
     * Send-state display for media rows. Status 263 shows the cancel icon, 261 the fail icon, and
     * 262 the resume layout with the other indicators hidden. The failure codes show the fail icon
     * with an error text. The cancel and retry handlers are installed on every bind where the
     * views exist.
     */
    final void updateTextSendStatus(final LetterChatViewHolder viewHolder,
                                    final LetterChatInfo info) {
        if (viewHolder == null || info == null) {
            return;
        }
        if (info.sendMsgStatus == 263) {
            viewHolder.errorView.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.GONE);
            if (viewHolder.progressLayout != null) {
                viewHolder.progressLayout.setVisibility(View.GONE);
            }
            if (viewHolder.cancelImageView != null) {
                viewHolder.cancelImageView.setVisibility(View.VISIBLE);
            }
            if (viewHolder.videoResumeLayout != null) {
                viewHolder.videoResumeLayout.setVisibility(View.GONE);
            }
        } else if (info.sendMsgStatus == 261) {
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            if (viewHolder.progressLayout != null) {
                viewHolder.progressLayout.setVisibility(View.GONE);
            }
            if (viewHolder.cancelImageView != null) {
                viewHolder.cancelImageView.setVisibility(View.GONE);
            }
        } else if (info.sendMsgStatus == 262) {
            viewHolder.errorView.setVisibility(View.GONE);
            viewHolder.failImageView.setVisibility(View.GONE);
            if (viewHolder.progressLayout != null) {
                viewHolder.progressLayout.setVisibility(View.GONE);
            }
            if (viewHolder.cancelImageView != null) {
                viewHolder.cancelImageView.setVisibility(View.GONE);
            }
            if (viewHolder.circleProgressBar != null) {
                viewHolder.circleProgressBar.setVisibility(View.GONE);
            }
            if (viewHolder.videoResumeLayout != null) {
                viewHolder.videoResumeLayout.setVisibility(View.VISIBLE);
            }
        } else if (info.sendMsgStatus == 257) {
            if (viewHolder.progressLayout != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (viewHolder.circleProgressBar != null) {
                viewHolder.circleProgressBar.setVisibility(View.GONE);
            }
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_network));
        } else if (info.sendMsgStatus == 258) {
            if (viewHolder.progressLayout != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (viewHolder.circleProgressBar != null) {
                viewHolder.circleProgressBar.setVisibility(View.GONE);
            }
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_block_self));
        } else if (info.sendMsgStatus == 273) {
            if (viewHolder.progressLayout != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (viewHolder.circleProgressBar != null) {
                viewHolder.circleProgressBar.setVisibility(View.GONE);
            }
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_block_others));
        } else if (info.sendMsgStatus == 259) {
            if (viewHolder.progressLayout != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (viewHolder.circleProgressBar != null) {
                viewHolder.circleProgressBar.setVisibility(View.GONE);
            }
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.letter_chat_send_fail_block_others));
        } else if (info.sendMsgStatus == 264) {
            viewHolder.failImageView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setVisibility(View.VISIBLE);
            viewHolder.errorView.setText(context.getString(R.string.more_than_100));
            if (viewHolder.progressLayout != null) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
            if (viewHolder.circleProgressBar != null) {
                viewHolder.circleProgressBar.setVisibility(View.GONE);
            }
        }
        // Cancelling stops the pending send keyed by local time and content, and removes the row
        // from the list and the adapter. It then records the message through
        // DataController.addGroupMessage: in userType 1 chats an own message is recorded under its
        // rid, otherwise under its sid.
        if (viewHolder.cancelImageView != null) {
            viewHolder.cancelImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (letterSender == null) {
                        return;
                    }
                    messageHandler.cancelSending(info.localTime + "", info.content);
                    removeMessage(info);
                    // 用户，如果sid为自己，则用rid，否则用sid
                    boolean isOther = (chatUser.userType == 1) &&
                            TextUtils.equals(info.sid, AccountManager.getInstance().getUid());
                    DataController.getInstance().addGroupMessage(chatUser.userType, chatUser.userId,
                            isOther ? info.rid : info.sid, info.severTime, info.content,
                            new DataController.DataControllCb() {
                            });
                }
            });
        }
        // Retry works as in updateSendStatus, but the progress overlay is shown only when
        // fitProgressLayout could size it, and the cancel icon reappears so the retried send can
        // be cancelled.
        viewHolder.failImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.sendMsgStatus = 263;
                viewHolder.failImageView.setVisibility(View.GONE);
                if (viewHolder.progressLayout != null && fitProgressLayout(viewHolder)) {
                    viewHolder.progressLayout.setVisibility(View.VISIBLE);
                }
                if (viewHolder.cancelImageView != null) {
                    viewHolder.cancelImageView.setVisibility(View.VISIBLE);
                }
                GroupDetailBo bo = new GroupDetailBo();
                bo.mGroupUserInfo = chatUser;
                bo.parseExtraInfo();
                if (bo.frozen == 1) {
                    // 群被冻结了
                    Toast.makeText(context,
                            context.getResources().getString(R.string.group_frozen),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                messageHandler.sendChatInfo(info);
            }
        });
    }

    /**
     * Writes the date label for rows whose needDisplayTime is 1 and hides it for the others. Own
     * rows still at status 263 use localTime; all other rows use severTime.
     */
    final void bindDate(TextView dateView, final LetterChatInfo info) {
        if (dateView == null || info == null) {
            return;
        }
        long timestamp;
        String dateStr = "";
        if (info.needDisplayTime == 1) {
            if (info.sendMsgStatus == 263
                    && info.postionType == 0) {
                timestamp = info.localTime;
            } else {
                timestamp = info.severTime;
            }
            Date date = new Date(timestamp);
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.setTime(date);
            int day = target.get(Calendar.DAY_OF_YEAR);
            int currDay = now.get(Calendar.DAY_OF_YEAR);
            // The day difference is computed only within the same calendar year. 0 shows the time,
            // 1 shows the yesterday text with the time, and anything else shows the locale date:
            // older days, future dates, or a different year, where diff is -1. A message from 31
            // December read on 1 January therefore shows a full date rather than yesterday.
            int diff = target.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? currDay - day : -1;
            if (diff == 0 || diff == 1) {
                dateStr = DateUtil.timeFormat.format(date);
                if (diff == 1) {
                    dateStr = context.getString(R.string.letter_chat_yesterday, dateStr);
                }
            } else {
                dateStr = DateUtil.localeDateFormat.format(date);
            }
        }

        dateView.setText(dateStr);
        dateView.setVisibility(TextUtils.isEmpty(dateStr) ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the partner's profile into a header LetterChatInfo. sid and postionType are left for
     * the caller, and addUserHeader sets them.
     */
    private static LetterChatInfo buildHeaderInfo(UserInfo user) {
        if (user == null) {
            return null;
        }
        LetterChatInfo userInfo = new LetterChatInfo();
        userInfo.rid = user.userId;
        userInfo.uname = user.userNickName;
        userInfo.face = user.icon;
        userInfo.level = user.level;
        userInfo.verify = user.verifyType;
        userInfo.followType = user.followStatus;
        return userInfo;
    }

    /**
     * Returns the newest real message, skipping the header, the placeholder and type 18 tip rows.
     * An empty list, or a list holding only such rows, gives buildEmptyInfo.
     */
    public final LetterChatInfo getLastMessage() {
        int count = messages.size();
        if (messages.size() == 0) {
            return buildEmptyInfo();
        }
        int index = findLastValidIndex(count);
        if (index >= 0) {
            return messages.get(index);
        }
        return buildEmptyInfo();
    }

    /**
     * Scans down from the given index. The first pass, with index equal to size, fails the bounds
     * check, so the search effectively starts at size - 1. Returns -1 when nothing qualifies.
     */
    private int findLastValidIndex(int index) {
        for (; index >= 0; index--) {
            if (messages.size() > index) {
                LetterChatInfo info = messages.get(index);
                if (info.postionType != 2
                        && info.postionType != 3
                        && info.type != 18) {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * An info with rid set to the own uid, sid and gid set to chatKey, and null content, returned
     * when there is no real message.
     */
    private LetterChatInfo buildEmptyInfo() {
        LetterChatInfo emptyInfo = new LetterChatInfo();
        emptyInfo.rid = selfUid;
        emptyInfo.sid = chatKey;
        emptyInfo.gid = chatKey;
        emptyInfo.content = null;
        return emptyInfo;
    }

    /**
     * Decides whether a message starts a new time group: the gap to the last recorded time from
     * DataController (the sys, content or group index, chosen by chatType) must exceed 15 minutes.
     * With the last record at 10:00:00, a message at 10:16:00 gives a gap of 960000 ms, which
     * exceeds 900000 and returns 1; a message at 10:14:00 returns 0. Other chat types compare
     * against 0, so any positive time returns 1.
     */
    public final int calcNeedDisplayTime(long severTime) {
        long lastRecordTimeStamp = 0;
        if (chatType == 2) {
            lastRecordTimeStamp = DataController.getInstance().getSysMsgIndex(chatKey);
        } else if (chatType == 1) {
            lastRecordTimeStamp = DataController.getInstance().getMsgContentIndex(chatKey);
        } else if (chatType == 4) {
            lastRecordTimeStamp = DataController.getInstance().getGroupMsgIndex(chatKey);
        }
        long gap = severTime - lastRecordTimeStamp;
        new StringBuilder("time = ").append(severTime).append(" lastRecordTimeStamp = ").append(lastRecordTimeStamp)
                .append(" gap = ").append(gap);
        LogUtils.log();
        // 搜集给出的讯息显示15分钟一条
        return (gap > 15 * 60 * 1000L) ? 1 : 0;
    }

    /**
     * Removes a message and announces the removal at its adapter position, which is the size after
     * removal minus the index. With 10 rows, removing index 3 leaves 9 and notifies position 6,
     * the same as 10 - 1 - 3 before removal. A message that is not in the list is ignored.
     */
    public final void removeMessage(LetterChatInfo chatInfo) {
        if (chatInfo == null) {
            return;
        }
        int total = getItemCount();
        int index = messages.indexOf(chatInfo);
        if (index >= 0) {
            messages.remove(index);
            --total;
            notifyItemRemoved(total - index);
        }
    }

    /**
     * Filled by recordDisplayed from chatType 2 binds.
     */
    List<LetterChatInfo> displayedMessages = new ArrayList<LetterChatInfo>();

    /**
     * Keeps one entry per server time, so a second message with the same severTime is not added
     * even if it is a different message. The scan over displayedMessages is linear and runs on
     * each bind.
     */
    private void recordDisplayed(LetterChatInfo info) {
        if (info == null || info.postionType == 2
                || info.postionType == 3) {
            return;
        }

        String severTime = info.severTime + "";
        boolean exists = false;
        for (LetterChatInfo chatInfo : displayedMessages) {
            String checkTime = chatInfo.severTime + "";
            if (TextUtils.equals(severTime, checkTime)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            displayedMessages.add(info);
        }
    }

    /**
     * Uses the skip target's own text, falling back to letter_sys_skip_detail when there is no
     * target or its text is empty.
     */
    private void setSkipText(TextView skipText, LetterChatInfo.SysSkipInfo skipInfo) {
        if (skipText == null) {
            return;
        }
        String skipContent = "";
        if (skipInfo != null) {
            if (!TextUtils.isEmpty(skipInfo.text)) {
                skipContent = skipInfo.text;
            } else {
                skipContent = context.getString(R.string.letter_sys_skip_detail);
            }
        } else {
            skipContent = context.getString(R.string.letter_sys_skip_detail);
        }
        skipText.setText(skipContent);
    }

    /**
     * The container and the text view both delegate long presses, and both pass the container view
     * to contentClickListener, so the callback receives the same view whichever was pressed.
     */
    private void setLongClickListeners(final View view, final TextView textView, final LetterChatInfo chatInfo) {
        if (view != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (contentClickListener != null) {
                        return contentClickListener.onContentLongClick(view, chatInfo);
                    } else {
                        return false;
                    }
                }
            });
        }
        if (textView != null) {
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (contentClickListener != null) {
                        return contentClickListener.onContentLongClick(view, chatInfo);
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    public interface OnLetterContentClickListener {
        boolean onContentLongClick(View contentView, LetterChatInfo info);
    }

    /**
     * Starts or stops playback of a voice message, and a tap on the row already playing stops it.
     * Otherwise audioInfo is pointed at this message. An unheard incoming voice (view type 516,
     * status 0) is marked heard, written back into extra1 and reported through DataController with
     * request 69, and only then is auto-play enabled. The rows are rebound to show the new state
     * before playback starts.
     */
    private void playVoice(int type, final LetterChatInfo info, boolean autoNext) {
        if (messages == null) {
            return;
        }
        if (audioDisabled) {
            return;
        }
        if (audioInfo == null) {
            audioInfo = new AudioLetterChatInfo();
        }

        MessageTools.VoiceMsg vmsg = MessageTools.parseVoiceMsg(info.extra1);
        if (audioInfo.chatInfo == info && audioInfo.playing) {
            AudioPlyerUtil.getInstance().stopPlaying();
            audioInfo.playing = false;
            notifyDataSetChanged();
            return;
        } else {
            audioInfo.playing = true;
        }

        audioInfo.chatInfo = info;
        audioInfo.voice = vmsg;
        audioInfo.fromAutoPlay = autoNext;
        // listSize is refreshed only on a manual tap. Auto-play keeps the earlier value, so
        // messages added after the manual tap lie beyond the auto-play search range.
        if (!autoNext) {
            audioInfo.listSize = messages.size();
        }
        if (type == 516 && audioInfo.voice.status == 0) {
            audioInfo.autoPlayNext = true;
            audioInfo.voice.status = 1;
            audioInfo.chatInfo.extra1 = MessageTools.voiceMsgToJson(audioInfo.voice);
            DataController.getInstance().sendRequest(audioInfo.chatInfo, 69);
        } else {
            audioInfo.autoPlayNext = false;
        }

        notifyDataSetChanged();
        final AudioPlyerUtil player = AudioPlyerUtil.getInstance();
        String path = vmsg.path;
        AudioPlyerUtil.AudioPlayListener listener = audioPlayListener;
        // restart unless this very file is already playing
        if (path == null || !path.equals(player.currentPath) || player.mediaPlayer == null
                || !player.mediaPlayer.isPlaying()) {
            // Another file that is still playing is stopped before the player is reused.
            if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
                player.mediaPlayer.stop();
            }
            player.listener = listener;
            player.currentPath = path;
            // The singleton MediaPlayer is created with its listeners on first use and reset on
            // later uses. The listeners read player.listener when they fire, so setting
            // audioPlayListener here redirects callbacks even for a player created earlier.
            if (player.mediaPlayer == null) {
                player.mediaPlayer = new MediaPlayer();
                player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (player.listener != null) {
                            player.listener.onPlayError(player.currentPath);
                        }
                        return false;
                    }
                });
                player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (player.listener != null) {
                            player.listener.onPlayStop(player.currentPath);
                        }
                    }
                });
            } else {
                player.mediaPlayer.reset();
            }
            // prepareAsync returns at once and the prepared listener starts playback. A failure
            // while setting the source is reported through onPlayError with the same path.
            try {
                player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.mediaPlayer.setDataSource(path);
                player.mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.getMessage();
                if (player.listener != null) {
                    player.listener.onPlayError(path);
                }
            }
        }
    }

    /**
     * Playback events are matched to audioInfo by path, and events for other files are ignored.
     * onPlayStart matches by suffix, while onPlayStop and onPlayError match the full path.
     */
    private AudioPlyerUtil.AudioPlayListener audioPlayListener = new AudioPlyerUtil.AudioPlayListener() {
        @Override
        public void onPlayStart(String path) {
            if (path == null || !path.endsWith(audioInfo.voice.path)) {
                return;
            }
            audioInfo.playing = false;
            notifyDataSetChanged();
        }

        @Override
        public void onPlayStop(String path) {
            // A finished file clears the playing state. When auto-play was enabled and audio is
            // not disabled, the next unheard incoming voice is then started.
            if (path == null || !path.equals(audioInfo.voice.path)) {
                return;
            }
            audioInfo.playing = false;
            notifyDataSetChanged();
            if (audioInfo.autoPlayNext) {
                if (audioInfo == null || messages == null) {
                    return;
                }
                if (audioDisabled) {
                    return;
                }
                // play the next unread incoming voice message
                int pos = messages.indexOf(audioInfo.chatInfo);
                // The search runs from the index after the finished message up to listSize - 2,
                // leaving out the last entry seen at the manual tap. With listSize 8 and the
                // finished message at index 3, indices 4, 5 and 6 are checked. If the message has
                // left the list, indexOf gives -1 and the search starts at 0.
                int size = audioInfo.listSize - 1;
                for (int i = pos + 1; i < size; i++) {
                    LetterChatInfo info = messages.get(i);
                    // Each list index is turned into an adapter position for getItemViewType. Only
                    // incoming voice rows whose payload status is 0 qualify, and the first one
                    // found is played with autoNext true.
                    int viewType = getItemViewType(messages.size() - i - 1);
                    if (viewType != 516) {
                        continue;
                    }

                    MessageTools.VoiceMsg vmsg = MessageTools.parseVoiceMsg(info.extra1);
                    if (vmsg == null || vmsg.status != 0) {
                        continue;
                    }
                    playVoice(516, info, true);
                    break;
                }
            }
        }

        @Override
        public void onPlayError(String path) {
            if (path == null || !path.equals(audioInfo.voice.path)) {
                return;
            }
            audioInfo.playing = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Stores the flag and rebinds every row so the voice views are redrawn with it. playVoice and
     * the auto-play path return early while the flag is set.
     */
    public final void setAudioDisabled(boolean disabled) {
        this.audioDisabled = disabled;
        notifyDataSetChanged();
    }

    private boolean audioDisabled;

    /**
     * Opened from the tip row's block span; the context is cast to Activity.
     */
    private void showBlockDialog() {
        DialogUtils.createBlockDialog((Activity) context, DialogUtils.TYPE_NONE, false, null).show();
    }

    private void requestReportUserInfo() {
        AccountActionUtil.getAccountInfo(chatUser.userId, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object object) {
            }
        });
    }

    /**
     * Flips followType before the request, so the follow request receives the new target state. The
     * button is then updated on the main thread from that field once the call answers.
     */
    private void doFavor(final FollowButton followButton, final LetterChatInfo info) {
        if (info == null) {
            return;
        }
        // onBeforeFollow runs before followType is flipped, and onAfterFollow runs after the
        // button has been updated on the main thread, so the host can bracket the whole exchange.
        if (callBack != null) {
            callBack.onBeforeFollow();
        }
        info.followType = AccountInfo.getOppositeFollowType(info.followType);
        AccountActionUtil.follow(AccountInfo.isFollowTypeActive(info.followType), info.rid,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object object) {
                        // The button update is posted through MainThreadHandler so it runs on the
                        // main thread whatever thread delivers the result. The status shown is
                        // derived from the value already stored in followType.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FollowButton.FollowStatus status = AccountInfo.isFollowTypeActive(info.followType)
                                        ? FollowButton.FollowStatus.FOLLOWING : FollowButton.FollowStatus.NOT_FOLLOW;
                                followButton.setTag(status);
                                followButton.setFollowStatus(status);
                                if (callBack != null) {
                                    callBack.onAfterFollow();
                                }
                            }
                        });
                    }
                });
        new StringBuilder("doFavor letterChatInfo.isfollowed = ").append(info.followType);
        LogUtils.log();
    }
}
