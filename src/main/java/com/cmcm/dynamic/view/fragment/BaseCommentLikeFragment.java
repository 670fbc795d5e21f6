/*
 * Keeps a reference to the bottom input layout handed in by its owner and disables that layout's
 * input view as soon as it is attached.
 */
package com.cmcm.dynamic.view.fragment;

import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.user.fra.BaseFra;

public class BaseCommentLikeFragment extends BaseFra {

    protected DynamicBottomLayout bottomLayout = null;

    public void setBottomLayout(DynamicBottomLayout bottomLayout) {
        this.bottomLayout = bottomLayout;
        this.bottomLayout.inputView.setEnabled(false);
    }
}
