// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): a GLView holding child GLViews.
package com.tencent.av.opengl.ui;

import java.util.ArrayList;
import java.util.List;

public class GLViewGroup extends GLView {
    private final List<GLView> children = new ArrayList<>();

    public void addView(GLView view) {
        children.add(view);
        view.parent = this;
    }

    public void removeView(GLView view) {
        if (children.remove(view)) {
            view.parent = null;
        }
    }

    public void removeAllView() {
        for (GLView child : children) {
            child.parent = null;
        }
        children.clear();
    }

    public int getChildCount() {
        return children.size();
    }

    public GLView getChild(int index) {
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }
}
