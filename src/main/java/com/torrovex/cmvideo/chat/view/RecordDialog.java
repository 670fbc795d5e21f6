/*
 * Shows a bottom-anchored dialog that records a clip while the user holds a button. The `state`
 * field drives it: 1 is idle, 2 is recording and 3 is finished. Touches on the button become
 * message codes handled by a main-looper Handler, so touch input and the delayed auto-stop take
 * one path. Pressing starts a linear progress animation and schedules an auto-release after
 * `maxDuration`. Releasing inside the button ends the recording normally; releasing outside it, or
 * dismissing the dialog, cancels it. `finishRecording` reports the outcome through
 * `DialogRecordCallback` and a tracer event and then dismisses; the dismiss listener returns the
 * state to 1 and resets the views, so the same instance can be shown again.
 */
package com.torrovex.cmvideo.chat.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.UIUtil;
import com.ixvatra.security.util.MyAlertDialog;

public class RecordDialog {
    /**
     * Message codes posted to `handler` as `msg.what`; the two MOVE codes are also stored in
     * `lastTouchState`.
     */
    private static final int RECORD_BTN_TOUCH_DOWN = 256;
    private static final int RECORD_BTN_TOUCH_UP = 257;
    private static final int RECORD_BTN_TOUCH_UP_ERROR = 258;
    private static final int RECORD_BTN_TOUCH_RELEASE_CANCEL = 259;
    private static final int RECORD_BTN_TOUCH_CANCEL = 260;

    private Context context;
    /**
     * Changes from 1 to 2 on touch-down, from 2 to 3 in finishRecording, and back to 1 in the
     * dismiss listener.
     */
    private int state = 1;
    public MyAlertDialog dialog;
    private ProgressBar progressBar;
    private ImageView cursorView;
    private TextView cancelTv, releaseTv;
    public TextView recordDesp;
    public ObjectAnimator cursorAnimator;
    public DialogRecordCallback callback;
    private View contentView;
    private ValueAnimator progressAnimator;
    private long recordStartTime;
    private long recordDuration;
    /**
     * minDuration (3000 ms) is the shortest recording counted as successful. maxDuration (10000
     * ms) is both the progress animation length and the auto-stop delay.
     */
    private long minDuration;
    private long maxDuration;

    /**
     * Failed recordings of 500 ms or less get the short_tip toast instead of at_least_3s.
     */
    private long record_error_duration = 500;
    private AnimatorSet hideAnimatorSet;
    AnimatorSet showAnimatorSet;
    ImageView recordBtn;
    public String liveId;
    public String ownerId;
    /**
     * Holds the last MOVE code sent, so each crossing of the button edge posts one message;
     * finishRecording resets it to 0.
     */
    private int lastTouchState;

    private RecordDialog(Context context, byte b) {
        this.context = context;
        minDuration = 3000;
        maxDuration = 10000;
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context,
                R.style.hostBonusDialog);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_record_layout, null);
        builder.setView(contentView);
        builder.setViewWithoutPadding(contentView);
        dialog = builder.create();
        dialog.setBottomGravity();
        // A touch outside dismisses the dialog, and the dismiss listener then cancels any
        // recording in progress.
        dialog.setCanceledOnTouchOutside(true);

        progressBar = (ProgressBar) contentView.findViewById(R.id.rec_horizontal_progressbar);
        cursorView = (ImageView) contentView.findViewById(R.id.record_cursor);
        recordBtn = (ImageView) contentView.findViewById(R.id.record_btn);
        cancelTv = (TextView) contentView.findViewById(R.id.cancel_tv);
        recordDesp = (TextView) contentView.findViewById(R.id.record_desp);
        releaseTv = (TextView) contentView.findViewById(R.id.release_tv);
        ((ViewGroup.MarginLayoutParams) releaseTv.getLayoutParams()).rightMargin = DimenUtils.getScreenWidth() / 2 + DimenUtils.dp2px(42.0f) + DimenUtils.dp2px(10.0f);

        // resetViews touches every looked-up view, so it must run after all the findViewById
        // calls.
        resetViews();

        recordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                int width = recordBtn.getWidth();
                int height = recordBtn.getHeight();
                new StringBuilder("Touchevent:").append(event.getAction());
                new StringBuilder("X:").append(x).append("  width:").append(width).append("   Y:").append(y).append("   height:").append(height);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.sendEmptyMessage(RECORD_BTN_TOUCH_DOWN);
                        break;
                    case MotionEvent.ACTION_UP:
                        // x and y are relative to the button, so a release outside its bounds
                        // posts TOUCH_UP_ERROR, which finishRecording treats as a cancel.
                        if ((x < 0) || (x > width) || (y < 0) || (y > height)) {
                            handler.sendEmptyMessage(RECORD_BTN_TOUCH_UP_ERROR);
                        } else {
                            handler.sendEmptyMessage(RECORD_BTN_TOUCH_UP);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if ((x < 0) || (x > width) || (y < 0) || (y > height)) {
                            // MOVE fires repeatedly; comparing with lastTouchState sends one
                            // message per change between inside and outside.
                            if (lastTouchState != RECORD_BTN_TOUCH_RELEASE_CANCEL) {
                                handler.sendEmptyMessage(RECORD_BTN_TOUCH_RELEASE_CANCEL);
                                lastTouchState = RECORD_BTN_TOUCH_RELEASE_CANCEL;
                            }
                        } else {
                            if (lastTouchState != RECORD_BTN_TOUCH_CANCEL) {
                                handler.sendEmptyMessage(RECORD_BTN_TOUCH_CANCEL);
                                lastTouchState = RECORD_BTN_TOUCH_CANCEL;
                            }
                        }
                        break;
                }
                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDialogDismissed();
                }
                hideRecordTip();
                stopCursorAnimation();
                // end() jumps each set to its final values. Ending hideAnimatorSet runs its end
                // listener, which starts showAnimatorSet, so that set is ended second; resetViews
                // then restores the idle look.
                if (hideAnimatorSet != null) {
                    hideAnimatorSet.end();
                }
                if (showAnimatorSet != null) {
                    showAnimatorSet.end();
                }
                // A recording still in progress is cancelled before the state goes back to idle.
                finishRecording(2);
                // This must follow finishRecording, which acts only when state is 2; it leaves the
                // dialog idle for the next showing.
                state = 1;
                resetViews();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDialogShown();
                }
            }
        });

        // The progress climbs linearly to 100 across maxDuration, so each percent is 100 ms with
        // the current values.
        progressAnimator = new ValueAnimator();
        progressAnimator.setDuration(maxDuration);
        progressAnimator.setFloatValues(100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // 30% of the 10000 ms animation is 3000 ms, equal to minDuration. From that point
                // the bar switches drawable and the cancel text stays hidden; the 30 must change
                // if either duration changes.
                if (progress >= 30) {
                    progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.record_progress_second));
                    cancelTv.setVisibility(View.GONE);
                }
                progressBar.setProgress((int) progress);
            }
        });

        // The cursor blinks, with alpha going 1 → 0 → 1 each second, until stopCursorAnimation
        // cancels it.
        if (!UIUtil.isAnyNull(new View[]{cursorView})) {
            cursorAnimator = ObjectAnimator.ofFloat(cursorView, View.ALPHA, 1f, 0f, 1f);
            cursorAnimator.setDuration(1000);
            cursorAnimator.setRepeatCount(ValueAnimator.INFINITE);
            cursorAnimator.setRepeatMode(-1);
        }
    }

    public RecordDialog(Context context) {
        this(context, (byte) 0);
    }

    public interface DialogRecordCallback {
        void onDialogShown();

        void onDialogDismissed();

        void onRecordStart();

        void onRecordFinished(boolean successful);
    }

    /**
     * Bound to the main looper, so every state change and view update here runs on the UI thread,
     * in posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shown when the finger moves back inside the button; this clears any "release to
                // cancel" text.
                case RECORD_BTN_TOUCH_CANCEL:
                    // the cancel text stays hidden once three seconds have been recorded
                    if (System.currentTimeMillis() - recordStartTime >= 3000) {
                        cancelTv.setVisibility(View.GONE);
                    } else {
                        cancelTv.setVisibility(View.VISIBLE);
                    }
                    releaseTv.setText("");
                    break;
                case RECORD_BTN_TOUCH_RELEASE_CANCEL:
                    cancelTv.setVisibility(View.GONE);
                    releaseTv.setText(context.getString(R.string.release_cancel));
                    break;
                case RECORD_BTN_TOUCH_DOWN:
                    // Only an idle dialog starts recording; a touch-down while recording, or after
                    // finishing but before the reset, is ignored.
                    if (state == 1) {
                        if (callback != null) {
                            callback.onRecordStart();
                        }
                        state = 2;
                        recordStartTime = System.currentTimeMillis();
                        // Auto-stop: after maxDuration a normal release arrives even if the finger
                        // is still down. finishRecording removes this message when the user
                        // releases first.
                        handler.sendEmptyMessageDelayed(RECORD_BTN_TOUCH_UP, maxDuration);
                        cancelTv.setText(R.string.at_least_3s);
                        hideRecordTip();
                        stopCursorAnimation();
                        if (recordBtn != null) {
                            // Both animator sets are built once, on the first recording, and
                            // reused afterwards. Hiding the button chains into showing it with the
                            // recording image.
                            if (hideAnimatorSet == null) {
                                hideAnimatorSet = new AnimatorSet();
                                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(recordBtn, View.ALPHA, 1f, 0f);
                                ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(recordBtn, View.SCALE_X, 1f, 0.5f);
                                ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(recordBtn, View.SCALE_Y, 1f, 0.5f);
                                hideAnimatorSet.playTogether(alphaAnimator, scaleAnimatorX, scaleAnimatorY);

                                hideAnimatorSet.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The image and padding are swapped while the button is
                                        // invisible and half-scaled, so the swap is not seen.
                                        recordBtn.setImageResource(R.drawable.live_rec_recording_logo);
                                        recordBtn.setPadding(0, 0, 0, 0);
                                        if (showAnimatorSet != null) {
                                            showAnimatorSet.start();
                                        }
                                    }
                                });
                                hideAnimatorSet.setDuration(200);
                            }

                            if (showAnimatorSet == null) {
                                showAnimatorSet = new AnimatorSet();
                                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(recordBtn, View.ALPHA, 0f, 1f);
                                ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(recordBtn, View.SCALE_X, 0.5f, 1.15f, 0.85f, 1f);
                                ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(recordBtn, View.SCALE_Y, 0.5f, 1.15f, 0.85f, 1f);
                                showAnimatorSet.playTogether(alphaAnimator, scaleAnimatorX, scaleAnimatorY);
                                showAnimatorSet.setDuration(300);
                            }
                            hideAnimatorSet.start();
                        }
                        progressAnimator.start();
                        // Op 2 marks the start of a recording; the duration is 0 because none has
                        // elapsed yet.
                        reportRecordOp(2, liveId, AccountManager.getInstance().getUid(), 0, getViewerType(), 2);
                    }
                    break;
                case RECORD_BTN_TOUCH_UP:
                    finishRecording(1);
                    break;
                case RECORD_BTN_TOUCH_UP_ERROR:
                    finishRecording(2);
                    break;
            }
        }
    };

    /**
     * @param flag 1:正常录制结束
     *             2:录制取消
     *             3:录制错误
     */
    public void finishRecording(int flag) {
        // Only a recording in progress is finished; in any other state the call just dismisses the
        // dialog.
        if (state == 2) {
            state = 3;
            // Drops any pending auto-stop so it cannot end a later recording early.
            handler.removeMessages(RECORD_BTN_TOUCH_UP);
            // Example: down at t and up at t+2400 gives 2400 ms, which is below minDuration. That
            // calls onRecordFinished(false), shows the at_least_3s toast and reports op 3.
            recordDuration = System.currentTimeMillis() - recordStartTime;
            progressAnimator.cancel();
            recordDesp.setText(R.string.press_record);
            progressBar.setProgress(0);
            lastTouchState = 0;
            new StringBuilder("Duration time:").append(recordDuration);

            switch (flag) {
                case 1:
                    if (recordDuration >= minDuration) {
                        boolean saveLocal = ServiceConfigManager.getInstance(context).getRecordShareSaveVideo(AccountManager.getInstance().getUid());
                        // keep is 1 when the user's save-video preference is on, else 2; op 4
                        // marks a successful recording.
                        reportRecordOp(4, liveId, AccountManager.getInstance().getUid(), recordDuration, getViewerType(), saveLocal ? 1 : 2);
                        if (callback != null) {
                            callback.onRecordFinished(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onRecordFinished(false);
                        }
                        // A 400 ms recording is at most 500, so it shows short_tip; a 1500 ms one
                        // shows at_least_3s.
                        Toast.makeText(context, recordDuration <= record_error_duration ? context.getString(R.string.short_tip) : context.getString(R.string.at_least_3s), Toast.LENGTH_SHORT).show();
                        reportRecordOp(3, liveId, AccountManager.getInstance().getUid(), recordDuration, getViewerType(), 2);
                    }
                    break;
                case 2:
                    if (callback != null) {
                        callback.onRecordFinished(false);
                    }
                    reportRecordOp(3, liveId, AccountManager.getInstance().getUid(), recordDuration, getViewerType(), 2);
                    break;
                // Flag 3 only shows a toast; no callback or report is made for it.
                case 3:
                    Toast.makeText(context, context.getString(R.string.record_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        // Dismissing runs the dismiss listener, whose finishRecording(2) call finds state 3 and
        // skips straight to dismissDialog.
        dismissDialog();
    }

    /**
     * Restores the idle look: the full-size record image, an empty bar with the first drawable,
     * the cursor visible and the cancel text reading "cancel". Runs at construction and after
     * every dismiss.
     */
    private void resetViews() {
        recordBtn.setScaleX(1f);
        recordBtn.setScaleY(1f);
        recordBtn.setAlpha(1f);
        int padding = DimenUtils.dp2px(5.5f);
        recordBtn.setPadding(padding, padding, padding, padding);
        recordBtn.setImageResource(R.drawable.record_btn_bg);
        progressBar.setProgress(0);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.record_progress));
        cursorView.setVisibility(View.VISIBLE);
        cancelTv.setText(R.string.cancel);
        cancelTv.setVisibility(View.VISIBLE);
        recordDesp.setVisibility(View.INVISIBLE);
        releaseTv.setText("");
    }

    private void hideRecordTip() {
        // Removing the runnable keeps a tip that was posted on recordDesp from reappearing after
        // it is hidden.
        recordDesp.removeCallbacks(showTipTask);
        recordDesp.setVisibility(View.INVISIBLE);
    }

    private void stopCursorAnimation() {
        if (cursorAnimator != null) {
            cursorAnimator.cancel();
        }
        cursorView.setVisibility(View.GONE);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Reveals the press-record tip; hideRecordTip cancels it only when it was posted through
     * recordDesp.
     */
    public Runnable showTipTask = new Runnable() {
        @Override
        public void run() {
            recordDesp.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sends one shorts_record_op event. This dialog uses op 2 for start, 3 for a failed or
     * cancelled recording and 4 for success; the share fragment uses other op values for share
     * targets.
     */
    public static void reportRecordOp(int op, String liveId, String userId, long duration, int viewer, int keep) {
        new BaseTracerImpl("shorts_record_op")
                .putInt("op", op)
                .putString("userid2", userId)
                .putString("liveid2", liveId)
                .putLong("time2", duration)
                .putInt("kid", viewer)
                .putInt("keep", keep)
                .report();
    }

    /**
     * Returns 1 when the signed-in user is the owner, else 2; TextUtils.equals also counts two
     * nulls as equal.
     */
    private int getViewerType() {
        return TextUtils.equals(AccountManager.getInstance().getUid(), ownerId) ? 1 : 2;
    }
}
