/*
 * A follow/unfollow button whose look depends on a page type and a follow status. The current
 * status is stored as a tag on the root view, the icon and the text. The click handler reads the
 * root's tag to toggle locally, unless isFromAnchorDialog is set, and then notifies the listener.
 * setPageType sets the size and the not-following background. setFollowStatus picks the drawables
 * and colours for each status and page type. Call setPageType before setFollowStatus, because
 * setPageType always resets the background to a not-following drawable, even when the button shows
 * FOLLOWING.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

/**
 * 关注按钮
 */
public class FollowButton extends LinearLayout {

    private View followView = null;
    private ImageView followIcon = null;
    private TextView statusText = null;
    private FollowStatus followStatus = FollowStatus.NOT_FOLLOW;
    private PageType pageType = PageType.ANCHOR_PAGE;

    private OnFollowButtonListener followListener = null;
    private Context context = null;
    private boolean isFromAnchorDialog = false;

    /** 关注状态 */
    public enum FollowStatus {
        FOLLOWING,
        NOT_FOLLOW
    }

    /** 显示类型 */
    public enum PageType {
        ANCHOR_PAGE,
        ANCHOR_CARD,
        LETTER_CHAT,
        RECOMMEND_CARD
    }

    public FollowButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Inflated with a null parent, so the layout's own root layout params are dropped.
        // setPageType supplies real params later; until then addView gives the view default
        // wrap-content params.
        followView = LayoutInflater.from(context).inflate(R.layout.layout_follow, null);

        followView.setTag(FollowStatus.NOT_FOLLOW);
        followIcon = followView.findViewById(R.id.img_follow);
        followIcon.setTag(FollowStatus.NOT_FOLLOW);
        followIcon.setImageResource(R.drawable.icon_follow);
        statusText = followView.findViewById(R.id.txt_follow_status);
        statusText.setTag(FollowStatus.NOT_FOLLOW);
        statusText.setText(R.string.anchor_follow);
        statusText.setTextColor(Color.parseColor("#99FFFFFF"));

        addView(followView);

        followView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When true, no local toggle happens and only the listener fires, so the owner
                // must call setFollowStatus itself.
                if (!isFromAnchorDialog) {
                    FollowStatus status;
                    // A missing tag or a tag that is not a FollowStatus counts as following, so
                    // the click switches the button to NOT_FOLLOW.
                    if (followView != null
                            && followView.getTag() instanceof FollowStatus
                            && followView.getTag() == FollowStatus.NOT_FOLLOW) {
                        status = FollowStatus.FOLLOWING;
                    } else {
                        status = FollowStatus.NOT_FOLLOW;
                    }
                    // The button is redrawn before the listener runs, so the listener sees the new
                    // state already on screen.
                    setFollowStatus(status);
                }
                if (followListener != null) {
                    followListener.onFollowClick();
                }
            }
        });
    }

    /**
     * ANCHOR_PAGE, LETTER_CHAT and RECOMMEND_CARD get a 36 dp height, a 104 dp minimum width and
     * 14 sp text. ANCHOR_CARD gets 40 dp, 125 dp and 16 sp.
     */
    public void setPageType(final PageType pageType) {
        this.pageType = pageType;
        if (this.pageType == PageType.ANCHOR_PAGE
                || this.pageType == PageType.LETTER_CHAT
                || this.pageType == PageType.RECOMMEND_CARD) {
            LinearLayout.LayoutParams param = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(36));
            followView.setLayoutParams(param);
            followView.setMinimumWidth(DimenUtils.dpToPx(104));
            followView.setBackgroundResource(
                    R.drawable.bg_btn_not_follow_anchor_page);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (this.pageType == PageType.ANCHOR_CARD) {
            LinearLayout.LayoutParams param = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(40));
            followView.setLayoutParams(param);
            followView.setMinimumWidth(DimenUtils.dpToPx(125));
            followView.setBackgroundResource(
                    R.drawable.bg_btn_not_follow_anchor_dialog);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    /**
     * 设置当前显示的关注状态
     * @param status 状态
     */
    public void setFollowStatus(final FollowStatus status) {
        // The click toggle reads the view tags, not this field.
        this.followStatus = status;
        if (status == FollowStatus.NOT_FOLLOW) {
            followView.setTag(FollowStatus.NOT_FOLLOW);
            // In this branch ANCHOR_PAGE uses the page drawable and the other three types use the
            // dialog drawable. Text colour and alpha are reset to full in every case.
            if (pageType == PageType.ANCHOR_PAGE) {
                followView.setBackgroundResource(
                        R.drawable.bg_btn_not_follow_anchor_page);
            } else if (pageType == PageType.ANCHOR_CARD
                    || pageType == PageType.LETTER_CHAT
                    || pageType == PageType.RECOMMEND_CARD) {
                followView.setBackgroundResource(
                        R.drawable.bg_btn_not_follow_anchor_dialog);
            }
            followIcon.setTag(FollowStatus.NOT_FOLLOW);
            followIcon.setImageResource(R.drawable.icon_follow);
            followIcon.setAlpha(1f);
            statusText.setTag(FollowStatus.NOT_FOLLOW);
            statusText.setText(R.string.anchor_follow);
            statusText.setTextColor(Color.parseColor("#FFFFFFFF"));
        } else if (status == FollowStatus.FOLLOWING) {
            followView.setTag(FollowStatus.FOLLOWING);
            // Only ANCHOR_PAGE dims a followed button, with 0.6 icon alpha and translucent text.
            // The other types keep both fully opaque.
            if (pageType == PageType.ANCHOR_PAGE) {
                followIcon.setAlpha(0.6f);
                statusText.setTextColor(Color.parseColor("#99FFFFFF"));
                followView.setBackgroundResource(
                        R.drawable.bg_btn_following_anchor_page);
            } else if (pageType == PageType.ANCHOR_CARD
                    || pageType == PageType.LETTER_CHAT
                    || pageType == PageType.RECOMMEND_CARD) {
                followIcon.setAlpha(1f);
                statusText.setTextColor(Color.parseColor("#FFFFFFFF"));
                followView.setBackgroundResource(
                        R.drawable.bg_btn_following_anchor_dialog);
            }
            followIcon.setTag(FollowStatus.FOLLOWING);
            followIcon.setImageResource(R.drawable.icon_following);
            statusText.setTag(FollowStatus.FOLLOWING);
            statusText.setText(R.string.following);

        }
    }

    /**
     * 设置关注接口回调
     * @param followListener OnFollowButtonListener
     */
    public void setOnFollowButtonListener(OnFollowButtonListener followListener) {
        this.followListener = followListener;
    }

    /**
     * 关注按钮点击事件
     */
    public interface OnFollowButtonListener {
        void onFollowClick();
    }

    /**
     * The boxed Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public void setIsFromAnchorDialog(Boolean isFromAnchorDialog) {
        this.isFromAnchorDialog = isFromAnchorDialog;
    }
}
