package com.ralviria.recordlib.service.glrecoder.util;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.IOException;
import java.io.InputStream;

/**
 * The tone curve (.acv) of a colour filter, kept in the app's assets as tonecurve/&lt;id&gt;.acv.
 */
public class GLToneCurveUtils {

    /**
     * The curve file of the filter id, or null when the app has none for it.
     */
    public static InputStream getInputStream(int filterId) {
        try {
            return ApplicationDelegate.getContext().getAssets().open("tonecurve/" + filterId + ".acv");
        } catch (IOException e) {
            return null;
        }
    }
}
