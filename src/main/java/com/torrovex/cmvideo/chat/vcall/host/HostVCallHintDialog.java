/*
 * Shows a full-width, bottom-anchored dialog about one call request. It fills in the user's level,
 * name, avatar and verified badge, and picks an in-progress or result layout from the hint type.
 * Its buttons change nothing locally: each click becomes a hint type sent through
 * HostVCallHintManage.dispatchHint. The dialog and view fields must be non-null before
 * setShowing(true) or bindUser is called.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.view.RoundImageView;
import com.ixvatra.security.util.MyAlertDialog;

public class HostVCallHintDialog implements View.OnClickListener {
    private RoundImageView avatarView;
    private TextView hintText;
    private TextView idText;
    private ImageView typeIcon;
    private TextView nameText;
    private MyAlertDialog dialog;
    private LinearLayout coningLayout;
    private LinearLayout resultLayout;

    /**
     * Window width, gravity and animation are applied after show(), on the live window. Hiding
     * tolerates a null dialog; showing does not.
     */
    public final void setShowing(boolean show) {
        if (show) {
            this.dialog.show();
            Window window = this.dialog.getWindow();
            WindowManager.LayoutParams localLayoutParams = window.getAttributes();
            localLayoutParams.width = BloodEyeApplication.getInstance().getResources().
                    getDisplayMetrics().widthPixels;
            window.setGravity(Gravity.BOTTOM);
            window.setAttributes(localLayoutParams);
            window.setWindowAnimations(R.style.bonus_dialog_anim);
        } else {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        }

    }

    public final void bindUser(VCallUser user, HostVCallHintManage.HostVCallHintType type) {
        // A null or non-numeric level throws NumberFormatException here, before any view is
        // changed.
        int level = Integer.parseInt(user.level);
        int levelIconRes = Commons.getLevelIconRes(level);
        // The id text shows the level string, which the parse above has already proved non-null.
        this.idText.setText(user.level + "");
        this.typeIcon.setImageResource(levelIconRes);
        // Appending an empty string shows a null nickname as the text null instead of failing.
        this.nameText.setText(user.nickname + "");
        // An empty faceUrl sets the default icon directly; otherwise the image is loaded by URL
        // with default_icon passed along.
        if (!StringUtil.isEmpty(user.faceUrl)) {
            this.avatarView.loadImage(user.faceUrl, R.drawable.default_icon);
        } else {
            this.avatarView.setImageResource(R.drawable.default_icon);
        }

        // A null verifyType leaves the badge as it was; a non-numeric one throws.
        if (user.verifyType != null) {
            this.avatarView.setVirefiedType(Integer.parseInt(user.verifyType));
        }

        // Any other hint type leaves the hint text and both layouts unchanged, so a reused dialog
        // can keep its previous state.
        switch (type) {
            case SQ_HOST_APPLY_AUDIENCE_DISACCEPT:
                this.hintText.setText(R.string.vcall_host_hint_dialog_declined);
                this.coningLayout.setVisibility(View.GONE);
                this.resultLayout.setVisibility(View.VISIBLE);
                break;
            case SQ_HOST_APPLY_TIMEOUT:
                this.hintText.setText(R.string.vcall_host_hint_dialog_no_answer);
                this.coningLayout.setVisibility(View.GONE);
                this.resultLayout.setVisibility(View.VISIBLE);
                break;
            case SQ_HOST_APPLY:
                this.hintText.setText(R.string.vcall_host_hint_dialog_coning);
                this.resultLayout.setVisibility(View.GONE);
                this.coningLayout.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Unknown ids are ignored. vcall_other_true re-sends SQ_HOST_APPLY, the same type bindUser
        // uses for the in-progress layout, while the two cancel ids send SQ_HOST_APPLY_HANGP and
        // SQ_HOST_APPLY_OTHER_HANGP.
        int viewId = view.getId();
        switch (viewId) {
            case R.id.vcall_other_true:
                HostVCallHintManage.getInstance().dispatchHint(HostVCallHintManage.HostVCallHintType.SQ_HOST_APPLY);
                break;
            case R.id.vcall_coning_cancel:
                HostVCallHintManage.getInstance().dispatchHint(HostVCallHintManage.HostVCallHintType.SQ_HOST_APPLY_HANGP);
                break;
            case R.id.vcall_other_cancel:
                HostVCallHintManage.getInstance().dispatchHint(HostVCallHintManage.HostVCallHintType.SQ_HOST_APPLY_OTHER_HANGP);
        }

    }
}
