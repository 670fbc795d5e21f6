/*
 * Builds a centred, untitled 288dp-wide popup that shows the current account's avatar, a rank line
 * and the numbers for one question taken from ParamInfo, and passes share and dismiss events to an
 * optional callback. All setup happens in the constructor, and the caller shows the public dialog
 * itself and may set callback afterwards. The dialog field is set to null on dismiss or cancel, so
 * later dismissDialog calls do nothing.
 */
package com.cmcm.game.trivia.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cm.imageloader.AsyncCircleImageView;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.UserUtils;
import com.torrovex.cmvideo.chat.manager.dialog.MemoryDialog;

public class TriviaGameOutDialog {
    public Dialog dialog;
    public TriviaGameOutDialogCallBack callback;
    private ParamInfo paramInfo;

    public TriviaGameOutDialog(Context context, ParamInfo paramInfo) {
        this.paramInfo = paramInfo;
        dialog = new MemoryDialog(context);
        // Outside taps are ignored, but the back key can still cancel the dialog, which reaches
        // the cancel listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_triviagame_out);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The width is fixed in dp and converted to pixels, and the height follows the content.
        params.width = DimenUtils.dpToPx(288.0F);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.findViewById(R.id.trivia_out_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        dialog.findViewById(R.id.out_dialog_bottom_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback may not be set, and then the click is dropped; the fixed type value
                // 3 is passed as it stands.
                if (callback != null)
                    callback.onShare(3);
            }
        });
        dialog.findViewById(R.id.out_dialog_bottom_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        ((AsyncCircleImageView) dialog.findViewById(R.id.trivia_out_avatar)).loadImage(
                AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.default_icon);
        ((TextView) dialog.findViewById(R.id.trivia_out_rank)).setText(
                dialog.getContext().getResources().getString(R.string.trivia_dialog_out_rank, this.paramInfo.rank));
        ((TextView) dialog.findViewById(R.id.trivia_out_question_title)).setText(this.paramInfo.questionTitle);
        ((TextView) dialog.findViewById(R.id.trivia_out_question_content)).setText(this.paramInfo.questionContent);
        ((TextView) dialog.findViewById(R.id.trivia_out_question_count)).setText(UserUtils.formatDouble((double) this.paramInfo.questionCount));
        // This runs for the close button, the cancel button and the back key alike, because
        // Android's Dialog.cancel also dismisses. The callback is told before the reference is
        // dropped.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null) {
                    callback.onDismiss2();
                }
                dialog = null;
            }
        });
        // This only clears the reference; the dismiss listener above still fires after a cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog = null;
            }
        });
    }

    /**
     * The null check and the reset make repeated calls harmless after the first dismiss or after
     * either listener has cleared the field.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * onShare receives whatever type value the share button passes.
     */
    public interface TriviaGameOutDialogCallBack {
        void onDismiss2();

        void onShare(int type);
    }

    /**
     * Holds the values the dialog shows, set only through the constructor. rank is formatted into
     * trivia_dialog_out_rank, and questionCount goes through UserUtils.formatDouble.
     */
    public static class ParamInfo {
        String questionTitle;
        String questionContent;
        int questionCount;
        int rank;

        public ParamInfo(String questionTitle, String questionContent, int questionCount, int rank) {
            this.questionTitle = questionTitle;
            this.questionContent = questionContent;
            this.questionCount = questionCount;
            this.rank = rank;
        }
    }
}
