// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the surface the GL views are drawn on. It holds
// its content pane; with no renderer it shows nothing.
package com.tencent.av.opengl.ui;

import android.content.Context;
import android.view.SurfaceView;

public class GLRootView extends SurfaceView {
    private GLView contentPane;

    public GLRootView(Context context) {
        super(context);
    }

    public void setContentPane(GLView content) {
        contentPane = content;
        if (content != null && getWidth() > 0) {
            content.layout(0, 0, getWidth(), getHeight());
        }
    }

    /** Stops rendering while the screen is paused; with no renderer there is nothing to stop. */
    public void onPause() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (contentPane != null) {
            contentPane.layout(0, 0, right - left, bottom - top);
        }
    }
}
