// Stand-in for the Meishe video SDK (com.meicam.sdk, native, not served by any registry; it is licensed, and no
// licence is granted here): the view the engine draws video into; with no
// engine it shows no frame.
package com.meicam.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NvsLiveWindow extends FrameLayout {
    public NvsLiveWindow(Context context) {
        super(context);
    }

    public NvsLiveWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
