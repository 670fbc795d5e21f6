/*
 * Popup about another user's live or replay video, described by popContent. Depending on who that
 * user is and what is playing, it leads to the anchor page, the live room or a replay player.
 * createAndShow builds and shows the dialog, and onCreate binds the views during show. Callers
 * must set popContent before any click, because onClick reads it straight away. They can also set
 * videoId and isLive, which stop the go button from navigating. Every click closes the popup.
 */
package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.NetworkUtil;
import com.torrovex.cmvideo.chat.msgcontent.VoiceLiveThroughPopContent;

public class LiveThroughDialog extends Dialog implements View.OnClickListener {
    /**
     * Starts true; it is cleared only after the user gets past the watch alert, so the alert is
     * not asked again in this dialog.
     */
    boolean alertEnabled;
    public RoundImageView avatarView;
    public ImageView closeButton;
    public Context context;
    public TextView goButton;
    /**
     * When true, the go button only closes the dialog.
     */
    public boolean isLive;
    public TextView liveThroughMsgText;
    public ImageView levelIcon;
    public VoiceLiveThroughPopContent popContent;
    public TextView statusText;
    public TextView anchorNameText;
    /**
     * Compared with the popup's video id; a match means the go button only closes the dialog.
     */
    public String videoId;

    /**
     * Private so instances come only through createAndShow.
     */
    private LiveThroughDialog(Context context) {
        super(context, R.style.anchorDialog);
        this.alertEnabled = true;
        this.context = context;
    }

    public static LiveThroughDialog createAndShow(Context context) {
        LiveThroughDialog dialog = new LiveThroughDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        // The window feature must be requested before show, because show runs onCreate, which sets
        // the content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_through_pop);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setWindowAnimations(R.style.anchor_dialog_anim);
        dialogWindow.setAttributes(lp);
        this.closeButton = (ImageView) findViewById(R.id.dialog_anchor_close);
        this.closeButton.setOnClickListener(this);
        this.avatarView = (RoundImageView) findViewById(R.id.iv_user_head);
        this.avatarView.setOnClickListener(this);
        this.statusText = (TextView) findViewById(R.id.tv_live_status);
        this.anchorNameText = (TextView) findViewById(R.id.tv_anchor_name);
        this.levelIcon = (ImageView) findViewById(R.id.iv_anchor_level);
        this.liveThroughMsgText = (TextView) findViewById(R.id.tv_live_through_msg);
        this.goButton = (TextView) findViewById(R.id.tv_go_button);
        this.goButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compares the signed-in uid with the popup user's uid; this decides what both the avatar
        // and the go button do.
        boolean isSelfLive = AccountManager.getInstance().getUid().equals(this.popContent.getUid());
        // Avatar on your own popup opens your own anchor page; on anyone else's it opens their
        // live room.
        if (v == this.avatarView) {
            if (isSelfLive) {
                AnchorAct.launch(this.context, AccountManager.getInstance().getUid(), -1);
            } else {
                openLiveRoom();
            }
        } else if (v == this.goButton) {
            boolean isWatching;
            if (!TextUtils.isEmpty(this.popContent.getVideoId()) && this.popContent.getVideoId().equals(this.videoId)) {
                isWatching = true;
            } else {
                isWatching = false;
            }
            // The go button only navigates when the popup is about someone else, isLive is false
            // and the popup's video differs from videoId.
            if (!isSelfLive && !this.isLive && !isWatching) {
                // An empty live status, or any value other than "0", opens the replay player; "0"
                // opens the live room instead.
                if (TextUtils.isEmpty(this.popContent.getLiveStatus()) || !"0".equals(this.popContent.getLiveStatus())) {
                    // The alert appears only when alertEnabled is still true and the network type
                    // is 0; in every other case the player opens directly.
                    if (!this.alertEnabled || NetworkUtil.getNetworkType(this.context) != 0) {
                        openPlayer();
                    } else {
                        // ask before watching on this network type
                        final WatchAlertDialog dialog = new WatchAlertDialog(this.context);
                        dialog.clickListener = new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // Cancel and go only close the alert; any other view in it closes
                                // the alert, turns the alert off and opens the player.
                                if (v.getId() == R.id.txt_cancel || v.getId() == R.id.txt_go) {
                                    dialog.dismiss();
                                    return;
                                }
                                dialog.dismiss();
                                LiveThroughDialog.this.alertEnabled = false;
                                LiveThroughDialog.this.openPlayer();
                            }
                        };
                        dialog.show();
                    }
                } else {
                    openLiveRoom();
                }
            }
        }
        // Runs after every click, even while the watch alert is still open.
        dismiss();
    }

    /**
     * Starts the player activity in replay mode for the popup's video id.
     */
    public final void openPlayer() {
        Intent playerIntent = new Intent();
        CMVideoPlayerFragment.attachReplayExtras(playerIntent, this.popContent.getVideoId(), 0, true);
        playerIntent.setClass(this.context, CMVideoPlayerActivity.class);
        this.context.startActivity(playerIntent);
    }

    /**
     * Only the video id is filled in before the live room for the popup's user is started.
     */
    private void openLiveRoom() {
        VideoDataInfo videoDataInfo = new VideoDataInfo();
        videoDataInfo.videoId = this.popContent.getVideoId();
        AnchorAct.start(this.context, this.popContent.getUid(), videoDataInfo, 0);
    }
}
