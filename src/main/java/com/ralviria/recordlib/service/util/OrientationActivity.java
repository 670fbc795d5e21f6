package com.ralviria.recordlib.service.util;

/**
 * The screen that hosts the recorder, asked for its orientation (Configuration.ORIENTATION_*).
 */
public interface OrientationActivity {
    int getOrientation();
}
