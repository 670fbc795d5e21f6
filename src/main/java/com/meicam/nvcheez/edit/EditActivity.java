/*
 * Declares an activity on the app's BaseActivity, adding nothing to it.
 */
package com.meicam.nvcheez.edit;

import com.cmcm.cmlive.activity.BaseActivity;

public class EditActivity extends BaseActivity {
}
