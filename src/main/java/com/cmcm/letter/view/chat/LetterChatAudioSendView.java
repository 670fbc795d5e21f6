/*
 * Press-and-drag button that reports a touch gesture to an AudioViewMoveListener: a press starts
 * only if the listener allows it, dragging up past a threshold arms cancelling, and lifting the
 * finger either cancels or sends. Callbacks during the drag fire only when the threshold is
 * crossed. While pressed, the background switches to a check drawable and goes back on release or
 * cancel.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class LetterChatAudioSendView extends TextView {
    /**
     * Upward drag distance, in raw screen pixels, beyond which releasing cancels instead of
     * sending.
     */
    private int cancelThreshold = 300;
    private float dragDistance;
    private AudioViewMoveListener listener;
    private float lastDistance;
    /**
     * Stays -1 until the first accepted press; a release while startY is still -1 sends nothing.
     */
    private float startY = -1.0f;

    public interface AudioViewMoveListener {
        boolean canStart();

        void onCancel();

        void onMoveToCancel();

        void onReturnFromCancel();

        void onSend();
    }

    public LetterChatAudioSendView(Context context) {
        super(context);
    }

    public LetterChatAudioSendView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterChatAudioSendView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int background;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for ACTION_DOWN means Android delivers no further events of this
                // gesture to the view, so a refused press gets no move, up or cancel handling.
                if (listener != null && !listener.canStart()) {
                    return false;
                }
                this.dragDistance = 0.0f;
                this.lastDistance = this.dragDistance;
                this.startY = event.getRawY();
                background = R.drawable.bg_letterchat_audio_right_check;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger is above the press point, since raw Y grows downward.
                this.dragDistance = this.startY - event.getRawY();
                // Example with the threshold of 300: a press at y 1500 then a move to 1150 gives
                // 350 and fires onMoveToCancel once; a move to 1100 fires nothing, and a move back
                // to 1300 (200) fires onReturnFromCancel.
                if (this.dragDistance > cancelThreshold && this.lastDistance <= cancelThreshold) {
                    if (this.listener != null) {
                        this.listener.onMoveToCancel();
                    }
                } else if (this.dragDistance <= cancelThreshold && this.lastDistance > cancelThreshold && this.listener != null) {
                    this.listener.onReturnFromCancel();
                }
                this.lastDistance = this.dragDistance;
                return true;
            case MotionEvent.ACTION_UP:
                // dragDistance holds the last move's value; a release with no move keeps the 0 set
                // on press and so sends.
                if (this.dragDistance > cancelThreshold) {
                    if (this.listener != null) {
                        this.listener.onCancel();
                    }
                } else if (this.listener != null && this.startY != -1.0f) {
                    this.listener.onSend();
                }
                background = R.drawable.bg_letterchat_audio_right;
                break;
            // A cancelled gesture always calls onCancel, whatever the drag distance.
            case MotionEvent.ACTION_CANCEL:
                if (this.listener != null) {
                    this.listener.onCancel();
                }
                background = R.drawable.bg_letterchat_audio_right;
                break;
            default:
                // Other actions are consumed with no callback and no background
                // change.
                return true;
        }
        setBackgroundResource(background);
        return true;
    }

    public void setAudioViewMoveListener(AudioViewMoveListener listener) {
        this.listener = listener;
    }
}
