/*
 * Runs on the decode thread and turns one camera preview frame into a barcode result. Each decode
 * message carries the raw frame with its width and height. The frame is rotated a quarter turn,
 * cropped to the framing rectangle mapped into preview coordinates, binarized and handed to the
 * reused MultiFormatReader. The outcome is posted to the fragment's handler: decode_succeeded
 * carries the cropped greyscale image, and decode_failed keeps the frame loop going. A quit
 * message stops this thread's looper.
 */
package com.cmcm.user.lib_zxing.decoding;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cmcm.shorts.R;
import com.cmcm.user.lib_zxing.activity.CaptureFragment;
import com.cmcm.user.lib_zxing.camera.CameraManager;
import com.cmcm.user.lib_zxing.camera.PlanarYUVLuminanceSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralviria.recordlib.service.util.LogHelper;

import java.util.Hashtable;

final class DecodeHandler extends Handler {
  private static final String TAG = "a";

  private final CaptureFragment fragment;
  /**
   * Built once with the given hints and reused for every frame; it is reset after each attempt.
   */
  private final MultiFormatReader reader;

  DecodeHandler(CaptureFragment fragment, Hashtable<DecodeHintType, Object> hints) {
    reader = new MultiFormatReader();
    reader.setHints(hints);
    this.fragment = fragment;
  }

  @Override
  public final void handleMessage(Message message) {
    if (message.what == R.id.decode) {
      // obj holds the frame bytes, and arg1 and arg2 hold its width and height before rotation.
      byte[] data = (byte[]) message.obj;
      int width = message.arg1;
      int height = message.arg2;

      long start = System.currentTimeMillis();

      // rotate the preview frame by 90 degrees, swapping width and height
      byte[] rotatedData = new byte[data.length];
      // Rotates clockwise into rows that are height bytes long. With width 4 and height 3, pixel
      // x=1, y=2 lands at 1*3+3-2-1 = 3, which is row 1, column 0 of a 3-wide, 4-tall image. Only
      // the first width*height bytes are moved, which in NV21 is the luminance plane; the
      // remaining bytes stay zero.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++)
          rotatedData[x * height + height - y - 1] = data[x + y * width];
      }

      Rect rect;
      PlanarYUVLuminanceSource source = null;
      BinaryBitmap bitmap;
      Result rawResult = null;
      CameraManager cm = CameraManager.get();
      rect = cm.framingRect;
      // The mapped rectangle is cached on the CameraManager, so this conversion runs only while
      // that cache is null. Wrapping getFramingRect in a new Rect leaves the screen-space
      // rectangle unchanged.
      if (rect == null) {
        // map the framing rect from screen coordinates to camera preview coordinates
        Rect rect1 = new Rect(cm.getFramingRect());
        Point camResolution = cm.configManager.cameraResolution;
        Point screenResolution = cm.configManager.screenResolution;
        // The unscaled rectangle and both resolutions are kept in CameraManager statics so the
        // IllegalArgumentException branch can log them.
        CameraManager.oldRectLeft = rect1.left;
        CameraManager.oldRectRight = rect1.right;
        CameraManager.oldRectBottom = rect1.bottom;
        CameraManager.oldRectTop = rect1.top;

        CameraManager.cameraResolutionX = camResolution.x;
        CameraManager.cameraResolutionY = camResolution.y;

        CameraManager.screenResolutionX = screenResolution.x;
        CameraManager.screenResolutionY = screenResolution.y;

        // Because the frame is rotated, screen x scales against the preview's y resolution and
        // screen y against its x resolution. Multiplying before dividing limits integer
        // truncation. For example, on a 720x1280 screen with a 1920x1080 preview, left 160 becomes
        // 160*1080/720 = 240 and top 320 becomes 320*1920/1280 = 480.
        rect1.left *= camResolution.y;
        rect1.left /= screenResolution.x;
        rect1.right *= camResolution.y;
        rect1.right /= screenResolution.x;
        rect1.top *= camResolution.x;
        rect1.top /= screenResolution.y;
        rect1.bottom *= camResolution.x;
        rect1.bottom /= screenResolution.y;
        cm.framingRect = rect1;
      }
      rect = cm.framingRect;
      int format = cm.configManager.previewFormat;
      String formatStr = cm.configManager.previewFormatString;
      switch (format) {
        case ImageFormat.NV16:
        case ImageFormat.NV21:
          // Width and height are passed swapped to match the rotated buffer.
          source = new PlanarYUVLuminanceSource(rotatedData,
                  height, width,
                  rect.left, rect.top,
                  rect.width(), rect.height());
          break;
        default:
          // Other format codes are accepted only when the format string is yuv420p. Anything else
          // throws here, outside the try, so the exception leaves handleMessage.
          if ("yuv420p".equals(formatStr)) {
            source = new PlanarYUVLuminanceSource(rotatedData,
                    height, width,
                    rect.left, rect.top,
                    rect.width(), rect.height());
            break;
          } else {
            throw new IllegalArgumentException("Unsupported picture format: "
                    + format + '/' + formatStr);
          }
      }

      bitmap = new BinaryBitmap(new HybridBinarizer(source));
      StringBuilder sb = new StringBuilder();
      sb.append("width = ");
      sb.append(bitmap.getWidth());
      sb.append(" ,height = ");
      sb.append(bitmap.getHeight());
      try {
        // A ReaderException means no code was read from this frame; rawResult stays null and
        // decode_failed is sent.
        rawResult = reader.decodeWithState(bitmap);
      } catch (ReaderException re) {
        // no barcode found in this frame
      } catch (IllegalArgumentException e) {
        // Logs the unscaled rectangle, the resolutions stored during mapping and the CameraManager
        // frame size fields.
        e.printStackTrace();
        sb = new StringBuilder();
        sb.append("oldRectLeft = ");
        sb.append(CameraManager.oldRectLeft);
        sb.append(", oldRectRight = ");
        sb.append(CameraManager.oldRectRight);
        sb.append(", ");
        sb.append("oldRectTop = ");
        sb.append(CameraManager.oldRectTop);
        sb.append(", oldRectBottom");
        sb.append(CameraManager.oldRectBottom);
        sb.append(", ");

        sb.append("\ncameraResolutionX = ");
        sb.append(CameraManager.cameraResolutionX);
        sb.append(", cameraResolutionY = ");
        sb.append(CameraManager.cameraResolutionY);
        sb.append(", ");
        sb.append("screenResolutionX = ");
        sb.append(CameraManager.screenResolutionX);
        sb.append(", screenResolutionY = ");
        sb.append(CameraManager.screenResolutionY);
        sb.append(",");
        sb.append("\nframeWidth = ");
        sb.append(CameraManager.frameWidth);
        sb.append(", frameHeight = ");
        sb.append(CameraManager.frameHeight);
        LogHelper.d("DecodeHandler", sb.toString());
      } finally {
        // Clears the reader's state after every attempt, whether it succeeded or threw, so the
        // next frame starts fresh.
        reader.reset();
      }

      if (rawResult != null) {
        long end = System.currentTimeMillis();
        sb = new StringBuilder();
        sb.append("Found barcode (");
        sb.append(end - start);
        sb.append(" ms):\n");
        sb.append(rawResult.toString());

        Message message1 = Message.obtain(fragment.handler, R.id.decode_succeeded, rawResult);

        Bundle bundle1 = new Bundle();
        // The cropped greyscale image travels in the message bundle under the key barcode_bitmap.
        bundle1.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
        message1.setData(bundle1);
        message1.sendToTarget();

      } else {
        // The capture handler answers decode_failed by requesting the next preview frame.
        Message.obtain(fragment.handler, R.id.decode_failed).sendToTarget();
      }
    } else if (message.what == R.id.quit) {
      // Stops the message loop of the decode thread this handler runs on.
      Looper.myLooper().quit();
    }
  }
}
