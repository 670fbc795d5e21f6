// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): a view drawn by the SDK's GL root view. It
// keeps its visibility, bounds, rotation and the member (identifier) whose video it shows; there is no
// renderer, so it draws no frame.
package com.tencent.av.opengl.ui;

public class GLView {
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    public String identifier;
    private int visibility = VISIBLE;
    private int rotation;
    private int left;
    private int top;
    private int right;
    private int bottom;
    GLViewGroup parent;

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void layout(int left, int top, int right, int bottom) {
        boolean changed = left != this.left || top != this.top || right != this.right || bottom != this.bottom;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public void invalidate() {
    }
}
