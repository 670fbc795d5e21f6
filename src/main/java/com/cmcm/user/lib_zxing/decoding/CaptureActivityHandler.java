/*
 * Drives the capture screen's scan loop from the thread that creates it. It starts a separate
 * decode thread, asks the camera for preview frames and autofocus passes, and reacts to what the
 * decoder posts back. The state field gates that loop. PREVIEW means a frame or focus pass is in
 * flight and should be renewed. SUCCESS means a result has arrived and the loop pauses until
 * restartPreview runs again. Decoded text goes to the fragment's analyze callback, while other
 * messages close the activity with a result or open a link.
 */
package com.cmcm.user.lib_zxing.decoding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cmcm.shorts.R;
import com.cmcm.user.lib_zxing.activity.CaptureFragment;
import com.cmcm.user.lib_zxing.camera.CameraManager;
import com.cmcm.user.lib_zxing.view.ViewfinderResultPointCallback;
import com.cmcm.user.lib_zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class CaptureActivityHandler extends Handler {

  private static final String TAG = CaptureActivityHandler.class.getSimpleName();

  public final CaptureFragment fragment;
  public final DecodeThread decodeThread;
  /**
   * Holds one of the State constants; handleMessage and restartPreview switch it between PREVIEW
   * and SUCCESS.
   */
  public int state;
  public static final class State {
    protected State(){}
    public static final int
        PREVIEW = 1,
        SUCCESS = 2,
        DONE = 3;
    private static final int[] ALL_STATES = {PREVIEW, SUCCESS, DONE};
  }

  public CaptureActivityHandler(CaptureFragment fragment, Vector<BarcodeFormat> decodeFormats,
      String characterSet, ViewfinderView viewfinderView) {
    this.fragment = fragment;
    decodeThread = new DecodeThread(fragment, decodeFormats, characterSet,
        new ViewfinderResultPointCallback(viewfinderView));
    decodeThread.start();
    // Starting in SUCCESS lets the restartPreview call below pass its guard and move the loop into
    // PREVIEW.
    state = State.SUCCESS;

    // Start ourselves capturing previews and decoding.
    CameraManager.get().startPreview();
    restartPreview();
  }

  @Override
  public final void handleMessage(Message message) {
    if (message.what == R.id.auto_focus) {
      // When one auto focus pass finishes, start another.
      if (state == State.PREVIEW) {
        CameraManager.get().requestAutoFocus(this);
      }
    } else if (message.what == R.id.restart_preview) {
      restartPreview();
    } else if (message.what == R.id.decode_succeeded) {
      state = State.SUCCESS;
      Bundle bundle = message.getData();
      if (bundle != null) {
        bundle.getParcelable("barcode_bitmap");
      }

      Result result = (Result) message.obj;
      // Any decode result resets the inactivity countdown, even one with empty text.
      fragment.inactivityTimer.restartTimer();
      // A null result or one with empty text is reported through onAnalyzeFailed instead of
      // onAnalyzeSuccess.
      if (result != null && !TextUtils.isEmpty(result.getText())) {
        if (fragment.analyzeCallback != null) {
          fragment.analyzeCallback.onAnalyzeSuccess(result.getText());
        }
      } else if (fragment.analyzeCallback != null) {
        fragment.analyzeCallback.onAnalyzeFailed();
      }
    } else if (message.what == R.id.decode_failed) {
      // We're decoding as fast as possible, so when one decode fails, start another.
      state = State.PREVIEW;
      // The next frame is delivered to the decode thread's handler, so frames are decoded one at a
      // time until one succeeds.
      CameraManager.get().requestPreviewFrame(decodeThread.getHandler());
    } else if (message.what == R.id.return_scan_result) {
      fragment.getActivity().setResult(Activity.RESULT_OK, (Intent) message.obj);
      fragment.getActivity().finish();
    } else if (message.what == R.id.launch_product_query) {
      String url = (String) message.obj;
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      fragment.getActivity().startActivity(intent);
    }
  }

  /**
   * Resumes scanning after a result and clears the viewfinder's result bitmap. It acts only in
   * SUCCESS, so calling it while already previewing does not queue a second frame or focus
   * request.
   */
  public final void restartPreview() {
    if (state == State.SUCCESS) {
      state = State.PREVIEW;
      CameraManager.get().requestPreviewFrame(decodeThread.getHandler());
      CameraManager.get().requestAutoFocus(this);
      fragment.viewfinderView.clearResultBitmap();
    }
  }
}
