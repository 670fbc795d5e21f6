/*
 * A long-press handler for chat messages that picks tip items by message type and builds a row of
 * tip views with position-dependent backgrounds. It stacks that row above a pointer icon and shows
 * the result in a popup placed above the pressed view. The popup is kept in the activity's
 * tipPopup field until LetterChatAct$21$1 clears it on dismiss. Tip clicks go through
 * LetterTipItemClickListener, which receives the builder carrying the activity's tipClickListener
 * and the message.
 */
package com.cmcm.letter.view.chat;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.util.LogUtils;

final class LetterChatAct$21 implements LetterChatAdapter.OnLetterContentClickListener {
    final LetterChatAct activity;

    LetterChatAct$21(LetterChatAct letterChatAct) {
        this.activity = letterChatAct;
    }

    @Override
    public final boolean onContentLongClick(View atView, LetterChatInfo chatInfo) {
        LetterTipBuilder letterTipBuilder = new LetterTipBuilder(this.activity);
        letterTipBuilder.clickListener = this.activity.tipClickListener;
        letterTipBuilder.chatInfo = chatInfo;
        // The LetterTipManager singleton's item list is cleared and refilled on each long press,
        // so these items replace whatever a previous reset left there.
        if (chatInfo.type == 1 || chatInfo.type == 1048577 || chatInfo.type == 1048584) {
            // Text messages offer copy and delete
            LetterTipManager manager = LetterTipManager.getInstance();
            manager.items.clear();
            manager.items.add(LetterTipManager.createTipItem(1, R.string.letter_copy));
            manager.items.add(LetterTipManager.createTipItem(2, R.string.letter_delete));
            letterTipBuilder.addTipItems(LetterTipManager.instance.items);
        } else if (chatInfo.type == 5 || chatInfo.type == 1048581 || chatInfo.type == 1048592 || chatInfo.type == 1048595) {
            letterTipBuilder.addTipItems(LetterTipManager.getInstance().resetToDefault().items);
        } else if (chatInfo.type == 20 || chatInfo.type == 1048596) {
            letterTipBuilder.addTipItems(LetterTipManager.getInstance().resetToDeleteOnly().items);
        } else if (chatInfo.type == 24) {
            letterTipBuilder.addTipItems(LetterTipManager.getInstance().resetToDeleteOnly().items);
        } else {
            // Unlisted types get no popup but still return true, so the long press counts as
            // consumed.
            return true;
        }
        LetterTipViewGroup letterTipViewGroup = new LetterTipViewGroup(letterTipBuilder.context);
        if (letterTipBuilder.context != null) {
            int size = letterTipBuilder.tipItems.size();
            int i = 0;
            while (i < size) {
                LetterTipItem tipItem = letterTipBuilder.tipItems.get(i);
                if (tipItem != null) {
                    int bg;
                    LetterTipView letterTipView;
                    if (tipItem != null) {
                        letterTipView = new LetterTipView(letterTipBuilder.context);
                        letterTipView.setText(tipItem.mTitleResId);
                        letterTipView.setTag(Integer.valueOf(tipItem.mItemId));
                        letterTipView.setTextColor(Color.parseColor("#FFFFFF"));
                        letterTipView.setTextSize(12.0f);
                        letterTipView.setGravity(Gravity.CENTER);
                        letterTipView.setPadding(DimenUtils.dp2px(16.0f), 0, DimenUtils.dp2px(16.0f), 0);
                    } else {
                        letterTipView = null;
                    }
                    // Backgrounds follow position: with three items, index 0 gets the left shape,
                    // index 2 the right shape and index 1 the common one.
                    if (i == 0) {
                        bg = R.drawable.letter_tip_view_bg_left;
                    } else if (i == size - 1) {
                        bg = R.drawable.letter_tip_view_bg_right;
                    } else {
                        bg = R.drawable.letter_tip_view_bg_common;
                    }
                    // A single tip uses the common background and the row is centered.
                    if (size == 1) {
                        bg = R.drawable.letter_tip_view_bg_common;
                        letterTipViewGroup.setGravity(Gravity.CENTER);
                    }
                    letterTipView.setBackgroundResource(bg);
                    // Each tip is wrap-content wide and LetterTipView.defaultSize tall; every tip
                    // after the first gets a 1dp left margin, which leaves a thin gap between
                    // neighbours.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LetterTipView.defaultSize);
                    if (i != 0) {
                        layoutParams.leftMargin = DimenUtils.dp2px(1.0f);
                    }
                    // Each click listener gets the builder and its own tip item, so a tap reports
                    // which action was chosen for this message.
                    letterTipView.setOnClickListener(new LetterTipItemClickListener(letterTipBuilder, tipItem));
                    letterTipViewGroup.addView(letterTipView, layoutParams);
                }
                i++;
            }
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this.activity);
        // The tip row sits above the pointer icon.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(letterTipViewGroup, lp);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int atWidth = atView.getMeasuredWidth();
        atView.getMeasuredHeight();
        int screenWidth = DimenUtils.getScreenWidth();
        int[] location = new int[2];
        atView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int offsetX;
        // offsetY places the popup's top defaultSize plus 12dp above the pressed view's top on
        // screen.
        int offsetY = (y - LetterTipView.defaultSize) - DimenUtils.dp2px(12.0f);
        // When popupOffset fits inside the view's width, the popup is centred on the view and the
        // pointer sits at half of popupOffset. For example, width 300, popupOffset 200 and x 40
        // give offsetX 90 and leftMargin 100.
        if (this.activity.popupOffset <= atWidth) {
            offsetX = x + ((atWidth - this.activity.popupOffset) / 2);
            params.leftMargin = this.activity.popupOffset / 2;
        } else {
            // Otherwise the popup starts at the view's left edge. The pointer sits at the view's
            // middle when popupOffset fits in the space to the right; if not, it is pushed right
            // by the shortfall. For example, screen 1080, x 980, width 60 and popupOffset 150 give
            // spaceRight 100 and leftMargin 150 - (100 - 30) = 80.
            int spaceRight = screenWidth - x;
            if (spaceRight >= this.activity.popupOffset) {
                params.leftMargin = atWidth / 2;
            } else {
                params.leftMargin = this.activity.popupOffset - (spaceRight - (atWidth / 2));
            }
            offsetX = x;
        }
        ImageView picView = new ImageView(this.activity);
        picView.setImageResource(R.mipmap.live_message_copy_icon);
        picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Delete-only types center the pointer horizontally; the rest use the computed margin.
        if (chatInfo.type == 20 || chatInfo.type == 1048596 || chatInfo.type == 24) {
            layout.addView(picView);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            layout.addView(picView, params);
        }
        this.activity.tipPopup = new PopupWindow((View) layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set together with outside touchability so that touches outside
        // the popup can dismiss it.
        this.activity.tipPopup.setBackgroundDrawable(new BitmapDrawable());
        this.activity.tipPopup.setTouchable(true);
        this.activity.tipPopup.setOutsideTouchable(true);
        // The constructor made the popup focusable; this call turns focus off, and update()
        // applies that change.
        this.activity.tipPopup.setFocusable(false);
        this.activity.tipPopup.update();
        // Clearing the field on dismiss stops it from pointing at a popup that is gone.
        this.activity.tipPopup.setOnDismissListener(new LetterChatAct$21$1(this));
        new StringBuilder("x = ").append(x).append(" y = ").append(y);
        LogUtils.log();
        // The offsets are screen coordinates from the top-left corner.
        this.activity.tipPopup.showAtLocation(atView, Gravity.TOP | Gravity.LEFT, offsetX, offsetY);
        return true;
    }
}
