// Stand-in for SmoothAppBarLayout (me.henrytao.smoothappbarlayout, not served by any registry): the design
// library's AppBarLayout under this name; the scroll syncing the pages ask for is done by Utils.syncOffset.
package me.henrytao.smoothappbarlayout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

public class SmoothAppBarLayout extends AppBarLayout {
    public SmoothAppBarLayout(Context context) {
        super(context);
    }

    public SmoothAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
