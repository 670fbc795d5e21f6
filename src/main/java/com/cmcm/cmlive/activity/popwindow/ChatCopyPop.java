/*
 * A transparent copy popup inflated from pop_chat_copy and sized to its content's natural size. It
 * dismisses on outside touches. copyText, the views and the anchor fields are public so other
 * classes can fill them; CopyClickListener reads copyText. When needsPosition is set,
 * updatePosition() moves the window relative to anchorX and anchorY, using the measured widths of
 * the root and the description. dismiss() also unregisters the layout listener from the content
 * view.
 */
package com.cmcm.cmlive.activity.popwindow;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class ChatCopyPop extends PopupWindow {

    private boolean outsideTouchable;

    public String copyText;
    public View contentView;
    public RelativeLayout rootLayout;
    public TextView descView;

    public ChatCopyPop(Context context) {
        contentView = LayoutInflater
                .from(context)
                .inflate(R.layout.pop_chat_copy, null);
        // Must be set before adjustSize(), which passes it to setOutsideTouchable.
        outsideTouchable = true;
        this.setContentView(contentView);
        adjustSize();

        rootLayout = (RelativeLayout) contentView.findViewById(R.id.rl_root);
        descView = (TextView) contentView.findViewById(R.id.tv_desc);
    }

    public final void adjustSize() {
        // A measure spec of 0 is UNSPECIFIED with size 0, so the content reports its natural width
        // and height.
        getContentView().measure(0, 0);
        int height = getContentView()
                .getMeasuredHeight();
        int width = getContentView()
                .getMeasuredWidth();
        // A fully transparent background drawable, so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(
                0x00000000));
        this.setOutsideTouchable(outsideTouchable);
        this.setWidth(width);
        this.setHeight(height);
    }

    public int anchorX;
    public int anchorY;
    public boolean needsPosition;

    public final void updatePosition() {
        if (needsPosition) {
            rootLayout.setVisibility(View.VISIBLE);

            int rootWidth = 0;
            int rootHeight = 0;

            rootWidth = rootLayout.getMeasuredWidth();
            rootHeight = rootLayout.getMeasuredHeight();

            int contentWidth = descView.getMeasuredWidth();

            // contentWidth / 2 is subtracted inside the brackets, so the left edge is anchorX
            // minus rootWidth plus half the text width. For example, anchorX 500, rootWidth 200
            // and contentWidth 120 give 500 - (200 - 60) = 360.
            int x = anchorX - (rootWidth - contentWidth / 2);
            int y = anchorY;
            update(x, y, rootWidth, rootHeight);
            // Cleared so later layout passes do nothing until needsPosition is set again.
            needsPosition = false;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * While registered on the content view's observer, each layout pass calls updatePosition();
     * dismiss() removes it.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
            updatePosition();
        }
    };

    @Override
    public void showAsDropDown(View anchor) {
        // Only on API 24 is the height overridden, to the screen space below the anchor's visible
        // bottom. For example, a 1920-pixel screen with the anchor bottom at 600 gives 1320.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            Rect visibleFrame = new Rect();
            anchor.getGlobalVisibleRect(visibleFrame);
            int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
            setHeight(height);
        }
        super.showAsDropDown(anchor);
    }

}
