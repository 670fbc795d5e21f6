/*
 * Shows one shared live-through popup filled from a VoiceLiveThroughPopContent. The static dialog
 * field holds at most one instance: show dismisses any open one before creating the next, and
 * dismiss closes the dialog and clears the field. The message text is formatted from a string
 * resource, then two substrings are tinted after they are found with indexOf. The button and
 * status view change when the viewer is live, is the popup's own user, or is watching the video
 * the popup names.
 */
package com.cmcm.game.voice.util;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.LiveThroughDialog;
import com.torrovex.cmvideo.chat.msgcontent.VoiceLiveThroughPopContent;

public class LiveThroughDialogHelper
{
    private static LiveThroughDialog dialog;

    public static void show(final Activity activity, final VoiceLiveThroughPopContent popContent, String vid,
                            boolean isLive) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = LiveThroughDialog.createAndShow(activity);
        dialog.popContent = popContent;
        dialog.videoId = vid;
        dialog.isLive = isLive;
        dialog.avatarView.loadImage(popContent.getAnchorLogo(), R.drawable.default_icon);
        dialog.anchorNameText.setText(popContent.getAnchorName());
        dialog.levelIcon.setImageBitmap(Commons.createLevelBadge(popContent.getAnchorLevel()));
        String starName = popContent.getAnchorName();
        String liveHouseName = popContent.getStarName();
        // starName comes from getAnchorName and liveHouseName from getStarName. Both are formatted
        // into the resource and later searched for in the result.
        String livePopMsg = dialog.context.getResources().getString(R.string.voice_live_through_pop, starName, liveHouseName);

        // When the current account matches the popup's uid, the name slot becomes the localized
        // "you" string and a different resource is used. The indexOf below then searches for that
        // word instead of the anchor name.
        if (AccountManager.getInstance().getUid().equals(dialog.popContent.getUid())) {
            starName = dialog.context.getResources().getString(R.string.you);
            livePopMsg = dialog.context.getResources().getString(R.string.voice_live_through_pop_me,
                    starName, liveHouseName);
        }

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(livePopMsg);
        int[] positions = new int[2];
        // Each span starts at the first occurrence of its name in the formatted text. For example,
        // with starName "Ann" at index 4, the pink span covers 4 to 7.
        positions[0] = livePopMsg.indexOf(starName);
        positions[1] = livePopMsg.indexOf(liveHouseName);
        ForegroundColorSpan pinkSpan = new ForegroundColorSpan(0xffff42ff);
        ssBuilder.setSpan(pinkSpan, positions[0], positions[0] + starName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan greySpan = new ForegroundColorSpan(0xff333333);
        ssBuilder.setSpan(greySpan, positions[1], positions[1] + liveHouseName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.liveThroughMsgText.setText(ssBuilder);

        // Only an explicit "0" live status hides the status text. Any other value leaves it
        // untouched here.
        if (!TextUtils.isEmpty(dialog.popContent.getLiveStatus()) && "0".equals(dialog.popContent.getLiveStatus())) {
            dialog.statusText.setVisibility(View.GONE);   //是否离线
        }

        boolean isMe = AccountManager.getInstance().getUid().equals(popContent.getUid());
        // True when the popup names the same video id that was passed in as vid.
        boolean isFromVid = !TextUtils.isEmpty(popContent.getVideoId()) && popContent.getVideoId().equals(dialog.videoId);

        // In any of these cases the go button reads OK. The close button is hidden but still takes
        // up layout space, because INVISIBLE is used rather than GONE.
        if (dialog.isLive || isMe || isFromVid) {
            //在直播间
            dialog.goButton.setText(R.string.ok);
            dialog.closeButton.setVisibility(View.INVISIBLE);
        }
    }

    public static void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
