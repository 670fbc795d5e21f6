package com.torrovex.cmvideo.chat.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root layout of a chat fragment. It reports its size changes, which the soft keyboard
 * causes, to its resize listener, and holds the fragment that owns it.
 */
public class CustomFrameLayout extends FrameLayout {

    public interface OnResizeListener {
        void onResize(int w, int h);
    }

    /**
     * The chat fragment that owns this layout.
     */
    public interface CustomRelativeInterface {
    }

    private OnResizeListener resizeListener;
    private CustomRelativeInterface customInterface;

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

    public void setCustomRelativeLayoutInterface(CustomRelativeInterface customInterface) {
        this.customInterface = customInterface;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (resizeListener != null) {
            resizeListener.onResize(w, h);
        }
    }
}
