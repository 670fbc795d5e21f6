/*
 * Activity that adds nothing to BaseActivity yet; onCreate only calls the superclass
 * implementation.
 */
package com.meicam.nvcheez.capture;

import android.os.Bundle;

import com.cmcm.cmlive.activity.BaseActivity;

public class CaptureActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
