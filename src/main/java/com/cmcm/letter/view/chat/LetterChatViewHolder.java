/*
 * Caches references to the child views of one chat list row, so binding code can read fields
 * instead of searching the layout on every bind. The constructor records the root view and the
 * view type. It then switches on the type to choose which views to look up. Shared groups come
 * from findTextBaseViews, findBaseViews or findAudioBaseViews, followed by the views specific to
 * that type. Any field not looked up for a given type stays null, so binding code must only touch
 * the fields that match the row's type.
 */
package com.cmcm.letter.view.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.view.FollowButton;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.RoundProgressBar;
import com.cmcm.view.XRoundRectImageView;
import com.torrovex.cmvideo.chat.view.PressAlphaAsyncImageView;

public class LetterChatViewHolder extends RecyclerView.ViewHolder {
    /**
     * Layout type passed in at creation; it decides which of the fields below are filled, and a
     * value with no matching case leaves every one of them null.
     */
    public int viewType;
    /**
     * Same object as itemView, so rootView.findViewById and findChildView search the same tree and
     * give the same result.
     */
    public View rootView;
    public ViewGroup otherContentView;
    public ImageView videoCaptureView;
    public XRoundRectImageView contentPictureView;
    public XRoundRectImageView roundPictureView;
    public RoundImageView avatarView, groupAvatarView;
    public TextView followView;
    public TextView levelView;
    public TextView contentTextView, progressNumView;
    public TextView watchNumView;
    public TextView liveStatusView;
    public TextView liveTimeView;
    public TextView dateView;
    public TextView fansView;
    public TextView ageView;
    public TextView addressView;
    public TextView greetWordView;
    public TextView nickView;
    public TextView timeDuringView;
    public TextView perfectInfoView;
    public TextView sysNoticeView;
    public TextView nicknameView;
    public TextView giftTitleView;
    public TextView errorView;
    public TextView giftExpView;
    public TextView letterTipView;
    public LinearLayout addressLayout, progressLayout, skipLayout;
    public LinearLayout videoResumeLayout;
    public RelativeLayout audioBoxLayout;
    /**
     * For types 260 and 516 failImageView comes from the audio play view, not from the
     * chat_item_fail id.
     */
    public ImageView failImageView, cancelImageView, genderIconView, userLevelBgView;
    public TextView userLevelNumberView;
    public ProgressBar progressBar;
    public PressAlphaAsyncImageView giftImageView;
    public LetterChatAudioPlayView audioPlayView;
    public RelativeLayout contentLayout;
    public LowMemImageView genderImageView;
    public RoundProgressBar circleProgressBar;
    public TextView titleView;
    public TextView skipTextView;
    public FollowButton followButton;
    public RelativeLayout genderAgeLayout;

    /**
     * Each lookup returns null when the id is absent from the inflated layout, and a cast of null
     * still succeeds, so a missing id only shows up later as a null field. An id bound to a view
     * of another class throws ClassCastException here instead.
     */
    public LetterChatViewHolder(View itemView, int viewType) {
        super(itemView);
        this.rootView = itemView;
        this.viewType = viewType;
        // Case values are matched exactly; several cases fall through on purpose (marked below),
        // so their lookups add up.
        switch (viewType) {
            case 257:
                findTextBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                // findTextBaseViews does not set errorView, so it is fetched here.
                errorView = (TextView) findChildView(R.id.chat_item_error);
                break;
            case 258:
                findBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                contentPictureView = (XRoundRectImageView) findChildView(R.id.chat_item_content_picture);
                progressNumView = (TextView) findChildView(R.id.tv_progress_num);
                progressLayout = (LinearLayout) findChildView(R.id.ll_progress);
                break;
            case 259:
                findBaseViews();
                circleProgressBar = (RoundProgressBar) findChildView(R.id.circle_progressbar);
                videoResumeLayout = (LinearLayout) findChildView(R.id.iv_video_resume);
                cancelImageView = (ImageView) findChildView(R.id.chat_item_cancel);
                timeDuringView = (TextView) findChildView(R.id.tv_time_during);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                contentPictureView = (XRoundRectImageView) findChildView(R.id.chat_item_content_picture);
                break;
            case 514:
                findBaseViews();
                contentPictureView = (XRoundRectImageView) findChildView(R.id.chat_item_content_picture);
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                break;
            case 515:
                findBaseViews();
                timeDuringView = (TextView) findChildView(R.id.tv_time_during);
                videoResumeLayout = (LinearLayout) findChildView(R.id.iv_video_resume);
                contentPictureView = (XRoundRectImageView) findChildView(R.id.chat_item_content_picture);
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                break;

            case 260:
                // The audio base lookup skips chat_item_fail because failImageView is taken from
                // the audio play view a few lines down.
                findAudioBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                audioPlayView = (LetterChatAudioPlayView) rootView.findViewById(R.id.chat_item_content_audio);
                // getImageFail and getAudioBox are called on the lookup result with no null check,
                // so the layout must contain chat_item_content_audio or construction throws
                // NullPointerException.
                failImageView = audioPlayView.getImageFail();
                audioBoxLayout = audioPlayView.getAudioBox();
                break;
            case 516:
                findAudioBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                audioPlayView = (LetterChatAudioPlayView) rootView.findViewById(R.id.chat_item_content_audio);
                failImageView = audioPlayView.getImageFail();
                audioBoxLayout = audioPlayView.getAudioBox();
                break;

            case 517:
                findBaseViews();
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                liveStatusView = (TextView) rootView.findViewById(R.id.tv_live_status);
                watchNumView = (TextView) rootView.findViewById(R.id.tv_watch_num);
                liveTimeView = (TextView) rootView.findViewById(R.id.tv_live_time);
                // With no break, type 517 continues into the 261 lookups: findBaseViews runs a
                // second time, the shared fields are reassigned to the same views, and
                // contentTextView is added, so a 517 row ends with both nickView and
                // contentTextView set.
                roundPictureView = (XRoundRectImageView) rootView.findViewById(R.id.chat_item_content_round_picture);
                // falls through
            case 261:
                findBaseViews();
                contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
                liveStatusView = (TextView) rootView.findViewById(R.id.tv_live_status);
                watchNumView = (TextView) rootView.findViewById(R.id.tv_watch_num);
                liveTimeView = (TextView) rootView.findViewById(R.id.tv_live_time);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                roundPictureView = (XRoundRectImageView) rootView.findViewById(R.id.chat_item_content_round_picture);
                break;

            case 518:
                findBaseViews();
                greetWordView = (TextView) findChildView(R.id.tv_greet_word);
                contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                // Falling into 262 repeats lookups already made above; every field 262 sets is
                // also set in this block, so type 518 gains nothing new from it.
                roundPictureView = (XRoundRectImageView) rootView.findViewById(R.id.chat_item_content_round_picture);
                // falls through
            case 262:
                findBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                greetWordView = (TextView) findChildView(R.id.tv_greet_word);
                contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
                roundPictureView = (XRoundRectImageView) rootView.findViewById(R.id.chat_item_content_round_picture);
                break;

            // Types 263 and 520 look up the same profile views; 520 then also picks up the gift
            // views by falling through.
            case 263:
                findBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                nicknameView = (TextView) findChildView(R.id.chat_item_nicname);
                genderAgeLayout = (RelativeLayout) findChildView(R.id.ll_gender_age);
                genderImageView = (LowMemImageView) findChildView(R.id.img_gender);
                ageView = (TextView) findChildView(R.id.txt_age);
                levelView = (TextView) findChildView(R.id.txt_level);
                addressLayout = (LinearLayout) findChildView(R.id.ll_address);
                addressView = (TextView) findChildView(R.id.txt_address);
                fansView = (TextView) findChildView(R.id.fans_tv);
                followView = (TextView) findChildView(R.id.follow_tv);
                break;
            case 520:
                findBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                nicknameView = (TextView) findChildView(R.id.chat_item_nicname);
                genderAgeLayout = (RelativeLayout) findChildView(R.id.ll_gender_age);
                genderImageView = (LowMemImageView) findChildView(R.id.img_gender);
                ageView = (TextView) findChildView(R.id.txt_age);
                levelView = (TextView) findChildView(R.id.txt_level);
                addressLayout = (LinearLayout) findChildView(R.id.ll_address);
                addressView = (TextView) findChildView(R.id.txt_address);
                fansView = (TextView) findChildView(R.id.fans_tv);
                // Falling through to 264 and 521 gives type 520 the gift image, gift title, gift
                // exp and errorView on top of its profile views.
                followView = (TextView) findChildView(R.id.follow_tv);
                // falls through
            case 264:
            // 264, 521 and the fall-through from 520 all share this one set of gift lookups.
            case 521:
                findBaseViews();
                giftImageView = (PressAlphaAsyncImageView) findChildView(R.id.img_gift_item);
                giftExpView = (TextView) findChildView(R.id.tv_gift_exp);
                giftTitleView = (TextView) findChildView(R.id.tv_gift_title);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                errorView = (TextView) findChildView(R.id.chat_item_error);
                break;

            case 512:
                findTextBaseViews();
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                skipLayout = (LinearLayout) findChildView(R.id.chat_item_skip);
                otherContentView = (ViewGroup) findChildView(R.id.chat_item_content_other);
                break;
            case 513:
                findTextBaseViews();
                nickView = (TextView) findChildView(R.id.chat_item_nick);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                skipLayout = (LinearLayout) findChildView(R.id.chat_item_skip);
                otherContentView = (ViewGroup) findChildView(R.id.chat_item_content_other);
                break;
            // Types 519, 768 and 769 skip every base lookup, so contentLayout, dateView,
            // progressBar, failImageView and errorView stay null for them.
            case 519:
                letterTipView = (TextView) rootView.findViewById(R.id.tv_letter_chat_tip);
                break;
            case 770:
                findBaseViews();
                videoCaptureView = (ImageView) findChildView(R.id.iv_video_capture);
                titleView = (TextView) findChildView(R.id.tv_title);
                skipTextView = (TextView) findChildView(R.id.short_video_gift_skip_text);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                dateView = (TextView) findChildView(R.id.chat_item_date);
                break;
            // 272 and 528 share the same lookups.
            case 272:
            case 528:
                findBaseViews();
                roundPictureView = (XRoundRectImageView) rootView.findViewById(R.id.chat_item_content_round_picture);
                contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
                avatarView = (RoundImageView) rootView.findViewById(R.id.chat_item_avatar);
                dateView = (TextView) findChildView(R.id.chat_item_date);
                break;
            case 768:
                sysNoticeView = (TextView) rootView.findViewById(R.id.tv_sys_notice);
                break;
            case 769:
                perfectInfoView = (TextView) rootView.findViewById(R.id.tv_perfect_info);
                groupAvatarView = (RoundImageView) rootView.findViewById(R.id.chat_group_avatar);
                break;
            // Case 2 uses findChildView even for the avatar; since rootView is itemView, this
            // matches the rootView.findViewById calls used elsewhere. It is also the only case
            // that calls no base lookup.
            case 2:
                userLevelBgView = (ImageView) findChildView(R.id.user_level_bg);
                genderIconView = (ImageView) findChildView(R.id.letter_chat_gender);
                avatarView = (RoundImageView) findChildView(R.id.chat_item_avatar);
                userNameView = (TextView) findChildView(R.id.letter_chat_user_name_tv);
                userLevelNumberView = (TextView) findChildView(R.id.user_level_number);
                followButton = (FollowButton) findChildView(R.id.anchor_follow);
                break;
        }
    }

    /**
     * Only case 2 fills this field. It has no initializer, so declaring it after the constructor
     * does not change the value assigned during construction.
     */
    public TextView userNameView;

    /**
     * Shared lookup for 257, 512 and 513: content container, fail icon, progress, text and date,
     * but not errorView.
     */
    private void findTextBaseViews() {
        contentLayout = (RelativeLayout) findChildView(R.id.chat_item_layout_content);
        failImageView = (ImageView) findChildView(R.id.chat_item_fail);
        progressBar = (ProgressBar) findChildView(R.id.chat_item_progress);
        contentTextView = (TextView) findChildView(R.id.chat_item_content_text);
        dateView = (TextView) findChildView(R.id.chat_item_date);
    }

    /**
     * Shared lookup used by most types; unlike findTextBaseViews it fetches errorView and leaves
     * contentTextView for the caller to fetch.
     */
    private void findBaseViews() {
        contentLayout = (RelativeLayout) findChildView(R.id.chat_item_layout_content);
        failImageView = (ImageView) findChildView(R.id.chat_item_fail);
        progressBar = (ProgressBar) findChildView(R.id.chat_item_progress);
        dateView = (TextView) findChildView(R.id.chat_item_date);
        errorView = (TextView) findChildView(R.id.chat_item_error);
    }

    /**
     * Variant for 260 and 516 that leaves failImageView untouched, because those types take it
     * from the audio play view.
     */
    private void findAudioBaseViews() {
        contentLayout = (RelativeLayout) findChildView(R.id.chat_item_layout_content);
        progressBar = (ProgressBar) findChildView(R.id.chat_item_progress);
        dateView = (TextView) findChildView(R.id.chat_item_date);
        errorView = (TextView) findChildView(R.id.chat_item_error);
    }

    /**
     * Searches the holder's itemView and returns whatever findViewById gives, null included;
     * callers cast the result to the expected class.
     */
    private View findChildView(int viewId) {
        return itemView.findViewById(viewId);
    }
}
