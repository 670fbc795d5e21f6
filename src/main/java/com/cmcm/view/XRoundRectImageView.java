/*
 * An ImageView that can draw its bitmap with left and/or right rounded corners, and that frees its
 * image and background while hidden. Content comes either from android:src and android:background
 * resource ids read at construction, or from the network through Universal Image Loader in
 * loadImage; sourceType, url and the imageLoaded and backgroundLoaded flags record what is
 * currently shown. Every visibility signal goes through handleVisibility. VISIBLE calls
 * refreshImage to restore whatever is missing, while INVISIBLE or GONE posts delayed runnables on
 * MainThreadHandler that reset the image to the placeholder and clear the background. Attaching to
 * the window refreshes the content, and detaching cancels the pending runnables and drops the
 * bitmap, drawable and background.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.gallery.utils.ImageLoaderHelper;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.view.utils.OnVisibleChangeListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class XRoundRectImageView extends ImageView implements OnVisibleChangeListener {

  private static final String TAG = XRoundRectImageView.class.getCanonicalName();

  /**
   * A single static Paint is shared by all instances and created by the first constructor call.
   * onDraw changes its xfermode only for the duration of one draw and then puts it back.
   */
  private static Paint maskPaint;

  private Bitmap bitmap;
  private ScaleType defaultScaleType;
  private ScaleType roundedScaleType;

  public static interface PicStatus {

  }

  /**
   * Read from styleable index 5 with a default of 1; here it only selects the clear delay in
   * getLatencyByStrength.
   */
  private int shape = 1;

  private Context context = null;
  /**
   * Holds either "from_resource" or "from_network"; loadImage switches it to network, and
   * refreshImage uses it to pick the reload path.
   */
  private String sourceType = "from_resource";
  private String url = null;
  private int srcResId;
  private int bgResId;
  private boolean hasSrcAttr = false;
  private boolean hasBgAttr = false;
  /**
   * These are 0/1 flags, where 1 means the content is currently set. With 1, scheduleClear posts a
   * clear; with 0 (or no drawable), refreshImage reloads.
   */
  private int imageLoaded = 0;
  private int backgroundLoaded = 0;
  /**
   * Shown while a network image loads, after a failure and when a hidden view is reset.
   */
  private int placeholderRes = R.drawable.bg_low_mem_image;
  /**
   * Without attrs the defaults of 10 are scaled by screen density, for example to 30 px at density
   * 3. With attrs, an unset dimension keeps the raw value of 10 pixels.
   */
  private int cornerRadiusX = 10;
  private int cornerRadiusY = 10;
  private boolean leftRounded = true;
  private boolean rightRounded = true;
  private int exifRotation = 0;
  private boolean useCustomScaleType = false;
  private int drawWidth = 0;
  private int drawHeight = 0;

  private PicStatus picStatus  = null ;

  public XRoundRectImageView(Context context) {
    this(context, null);
  }

  public XRoundRectImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public XRoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;

    if (attrs != null) {
      // The raw resource id is kept so that refreshImage can set the drawable again after a
      // delayed clear has removed it.
      srcResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
      if (srcResId != 0) {
        hasSrcAttr = true;
        imageLoaded = 1;
      }
      bgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0);
      if (bgResId != 0) {
        hasBgAttr = true;
        backgroundLoaded = 1;
      }
    }


    if (attrs != null) {
      // Attributes are read by raw index into the styleable array, so these numbers must match the
      // attribute order in that declaration.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XRoundRectImageView);
      cornerRadiusX = a.getDimensionPixelSize(6, cornerRadiusX);
      cornerRadiusY = a.getDimensionPixelSize(1, cornerRadiusY);
      leftRounded = a.getBoolean(2, true);
      rightRounded = a.getBoolean(3, true);
      shape = a.getInt(5, 1);
      a.recycle();
    } else {
      float density = context.getResources().getDisplayMetrics().density;
      cornerRadiusX = (int) (cornerRadiusX * density);
      cornerRadiusY = (int) (cornerRadiusY * density);
    }

    if (maskPaint == null) {
      maskPaint = new Paint();
      maskPaint.setColor(Color.WHITE);
      maskPaint.setAntiAlias(true);
    }
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
  	StringBuilder vs1 = new StringBuilder("setLayoutParams  ImageView = ");
  	vs1.append(params.width).append(" : ").append(params.height);
  	String s4="  setLayoutParamsXRoundRectImageView.this= ";
  	vs1.append(s4).append(hashCode());
  	Throwable variable = new Throwable();
  	Log.getStackTraceString(variable);
  	super.setLayoutParams(params);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Drawing falls back to plain ImageView drawing when no side is rounded or when bitmap is
    // null; bitmap is assigned only in onLoadingComplete.
    if (!(leftRounded || rightRounded) || bitmap == null) {
      if (useCustomScaleType && defaultScaleType != null) {
        setScaleType(defaultScaleType);
      }
      super.onDraw(canvas);
      return;
    }
    // With custom scale types, rounded drawing uses roundedScaleType and plain drawing uses
    // defaultScaleType.
    if (useCustomScaleType && roundedScaleType != null) {
      setScaleType(roundedScaleType);
    }

    // 2: clip save flag
    int saveCount = canvas.saveLayer(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), maskPaint, 2);
    // The shared paint's current xfermode is kept so it can be restored after the XOR draw.
    Xfermode Xf = maskPaint.getXfermode();

    StringBuilder vs1 = new StringBuilder("onDraw ImageView = ");
		vs1.append(this.getWidth()).append(" : ").append(this.getHeight());
		vs1.append(" onDrawBitmap = ").append(bitmap.getWidth()).append(" : ").append(bitmap.getHeight());
		String s4="onDraw 11111 XRoundRectImageView.this= ";
		vs1.append(s4).append(this.hashCode());
		String s5="onDraw  mUrl = ";
		vs1.append(s5).append(url);

    // Each corner path encloses the area between the corner point and a quarter arc. With radii of
    // 30, the top-left path runs (0,30) to (0,0) to (30,0), then arcs inside RectF(0,0,60,60) from
    // -90 degrees sweeping -90 back to (0,30). These shapes are filled opaque white into the
    // layer.
    if (leftRounded) {
      Path leftTop = new Path();
      leftTop.moveTo(0, cornerRadiusY);
      leftTop.lineTo(0, 0);
      leftTop.lineTo(cornerRadiusX, 0);
      leftTop.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2), -90, -90);
      leftTop.close();
      canvas.drawPath(leftTop, maskPaint);

      Path leftBottom = new Path();
      leftBottom.moveTo(0, this.getHeight() - cornerRadiusY);
      leftBottom.lineTo(0, this.getHeight());
      leftBottom.lineTo(cornerRadiusX, this.getHeight());
      leftBottom.arcTo(new RectF(0, this.getHeight() - cornerRadiusY * 2, 0 + cornerRadiusX * 2, this.getHeight()), 90, 90);
      leftBottom.close();
      canvas.drawPath(leftBottom, maskPaint);
    }

    if (rightRounded) {
      Path rightTop = new Path();
      rightTop.moveTo(this.getWidth(), cornerRadiusY);
      rightTop.lineTo(this.getWidth(), 0);
      rightTop.lineTo(this.getWidth() - cornerRadiusX, 0);
      rightTop.arcTo(new RectF(this.getWidth() - cornerRadiusX * 2, 0, this.getWidth(), 0 + cornerRadiusY * 2), -90, 90);
      rightTop.close();
      canvas.drawPath(rightTop, maskPaint);

      Path rightBottom = new Path();
      rightBottom.moveTo(this.getWidth() - cornerRadiusX, this.getHeight());
      rightBottom.lineTo(this.getWidth(), this.getHeight());
      rightBottom.lineTo(this.getWidth(), this.getHeight() - cornerRadiusY);
      rightBottom.arcTo(new RectF(this.getWidth() - cornerRadiusX * 2, this.getHeight() - cornerRadiusY * 2, this.getWidth(), this.getHeight()), 0, 90);
      rightBottom.close();
      canvas.drawPath(rightBottom, maskPaint);
    }

    // Under XOR, where both the bitmap and a white corner mask are opaque the result is
    // transparent, which cuts the corners out. Elsewhere the bitmap shows unchanged, because the
    // layer is still empty there.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    Matrix matrix = getImageMatrix();
    // The view's current image matrix is copied into the reused field, so the bitmap gets the same
    // scale and offset that ImageView would use.
    imageMatrix.set(matrix);
    canvas.drawBitmap(bitmap, imageMatrix, maskPaint);
    maskPaint.setXfermode(Xf);
    // Restoring the layer composites the masked result onto the real canvas.
    canvas.restoreToCount(saveCount);
  }


  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    StringBuilder vs1 = new StringBuilder("");
		vs1.append(TAG).append(this.hashCode());
    handleVisibility(visibility);
  }

  @Override
  protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      refreshImage();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Pending clears are cancelled so they cannot fire after detach. imageLoaded keeps its value,
    // but refreshImage also reloads when getDrawable() is null, so attaching again restores the
    // content.
    MainThreadHandler.removeCallbacks(resetImageRunnable);
    MainThreadHandler.removeCallbacks(clearBackgroundRunnable);
      bitmap = null;
      setImageDrawable(null);
      setBackground(null);
  }

  private void handleVisibility(int visibility) {
    if (visibility == View.VISIBLE) {
      refreshImage();
    } else if ((visibility == View.GONE) || (visibility == View.INVISIBLE)) {
      scheduleClear();
    }
  }
  
   public void setPicStatus(PicStatus picStatus) {
        this.picStatus  = picStatus ;
    }
  
  private void refreshImage() {

    // Cancelling first means a view shown again within the delay keeps its content instead of
    // being cleared.
    MainThreadHandler.removeCallbacks(resetImageRunnable);
    MainThreadHandler.removeCallbacks(clearBackgroundRunnable);

    if (sourceType.equals("from_network")) {
      // The stored url is reloaded with the current placeholderRes and no callback.
      if ((imageLoaded == 0) || (getDrawable() == null)) {
        if (!TextUtils.isEmpty(url)) {
          loadImage(url, placeholderRes, null);
        }
      }
    } else if (sourceType.equals("from_resource")) {
      if (hasSrcAttr) {
        if ((imageLoaded == 0) || (getDrawable() == null)) {
          StringBuilder vs1 = new StringBuilder("");
					vs1.append(TAG).append(this.hashCode());
          super.setImageDrawable(getResources().getDrawable(srcResId));
          imageLoaded = 1;
        }
      }
    }
    if (hasBgAttr) {
      if ((backgroundLoaded == 0) || (getBackground() == null)) {
        StringBuilder vs1 = new StringBuilder("");
				vs1.append(TAG).append(this.hashCode());
        super.setBackground(getResources().getDrawable(bgResId));
        backgroundLoaded = 1;
      }
    }
  }

  private void scheduleClear() {
    // A clear is posted only for content that is set. Removing the old callback first makes
    // repeated hides restart the timer rather than queue duplicates.
    if (imageLoaded == 1) {
      MainThreadHandler.removeCallbacks(resetImageRunnable);
      // For example, shape 2 gives 5 * 1000 = 5000 ms.
      MainThreadHandler.postDelayed(resetImageRunnable, getLatencyByStrength() * 1000);
    }
    if (backgroundLoaded == 1) {
      MainThreadHandler.removeCallbacks(clearBackgroundRunnable);
      MainThreadHandler.postDelayed(clearBackgroundRunnable, getLatencyByStrength() * 1000);
    }
  }

  private int getLatencyByStrength() {
    int latency = 15;
    // Shape 0 waits 30 seconds, shape 2 waits 5 seconds, and every other value, including the
    // default 1, waits 15 seconds.
    switch (shape) {
      case 0:
        latency = 30;
        break;
      case 2:
        latency = 5;
        break;
    }
    return latency;
  }

  private Runnable resetImageRunnable = new Runnable() {

    @Override
    public final void run() {
      StringBuilder vs1 = new StringBuilder("");
			vs1.append(TAG).append(XRoundRectImageView.this.hashCode());
      // Clearing bitmap makes onDraw fall back to plain drawing. Resetting imageLoaded to 0 makes
      // the next refreshImage load the image again.
      bitmap = null;
      if (placeholderRes != 0) {
        XRoundRectImageView.super.setImageResource(placeholderRes);
      } else {
        XRoundRectImageView.super.setImageDrawable(null);
      }
      imageLoaded = 0;
    }
  };

  private Runnable clearBackgroundRunnable = new Runnable() {

    @Override
    public final void run() {
      StringBuilder vs1 = new StringBuilder("");
			vs1.append(TAG).append(XRoundRectImageView.this.hashCode());
      XRoundRectImageView.super.setBackground(null);
      // Resetting the flag lets refreshImage set the background resource again when the view
      // reappears.
      backgroundLoaded = 0;
    }
  };
  
   /**
    * Reused by each onDraw instead of allocating a new Matrix per frame.
    */
   Matrix imageMatrix = new Matrix();

  @Override
  public final void onVisibleChanged(int newVisibility) {

    handleVisibility(newVisibility);
  }

  public final void loadImage(final String url, final int placeholderResId,
      final Commons.preloadImageCallback callback) {
    // Each load resets the rotation, marks the source as network and clears bitmap, so drawing
    // stays plain until a new bitmap arrives.
    exifRotation = 0;
    sourceType = "from_network";

    bitmap = null;
    // An empty or null url shows the placeholder and returns before url and placeholderRes are
    // stored, so both keep their earlier values.
    if (TextUtils.isEmpty(url)) {
      setImageResource(placeholderResId);
      return;
    }

    // The memory cache is looked up with the url string as key.
    final Bitmap cachedBitmap = ImageLoader.getInstance().getMemoryCache().get(url);
    if (cachedBitmap == null) {
      // The placeholder is set only when the url changes or nothing is shown, so reloading the
      // same url keeps the current image visible.
      if (!TextUtils.equals(url, this.url) || getDrawable() == null) {
        setImageResource(placeholderResId);
      }
      // Stored before the request, which may answer at once from the memory cache.
      this.url = url;
      ImageLoader.getInstance().displayImage(url, this, ImageLoaderHelper.getDisplayOptions(), new ImageLoadingListener() {

        @Override //加载图片回调
        public final void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {

          // A null bitmap counts as a failure, and onFailed receives a null FailReason.
          if (loadedImage == null) {
            setImageResource(placeholderResId);
            if (callback != null) {
              callback.onFailed(imageUri, view, null);
            }
            return;
          }
          // Compares with the view's current url, so a result for an older uri is not applied here.
          if (TextUtils.equals(XRoundRectImageView.this.url, imageUri)) {
            // A result that arrives while the view is not VISIBLE is dropped without setting
            // imageLoaded and without calling the callback, so a later refreshImage loads it
            // again.
            if (XRoundRectImageView.this.getVisibility() == View.VISIBLE) {
              imageLoaded = 1;
              // The disk cache file for the uri is used to read the EXIF orientation; a null uri
              // is looked up as an empty key.
              File loadedFile = ImageLoader
                      .getInstance()
                      .getDiskCache()
                      .get(imageUri != null ? imageUri : "");
              Bitmap resultBmp = loadedImage ;

              if (loadedFile != null) {
                exifRotation = ImageUtils
                        .readPictureDegree(loadedFile.getAbsolutePath());
                // Rotation is applied only for a non-zero angle, and the next line falls back to
                // the original bitmap if rotateBitmap gives null.
                if (exifRotation != 0) {
                  resultBmp = ImageUtils
                          .rotateBitmap(loadedImage,
                          exifRotation);
                }
              }
              resultBmp = (resultBmp != null) ? resultBmp : loadedImage;
              bitmap = resultBmp;
              
              final Bitmap finalBitmap = resultBmp;
              // The bitmap and the callback are applied in a runnable posted to MainThreadHandler.
              MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                	
                  if (finalBitmap != null) {
                  	StringBuilder vs1 = new StringBuilder("");
					vs1.append(TAG).append(" setVideoPoster  ====   ").append(finalBitmap.getWidth()).append("  ").append(finalBitmap.getHeight());
					String s2="XRoundRectImageView.this= ";
      				vs1.append(s2).append(XRoundRectImageView.this.hashCode());
      				String s3=" mUrl = ";
      				vs1.append(s3).append(XRoundRectImageView.this.url);
                    setImageBitmap(finalBitmap);
                  } else {
                    setImageResource(placeholderResId);
                  }

                  if (callback != null) {
                    callback.onLoaded(imageUri, view, finalBitmap);
                  }
                }
              });

            }
          }
        }

        @Override
        public final void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {

          // Failures are reported, and the placeholder is reset, only while the view is VISIBLE.
          if (XRoundRectImageView.this.getVisibility() == View.VISIBLE) {
            MainThreadHandler.post(new Runnable() {
              @Override
              public void run() {
                setImageResource(placeholderResId);
                if (callback != null) {
                  callback.onFailed(imageUri, view, failReason);
                }
              }
            });

          }
        }

        @Override
        public final void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) {
        }
      });
    } else {
      // On a cache hit the bitmap field is not assigned, so the image is drawn without rounding.
      // The callback gets a null view.
      imageLoaded = (getVisibility() == View.VISIBLE) ? 1 : 0;
      if (getVisibility() == View.VISIBLE) {
        MainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            setImageBitmap(cachedBitmap);
            if (callback != null) {
              callback.onLoaded(url, null,
                  cachedBitmap);
            }
          }
        });

      }
    }

    // A placeholder of 0 keeps the earlier placeholderRes.
    this.url = url;
    if (placeholderResId != 0) {
      placeholderRes = placeholderResId;
    }
  }

  /**
   * This is the same as loadImage with the same arguments.
   */
  public final void displayImage(String url, int placeholderResId,
      Commons.preloadImageCallback callback) {
    loadImage(url, placeholderResId, callback);
  }

  public final void setScaleTypes(ScaleType defaultType, ScaleType roundedType) {
    // If both types equal each other and the current scale type, custom switching is turned off.
    // Otherwise a null argument takes the current scale type. If the two then match, that type is
    // applied directly; if not, both are stored for onDraw to switch between. For example, (null,
    // CENTER_CROP) with a current FIT_XY stores FIT_XY as the default and CENTER_CROP as the
    // rounded type.
    if ((defaultType == roundedType) && (defaultType == getScaleType())) {
      useCustomScaleType = false;
    } else {
      if (defaultType == null) {
        defaultType = getScaleType();
      }
      if (roundedType == null) {
        roundedType = getScaleType();
      }
      if (defaultType == roundedType) {
        setScaleType(defaultType);
        useCustomScaleType = false;
      } else {
        defaultScaleType = defaultType;
        roundedScaleType = roundedType;
        useCustomScaleType = true;
      }
    }
  }
}
