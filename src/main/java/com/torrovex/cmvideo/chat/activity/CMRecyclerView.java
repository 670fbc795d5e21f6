/*
 * A RecyclerView that turns off scrolling in the player fragment of its CMVideoPlayerActivity
 * while a finger is on it and the soft keyboard is hidden. Scrolling comes back on when that touch
 * ends. The keyboard state comes from a SoftKeyBoardListener attached in the constructor, whose
 * layout listener is removed when the view leaves the window.
 */
package com.torrovex.cmvideo.chat.activity;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.view.SoftKeyBoardListener;

public class CMRecyclerView extends RecyclerView {

    boolean softKeyboardShown = false;
    private CMVideoPlayerFragment playerFragment = null;
    private SoftKeyBoardListener keyBoardListener;

    public CMRecyclerView(Context context) {
        this(context, null);
    }

    public CMRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be a BaseActivity or the cast below throws; the player fragment is read
     * once here, so later changes to mCurrentFragment are not seen, and it stays null for other
     * activities.
     */
    public CMRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (context instanceof CMVideoPlayerActivity) {
            CMVideoPlayerActivity activity = (CMVideoPlayerActivity) context;
            playerFragment = activity.mCurrentFragment;
        }

        keyBoardListener = SoftKeyBoardListener.attach((BaseActivity) context, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public final void onKeyboardShown() {
                softKeyboardShown = true;
            }

            @Override
            public final void onKeyboardHidden() {
                softKeyboardShown = false;
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e == null) {
            return false;
        }
        int action = e.getAction();

        // getAction() is compared without masking, so only the first finger down and the final up
        // or cancel toggle scrolling.
        if (!softKeyboardShown) {
            if (playerFragment != null) {
                if (action == MotionEvent.ACTION_DOWN) {
                    playerFragment.setScrollEnabled(false);
                } else if (action == MotionEvent.ACTION_CANCEL ||
                        action == MotionEvent.ACTION_UP) {
                    playerFragment.setScrollEnabled(true);
                }

            }
        }

        return super.dispatchTouchEvent(e);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An exception while removing the listener is printed and swallowed, so detaching always
        // completes.
        try {
            if (keyBoardListener != null && keyBoardListener.decorView != null) {
                keyBoardListener.decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyBoardListener.globalLayoutListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
