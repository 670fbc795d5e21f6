/*
 * Turns a list of notice records (likes, comments, replies and mentions on image, video, replay
 * and short-video posts) into list rows, and opens the related post when a row is tapped. Callers
 * fill the list through addNotices and clearNotices. getView inflates or reuses a row, caches its
 * views in a ViewHolder and binds user info, cover and time. It then sets the play icon by post
 * type and the like or text layout by notice type through updateByType. Reply notices get a
 * clickable "@name" prefix from bindAtUser, and taps on a row frame reach openNotice, which
 * reports a tracking event and may start playback.
 */
package com.cmcm.dynamic.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.bo.FeedNoticeBo;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.widget.NoticeTagLayout;
import com.cmcm.dynamic.view.widget.ViewUtils;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is itself the click listener for every row frame, so one instance serves all rows
 * and finds the tapped notice through the view tag.
 */
public class NoticeAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Used to inflate rows, resolve strings and colors, and start the user-page and player
     * screens.
     */
    Context context;
    /**
     * getCount reads this list directly, and getView indexes into it by position.
     */
    private List<FeedNoticeBo> notices;

    public NoticeAdapter(Context context) {
        this.context = context;
        notices = new ArrayList<>();
    }

    /**
     * Appends to the current items instead of replacing them, and keeps duplicates as given. A
     * null list is ignored.
     */
    public final void addNotices(List<FeedNoticeBo> notices) {
        if (notices != null) {
            this.notices.addAll(notices);
        }
    }

    public final void clearNotices() {
        notices.clear();
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A new row is inflated and its views are looked up once, then stored in the row's tag so
        // that recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_notice_comment_or_like, null);
            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.item_notice_head_img);
            viewHolder.cover = (RoundRectImageView) convertView.findViewById(R.id.item_notice_cover);
            viewHolder.like = (ImageView) convertView.findViewById(R.id.item_notice_like);
            viewHolder.replay = (TextView) convertView.findViewById(R.id.item_notice_replay);
            viewHolder.play = (ImageView) convertView.findViewById(R.id.item_notice_play);
            viewHolder.gender = (ImageView) convertView.findViewById(R.id.item_notice_gender);
            viewHolder.name = (TextView) convertView.findViewById(R.id.item_notice_name);
            viewHolder.level = (TextView) convertView.findViewById(R.id.item_notice_level);
            viewHolder.title = (TextView) convertView.findViewById(R.id.item_notice_title);
            viewHolder.time = (TextView) convertView.findViewById(R.id.item_notice_time);
            viewHolder.layout = (FrameLayout) convertView.findViewById(R.id.item_notice_layout);
            viewHolder.tagLayout = (NoticeTagLayout) convertView.
                    findViewById(R.id.item_notice_layout_tag);
            viewHolder.nameContainer = (LinearLayout) convertView.
                    findViewById(R.id.notice_name_container);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Guards the index. With 3 notices the valid positions are 0 to 2, so position 3 returns
        // the row without binding it.
        if (viewHolder == null || position < 0 || position > notices.size() - 1) {
            return convertView;
        }

        final FeedNoticeBo notice = notices.get(position);
        // A null entry leaves the row as it was inflated or as it was last bound.
        if (notice == null) {
            return convertView;
        }
        final String postType = notice.feedType;
        final String noticeType = notice.type;

        // notice.user and notice.content are read without checks, so they must be non-null for
        // every non-null notice.
        viewHolder.headImg.loadImage(notice.user.faceUrl, R.drawable.default_icon);
        viewHolder.headImg.setVirefiedType(notice.user.verified);
        viewHolder.headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnchorAct.start(context, notice.user.uid, null, 14);
            }
        });
        viewHolder.name.setText(notice.user.nickname);
        // The sex value is passed as a string. A result of -1 means there is no icon. Both
        // branches set visibility because a recycled row may still show the previous user's icon.
        int genderIcon = AccountInfo.getGenderIcon("" + notice.user.sex, 4);
        if (genderIcon != -1) {
            viewHolder.gender.setVisibility(View.VISIBLE);
            viewHolder.gender.setImageResource(genderIcon);
        } else {
            viewHolder.gender.setVisibility(View.GONE);
        }
        viewHolder.level.setBackgroundResource(AccountInfo.getLevelIconRes(notice.user.level));
        viewHolder.level.setText(String.valueOf(notice.user.level));
        viewHolder.tagLayout.setData(notice);

        viewHolder.cover.loadImage(notice.content.url, R.drawable.bg_ins_img);
        viewHolder.time.setText(TimeUtil.formatElapsedSeconds(notice.time));
        viewHolder.layout.setTag(notice);
        viewHolder.layout.setOnClickListener(this);
        viewHolder.nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnchorAct.start(context, notice.user.uid, null, 14);
            }
        });

        // On a screen 1080 px wide where 128dp comes to 384 px, the title can be at most 696 px
        // wide.
        viewHolder.title.setMaxWidth(DimenUtils.getScreenWidth() - DimenUtils.dpToPx(128.0f));
        // Clears click handling that a recycled row may keep from a REPLY bind. bindAtUser is the
        // only place that sets it again.
        viewHolder.title.setOnClickListener(null);
        viewHolder.title.setMovementMethod(null);
        viewHolder.title.setClickable(false);
        // A switch on a String throws NullPointerException when postType is null. An unknown type
        // leaves the play, replay, like and title views as they were last set.
        switch (postType) {
            case "IMG":
                viewHolder.play.setVisibility(View.GONE);
                viewHolder.replay.setVisibility(View.GONE);
                updateByType(viewHolder, notice, noticeType);
                break;

            case "VIDEO":
                viewHolder.play.setVisibility(View.VISIBLE);
                viewHolder.replay.setVisibility(View.GONE);
                updateByType(viewHolder, notice, noticeType);
                break;

            // Because this case falls through, updateByType runs twice and the play icon ends up
            // visible.
            case "REPLAY":
                viewHolder.play.setVisibility(View.GONE);
                viewHolder.replay.setVisibility(View.GONE);
                updateByType(viewHolder, notice, noticeType);
                // falls through to the short video binding

            case "SHORT_VIDEO":
                viewHolder.play.setVisibility(View.VISIBLE);
                viewHolder.replay.setVisibility(View.GONE);
                updateByType(viewHolder, notice, noticeType);
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Matches the four notice types without regard to case. Any other type changes nothing, so a
     * reused row keeps its earlier layout.
     */
    private void updateByType(ViewHolder viewHolder, FeedNoticeBo notice, String noticeType) {
        if ("LIKE".equalsIgnoreCase(noticeType)) {
            // COMMENT layout
            viewHolder.tagLayout.setVisibility(View.GONE);

            // LIKE layout
            viewHolder.like.setVisibility(View.VISIBLE);
            // A like has no text, so the title is hidden and only the like icon shows.
            viewHolder.title.setVisibility(View.GONE);

        } else if ("COMMENT".equalsIgnoreCase(noticeType)) {
            // COMMENT layout
            viewHolder.tagLayout.setVisibility(View.VISIBLE);

            viewHolder.like.setVisibility(View.GONE);
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(notice.text);
        } else if ("REPLY".equalsIgnoreCase(noticeType)) {
            viewHolder.tagLayout.setVisibility(View.VISIBLE);
            viewHolder.like.setVisibility(View.GONE);
            viewHolder.title.setVisibility(View.VISIBLE);

            // The title text is set inside bindAtUser, not here, because it needs spans.
            bindAtUser(viewHolder, notice);

        } else if ("ATUSER".equalsIgnoreCase(noticeType)) {
            viewHolder.tagLayout.setVisibility(View.VISIBLE);
            viewHolder.like.setVisibility(View.GONE);
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(notice.text);
        }
    }

    private void bindAtUser(ViewHolder viewHolder, final FeedNoticeBo notice) {
        String left;
        if (AccountManager.getInstance().getUid().equals(notice.parentUserId)) {
            left = "@" + context.getString(R.string.main_bottom_me);
        } else {
            left = "@" + notice.parentNickname;
        }
        final String name = left;
        String text = name + " " + notice.text;
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ViewUtils.Clickable(new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                String sendUid = AccountManager.getInstance().getUid();
                // Tapping your own "@" prefix does nothing.
                if (sendUid.equals(notice.parentUserId)) {
                    return;
                }
                AnchorAct.start(context, notice.parentUserId, null, 14);
            }
        }), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colors the same range that is clickable, so the tappable part is visible.
        ss.setSpan(new ForegroundColorSpan(context.getResources().
                getColor(R.color.blue)), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.title.setText(ss);
        // Taps on the title outside the span open the notice, the same as tapping the row frame.
        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotice(notice);
            }
        });
        // LinkMovementMethod is what passes taps on the span to the Clickable. Without it the
        // prefix would not respond.
        viewHolder.title.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Holds the row's views, found once at inflation and reused on every bind of that row.
     */
    final class ViewHolder {
        RoundImageView headImg;
        TextView name;
        ImageView gender;
        TextView level;

        RoundRectImageView cover;
        TextView time;
        TextView title;
        ImageView like;
        TextView replay;

        ImageView play;
        FrameLayout layout;
        NoticeTagLayout tagLayout;

        LinearLayout nameContainer;
    }

    /**
     * Tracking kind codes are COMMENT 2, LIKE 1 and anything else 3, matched case-sensitively.
     * notice.type and notice.feedType must be non-null.
     */
    public final void openNotice(FeedNoticeBo notice) {
        int type;
        if (notice.type.equals("COMMENT")) {
            type = 2;
        } else if (notice.type.equals("LIKE")) {
            type = 1;
        } else {
            type = 3;
        }

        // Reports the tap with the kind code under the key "kid" before any navigation.
        new BaseTracerImpl("shorts_moments_notice_cl").put("kid", type).report();

        FeedBO.FeedType feedType = null;
        if (notice.feedType.equals("IMG")) {
            feedType = FeedBO.FeedType.INS_IMAGE;
        } else if (notice.feedType.equals("VIDEO")) {
            feedType = FeedBO.FeedType.INS_VIDEO;
        } else if (notice.feedType.equals("REPLAY")) {
            feedType = FeedBO.FeedType.REPLAY;
        } else if (notice.feedType.equals("SHORT_VIDEO")) {
            feedType = FeedBO.FeedType.SHORT_VIDEO;
        }

        // Playback starts only when notice.feedId is non-empty. Otherwise the tap only records the
        // event.
        if (!TextUtils.isEmpty(notice.feedId)) {
            // Only the video id and the owner's id are filled in for the player.
            VideoDataInfo dataInfo = new VideoDataInfo();
            dataInfo.videoId = notice.feedId;
            dataInfo.userId = notice.userId;
            CMVideoPlayerFragment.startShortVideo(context, new Intent(),
                    dataInfo, null, null, 32, "32");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the row frame is wired to this listener. Any other id is ignored.
        switch (v.getId()) {
            case R.id.item_notice_layout:
                // The tag is refreshed on every bind in getView, so it is always the notice the
                // row is showing now.
                FeedNoticeBo notice = (FeedNoticeBo) v.getTag();
                openNotice(notice);
                break;

            default:
                break;
        }
    }
}
