/*
 * Finishes the given activity when run directly, when a dialog is cancelled, or when a dialog
 * button is clicked; both dialog callbacks delegate to run.
 */
package com.cmcm.user.lib_zxing.decoding;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Simple listener used to exit the app in a few cases.
 */
public final class FinishListener implements DialogInterface.OnClickListener,
    DialogInterface.OnCancelListener, Runnable {

  private final Activity activity;

  public FinishListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void run(){
    activity.finish();
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    run();
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    run();
  }

}
