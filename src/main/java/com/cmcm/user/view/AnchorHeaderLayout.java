/*
 * Profile header view that inflates its layout into itself and splits its controls by isSelf:
 * follow button and chat entry for another user, edit button, wallet and earnings for oneself.
 * bindAccountInfo then fills them from an AccountInfo. One onClick sends avatar, follow and edit
 * taps to the HeadLayoutCallBack set through setCallBacl; the wallet and invite-code entries start
 * activities directly. Wallet and earnings text come from AccountManager's current account, not
 * from the bound info.
 */
package com.cmcm.user.view;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.pullnew.activity.InviteCodeActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.personal.activity.EarningsActivity;

/**
 * The head of a profile page: avatar, name, id, signature, following and fan counts; on one's own
 * profile the edit button, the wallet and the invite-code entry, on another's the follow button and
 * the chat entry. Taps go to the page through HeadLayoutCallBack.
 */
public class AnchorHeaderLayout extends FrameLayout implements View.OnClickListener {

    public interface HeadLayoutCallBack {
        /** true: follow at once; false: the user is followed already, ask before unfollowing. */
        void onFollowClick(boolean follow);

        void onOwnAvatarClick();

        void onOtherAvatarClick();

        /** Where the chat entry was laid out (in the window) and its size, for the first-chat tip. */
        void onChatEntryLayout(Rect rect, int intrinsicWidth, int intrinsicHeight, boolean isLayoutDirectionRtl);

        void onEditProfileClick();
    }

    public interface WalletShowCallback {
        void onWalletShow();
    }

    private final Activity activity;
    private final String uid;
    private final boolean isSelf;
    private HeadLayoutCallBack callBack;
    private WalletShowCallback walletCallback;
    /**
     * The last info accepted by bindAccountInfo; until then it is null, which onClick treats as
     * not followed and updateFollowingCount leaves unchanged.
     */
    private AccountInfo accountInfo;

    private final RoundImageView avatar;
    private final TextView nameText;
    private final TextView idText;
    private final TextView signText;
    private final TextView followingNum;
    private final TextView fansNum;
    private final TextView followButton;
    private final TextView editButton;
    private final ImageView chatEntry;
    private final View rmbWallet;
    private final TextView walletText;
    private final TextView earnRewardsText;
    private final View inviteCodeEntry;
    private final TextView deleteMeText;

    public AnchorHeaderLayout(Activity activity, String uid, boolean isSelf) {
        super(activity);
        this.activity = activity;
        this.uid = uid;
        this.isSelf = isSelf;
        // attachToRoot true makes the layout's views children of this FrameLayout, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(activity).inflate(R.layout.layout_anchor_header, this, true);
        avatar = (RoundImageView) findViewById(R.id.anchor_header_avatar);
        nameText = (TextView) findViewById(R.id.anchor_header_name);
        idText = (TextView) findViewById(R.id.anchor_header_id);
        signText = (TextView) findViewById(R.id.anchor_header_sign);
        followingNum = (TextView) findViewById(R.id.anchor_header_following_num);
        fansNum = (TextView) findViewById(R.id.anchor_header_fans_num);
        followButton = (TextView) findViewById(R.id.anchor_header_follow);
        editButton = (TextView) findViewById(R.id.anchor_header_edit);
        chatEntry = (ImageView) findViewById(R.id.anchor_header_chat);
        rmbWallet = findViewById(R.id.anchor_header_wallet);
        walletText = (TextView) findViewById(R.id.anchor_header_wallet_text);
        earnRewardsText = (TextView) findViewById(R.id.anchor_header_earn_rewards);
        inviteCodeEntry = findViewById(R.id.anchor_header_invite_code);
        deleteMeText = (TextView) findViewById(R.id.anchor_header_delete_me);

        avatar.setOnClickListener(this);
        followButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        rmbWallet.setOnClickListener(this);
        inviteCodeEntry.setOnClickListener(this);

        // The own-or-other split happens once, here; isSelf is final, so the header never switches
        // between the two layouts later.
        followButton.setVisibility(isSelf ? GONE : VISIBLE);
        chatEntry.setVisibility(isSelf ? GONE : VISIBLE);
        editButton.setVisibility(isSelf ? VISIBLE : GONE);
        rmbWallet.setVisibility(isSelf ? VISIBLE : GONE);
        earnRewardsText.setVisibility(isSelf ? VISIBLE : GONE);
        // Runs on every layout of the chat entry, so the callback may get several reports while
        // the tip is due.
        chatEntry.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // only while the first-chat tip is due: once it has been marked shown, the page has no tip
                if (callBack == null || chatEntry.getVisibility() != VISIBLE || ConfigManager.getInstance().isChatFirstShow()) {
                    return;
                }
                int[] location = new int[2];
                chatEntry.getLocationInWindow(location);
                // The rect is in window coordinates; for example, an entry at (600, 300) sized
                // 48x48 gives Rect(600, 300, 648, 348).
                Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                // Falls back to the view's own size when no drawable is set.
                int w = chatEntry.getDrawable() != null ? chatEntry.getDrawable().getIntrinsicWidth() : v.getWidth();
                int h = chatEntry.getDrawable() != null ? chatEntry.getDrawable().getIntrinsicHeight() : v.getHeight();
                callBack.onChatEntryLayout(rect, w, h, v.getLayoutDirection() == LAYOUT_DIRECTION_RTL);
            }
        });
        // Runs at construction only; a later change of the stored flag shows only after
        // updateInviteCodeVisibility is called again.
        updateInviteCodeVisibility();
    }

    /**
     * Until this is set, avatar, follow and edit taps do nothing and the chat-entry layout is not
     * reported.
     */
    public final void setCallBacl(HeadLayoutCallBack callBack) {
        this.callBack = callBack;
    }

    public final void setWalletCallback(WalletShowCallback walletCallback) {
        this.walletCallback = walletCallback;
    }

    /** The wallet entry of one's own profile (GONE on another's). */
    public final View getRMBWallet() {
        return rmbWallet;
    }

    public final void bindAccountInfo(AccountInfo info, String uid) {
        // Info for another uid is dropped, so an answer meant for a different profile does not
        // overwrite this header; TextUtils.equals treats two nulls as equal.
        if (info == null || !TextUtils.equals(uid, this.uid)) {
            return;
        }
        accountInfo = info;
        avatar.loadImage(info.headImgUrl, R.drawable.default_icon);
        nameText.setText(info.nickName);
        // Shows short_id when it has text; a null or empty short_id falls back to the full uid.
        idText.setText(getContext().getString(R.string.anchor_header_id, TextUtils.isEmpty(info.short_id) ? info.uid : info.short_id));
        signText.setText(info.sign);
        signText.setVisibility(TextUtils.isEmpty(info.sign) ? GONE : VISIBLE);
        followingNum.setText(String.valueOf(info.following));
        fansNum.setText(String.valueOf(info.follower));
        // Both the selected state and the label follow isFollow, so the button's look and its text
        // change together.
        followButton.setSelected(info.isFollow);
        followButton.setText(info.isFollow ? R.string.anchor_header_following : R.string.anchor_header_follow);
        if (isSelf) {
            refreshEarnRewards();
        }
    }

    /** One's own wallet and earnings, from the account kept by AccountManager. */
    public final void refreshEarnRewards() {
        if (!isSelf) {
            return;
        }
        AccountInfo self = AccountManager.getInstance().getCurrentAccount();
        if (self == null) {
            return;
        }
        walletText.setText(getContext().getString(R.string.anchor_header_wallet, String.valueOf(self.money)));
        earnRewardsText.setText(getContext().getString(R.string.anchor_header_earn_rewards, self.earningsCount));
        // The constructor already shows the wallet on one's own profile, so the callback fires
        // only if the view was hidden in between, for example through getRMBWallet.
        boolean wasShown = rmbWallet.getVisibility() == VISIBLE;
        rmbWallet.setVisibility(VISIBLE);
        if (!wasShown && walletCallback != null) {
            walletCallback.onWalletShow();
        }
    }

    /** The invite-code entry shows on one's own profile while an invite code may still be entered. */
    public final void updateInviteCodeVisibility() {
        // The key includes the signed-in uid, so each account keeps its own flag; a missing key
        // counts as false.
        boolean show = isSelf && ConfigManager.getInstance().getBoolean(
                "show_additional_inviteCode_" + AccountManager.getInstance().getUid(), false);
        inviteCodeEntry.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * On one's own profile the count comes from AccountManager, so a change made there shows
     * without a rebind; on another's it re-reads the bound accountInfo.
     */
    public final void updateFollowingCount() {
        if (isSelf) {
            AccountInfo self = AccountManager.getInstance().getCurrentAccount();
            if (self != null) {
                followingNum.setText(String.valueOf(self.following));
            }
        } else if (accountInfo != null) {
            followingNum.setText(String.valueOf(accountInfo.following));
        }
    }

    /** On another's profile: whether that user removed me from their visitors. */
    public final void setDeleteMe(boolean deleted) {
        deleteMeText.setVisibility(deleted ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == avatar) {
            if (callBack != null) {
                if (isSelf) {
                    callBack.onOwnAvatarClick();
                } else {
                    callBack.onOtherAvatarClick();
                }
            }
        } else if (v == followButton) {
            if (callBack != null) {
                // Passes true when the info is missing or the user is not followed; for example, a
                // tap before any bind asks to follow.
                callBack.onFollowClick(accountInfo == null || !accountInfo.isFollow);
            }
        } else if (v == editButton) {
            if (callBack != null) {
                callBack.onEditProfileClick();
            }
        } else if (v == rmbWallet) {
            // Wallet and invite-code taps start their activities even when no callback is set.
            EarningsActivity.start(activity);
        } else if (v == inviteCodeEntry) {
            activity.startActivity(InviteCodeActivity.Companion.createIntent(activity));
        }
    }
}
