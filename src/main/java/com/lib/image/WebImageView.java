/*
 * Shows an image from a Uri: resource Uris go straight to ImageView, and the rest go through an
 * ImageResolver that checks its memory cache first, then decodes local files or downloads remote
 * ones before decoding them. Background work runs on a shared two-thread pool, and results reach
 * the UI thread through one pending ResultPoster. A new request, a null Uri or a detach cancels
 * the load Future, the download listener and that poster, and tasks drop stale results by
 * comparing their request Uri with imageUri. ImageDrawables are reference counted through acquire
 * and release, and an animated result is revealed through a growing rounded clip for 500 ms.
 */
package com.lib.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.lib.net.Downloader;
import com.lib.ui.RoundClipper;
import com.lib.utils.Size;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 功能：在线图片
 */
public class WebImageView extends ImageView {

  // 图片未就绪时显示的占位图
  protected Drawable blankDrawable;
  // 失败时显示的图片
  protected Drawable fallbackDrawable;
  // 缓存版本，参与缓存key的计算
  protected int cacheVersion;
  // 当前图片地址(原始uri)
  protected Uri imageUri;
  // 当前图片地址(本地缓存uri)
  protected Uri localUri;
  // 当前图片解析器
  protected ImageResolver imageResolver;
  // 视图是否已经依附到window
  protected volatile boolean attached;
  /**
   * Loading indicator that onDraw draws only over the placeholder or fallback; onLayout centers it
   * and download progress sets its level from 0 to 10000.
   */
  private Drawable progressDrawable;
  /**
   * Copied into loopOffset of the current AnimateDrawable and of every AnimateDrawable set later.
   */
  private int reverseFrames;
  /**
   * Current work, replaced in turn by the pool task, the download Future and the decode Future.
   */
  private Future loadFuture;
  /**
   * Only the poster stored here may apply its result, because ResultPoster.run compares itself
   * with this field.
   */
  private ResultPoster pendingResult;
  /**
   * Listener of the running download; callbacks from any other listener are ignored.
   */
  private DownloadListener downloadListener;
  /**
   * Bitmap of the last WebpDrawable set, kept even after another drawable replaces it, until
   * detach.
   */
  private Bitmap webpBitmap;
  // 图片显示动画相关成员
  private RoundClipper roundClipper;
  private Interpolator interpolator;
  /**
   * Starting reveal radius, set in onLayout from the progress drawable size.
   */
  private float radius;
  /**
   * Growth added to radius over the reveal so it ends at the distance from the content center to
   * its corner.
   */
  private float radiusDelta;
  private RectF clipBounds;
  private long animStartTime;
  /**
   * Shared by all instances, so at most two checks or decodes run at once.
   */
  protected static final ExecutorService threadPool = Executors.newFixedThreadPool(2);

  public Drawable getBlankDrawable() {
    return blankDrawable;
  }

  /**
   获取原始的图片uri
   */
  public Uri getImageUri() {
    return imageUri;
  }

  /**
   获取本地缓存的uri
   */
  public Uri getLocalUri() {
    return localUri;
  }

  /**
   获取当前图片的MIME值
   */
  public String getMimeType() {
    Drawable drawable = getDrawable();
    return (drawable instanceof ImageDrawable) ? (((ImageDrawable) drawable).getMimeType()) : (null);
  }

  /**
   获取缓存key
   */
  public String getCacheKey() {
    // The key depends on the current layout size, so the same Uri at two sizes gives two cache
    // entries.
    return ImageResolver.buildCacheKey(imageUri, cacheVersion, getTargetSize());
  }

  @Override
  public void setImageURI(Uri uri) {
    // A null Uri drops all pending work and shows the placeholder.
    if (null == uri) {
      synchronized (this) {
        cancelLoad();
        cancelPendingPost();
        resetToBlank();
        imageUri = null;
        localUri = null;
      }
      return;
    }
    // Resource Uris bypass the resolver; setImageDrawable(null) first releases any ImageDrawable
    // still held.
    if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
      synchronized (this) {
        cancelLoad();
        cancelPendingPost();
        imageUri = null;
        localUri = null;
      }
      setImageDrawable(null);
      super.setImageURI(uri);
    } else {
      // needAnimation is true before API 18, where isInLayout does not exist, or during layout; it
      // makes a memory-cache hit be posted instead of applied at once.
      loadImage(uri, (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || isInLayout());
    }
  }

  public Bitmap getWebpBitmap() {
    return webpBitmap;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // The bitmap is taken before the drawable changes and stays after it is replaced.
    if (drawable instanceof WebpDrawable) {
      webpBitmap = ((WebpDrawable) drawable).bitmap;
    }
    Drawable prevDrawable = getDrawable();
    if ((prevDrawable != drawable) && (prevDrawable instanceof Animatable)) {
      ((Animatable) prevDrawable).stop();
    }
    // Setting any drawable, the placeholder included, hides the indicator; loadImage turns it back
    // on after resetToBlank for remote Uris.
    setIndicatorActive(false);
    // The new drawable is acquired only after this, and the previous one released last, so setting
    // the same ImageDrawable again never drops its count to zero in between.
    super.setImageDrawable(drawable);
    if (null != drawable) {
      if (drawable instanceof ImageDrawable) {
        ((ImageDrawable) drawable).acquire();
      }
      if ((drawable instanceof Animatable) && (View.VISIBLE == getVisibility())) {
        ((Animatable) drawable).start();
      }
      if (drawable instanceof AnimateDrawable) {
        ((AnimateDrawable) drawable).loopOffset = reverseFrames;
      }
    } else {
      // Clearing the image also ends any reveal.
      clearClipper();
    }
    if (prevDrawable instanceof ImageDrawable) {
      ((ImageDrawable) prevDrawable).release();
    }
  }

  public void setImageResolver(ImageResolver resolver) {
    imageResolver = resolver;
  }

  public void setReverseFrames(int reverseFrames) {
    Drawable drawable = getDrawable();
    if (drawable instanceof AnimateDrawable) {
      ((AnimateDrawable) drawable).loopOffset = reverseFrames;
    }
    this.reverseFrames = reverseFrames;
  }

  @Override
  protected boolean verifyDrawable(Drawable drawable) {
    boolean isShown = super.verifyDrawable(drawable);
    // Accepts the progress drawable as this view's own drawable in View's drawable checks.
    isShown |= drawable == progressDrawable;
    return isShown;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    // loadImage returns early for the same Uri when a bitmap is already shown or a load is
    // running.
    if (null != imageUri) {
      // 依附到window后重新尝试加载当前图片
      loadImage(imageUri, true);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Work is cancelled before the drawables change so no late result can be applied after detach.
    cancelLoad();
    cancelPendingPost();
    // 切换为占位图
    resetToBlank();
    // 设置为null以释放其持有的ImageDrawable
    setImageDrawable(null);
    webpBitmap = null;
    attached = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();
    // Placeholder state: draw normally, then the indicator on top, invalidating only the
    // indicator's bounds while it animates.
    if ((null == drawable) || (drawable == blankDrawable) || (drawable == fallbackDrawable)) {
      super.onDraw(canvas);
      Drawable backDrawable = progressDrawable;
      if ((null != backDrawable) && (backDrawable.isVisible())) {
        backDrawable.draw(canvas);
        if ((backDrawable instanceof Animatable) && ((Animatable) backDrawable).isRunning()) {
          Rect bounds = backDrawable.getBounds();
          postInvalidateOnAnimation(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
      }
      return;
    }
    if (null != roundClipper) {
      long now = SystemClock.uptimeMillis();
      // The reveal lasts 500 ms from applyDrawable.
      if (now < (animStartTime + 500)) {
        // Without a paint to draw the shape with, the reveal ends and the image is drawn plainly.
        Paint paint = ImageDrawable.extractPaint(drawable);
        if (null != paint) {
          // 有圆角有动画
          float radius = this.radius + (interpolator.getInterpolation((now - animStartTime) / 500f) * radiusDelta);
          // 裁切形状
          RectF clip = clipBounds;
          drawable = getDrawable();
          if (null != drawable) {
            // The clip is where the image lands: drawable bounds mapped by the image matrix,
            // shifted by padding, then cut to the padded content area.
            int pL = getPaddingLeft();
            int pT = getPaddingTop();
            int pR = getWidth() - getPaddingRight();
            int pB = getHeight() - getPaddingBottom();
            clip.set(drawable.getBounds());
            getImageMatrix().mapRect(clip);
            clip.offset(pL, pT);
            clip.intersect(pL, pT, pR, pB);
          }
          // The placeholder fills the clip beneath the reveal, so the area outside the shape shows
          // it.
          if (null != blankDrawable) {
            blankDrawable.setBounds(Math.round(clip.left), Math.round(clip.top), Math.round(clip.right), Math.round(clip.bottom));
            blankDrawable.draw(canvas);
          }
          RoundClipper clipper = roundClipper;
          // The image is drawn into its own layer so that, in SRC_IN mode, it keeps only the
          // pixels covered by the shape.
          int saveCount = canvas.saveLayer(clip.left, clip.top, clip.right, clip.bottom, null, 6);
          // The clipper's width and height fields hold the save count and the paint's original
          // flags until they are restored below.
          clipper.width = saveCount;
          clipper.height = paint.getFlags();
          clipper.drawFilter = canvas.getDrawFilter();
          clipper.xfermode = paint.getXfermode();
          canvas.setDrawFilter(clipper.antiAliasFilter);
          canvas.clipRect(clip);
          // enabled picks a circle; otherwise a rounded rectangle with the same radius.
          if (clipper.enabled) {
            canvas.drawCircle(clip.centerX(), clip.centerY(), radius, paint);
          } else {
            canvas.drawRoundRect(clip, radius, radius, paint);
          }
          paint.setAntiAlias(true);
          paint.setXfermode(clipper.srcInMode);
          super.onDraw(canvas);
          clipper = roundClipper;
          // Restores the paint and canvas state so later draws using the same paint are
          // unaffected.
          paint.setFlags(clipper.height);
          paint.setXfermode(clipper.xfermode);
          canvas.setDrawFilter(clipper.drawFilter);
          canvas.restoreToCount(clipper.width);
          // Keeps redrawing until the 500 ms window ends.
          postInvalidateOnAnimation();
          return;
        }
      }
      // Once the time is up, the clip state is dropped and one more frame draws the plain image.
      clearClipper();
      postInvalidateOnAnimation();
    }
    super.onDraw(canvas);
  }

  /**
   如果使用RippleDrawable作为背景，并且存在图片,则修改带有水波纹的背景可以出现在图片上方<br>
   如果图片有圆角等未充满背景的场景或许能看得出来
   */
  @Override
  public void onDrawForeground(Canvas canvas) {
    Drawable backgroundDrawable = getBackground();
    Drawable imageDrawable = getDrawable();
    // When the ripple is drawn again here, the normal foreground pass is skipped.
    if ((null != imageDrawable) && (backgroundDrawable instanceof RippleDrawable)) {
      backgroundDrawable.draw(canvas);
      return;
    }
    super.onDrawForeground(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // A size change alters the cache key, so the current Uri is looked up again.
    if ((null != imageUri) && changed) {
      loadImage(imageUri, true);
    }
    Drawable drawable = progressDrawable;
    if (null != drawable) {
      int width = drawable.getIntrinsicWidth();
      int height = drawable.getIntrinsicHeight();
      int pl = getPaddingLeft();
      int pt = getPaddingTop();
      int pr = getPaddingRight();
      int pb = getPaddingBottom();
      // Half of the content size; the indicator is centered by subtracting half its own size.
      float widthOff = ((right - left - pl - pr) * 0.5f);
      float heightOff = ((bottom - top - pt - pb) * 0.5f);
      left = Math.round((pl + widthOff - (width * 0.5f)));
      top = Math.round((pt + heightOff - (height * 0.5f)));
      right = left + width;
      bottom = top + height;
      drawable.setBounds(left, top, right, bottom);
      if (null != roundClipper) {
        // Example: a 48x48 indicator in a 200x100 content area gives radius 24, hypot of 100 and
        // 50 is about 111.8, so radiusDelta is about 87.8; halfway through, the accelerate curve
        // gives 0.25 and a radius of about 46.
        radius = Math.min(width, height) * 0.5f;
        double hypot = Math.hypot(widthOff, heightOff);
        radiusDelta = (float) (hypot - radius);
      }
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    // Visibility changes of ancestors are ignored; only this view's own change is passed on.
    if (changedView != this) {
      return;
    }
    Drawable drawable = getDrawable();
    if (null != drawable) {
      // Forwards visibility to the drawable without restarting it.
      drawable.setVisible(View.VISIBLE == visibility, false);
    }
  }

  protected final void applyDrawable(ImageDrawable drawable, boolean needAnimation) {
    setImageDrawable(drawable);
    // Reveal state is created after the drawable is set; its start time opens the 500 ms window
    // checked in onDraw.
    if (needAnimation && (null != progressDrawable)) {
      // 有进度条，表明需要播放加载动画
      clipBounds = new RectF();
      interpolator = new AccelerateInterpolator();
      roundClipper = new RoundClipper();
      animStartTime = SystemClock.uptimeMillis();
    }
  }

  protected final void showFallbackDrawable() {
    // Falls back to the placeholder when no fallback drawable is set.
    setImageDrawable((null != fallbackDrawable) ? (fallbackDrawable) : (blankDrawable));
  }

  private void clearClipper() {
    roundClipper = null;
    clipBounds = null;
    interpolator = null;
  }

  private void loadImage(Uri targetUri, boolean needAnimation) {
    if (null == targetUri) {
      return;
    }
    // For the same Uri nothing restarts while a load is running, or while a real bitmap is shown,
    // in which case only its animation is resumed.
    boolean sameUri = targetUri.equals(imageUri);
    if (sameUri) {
      if ((null != loadFuture) && !loadFuture.isDone()) {
        return;
      }
      Drawable drawable = getDrawable();
      if ((drawable instanceof ImageDrawable) && (((ImageDrawable) drawable).hasBitmap()) && (drawable != blankDrawable) && (drawable != fallbackDrawable)) {
        if (attached && (View.VISIBLE == getVisibility()) && (drawable instanceof Animatable)) {
          ((Animatable) drawable).start();
        }
        return;
      }
    }
    // Old work is cancelled and imageUri switched in one step under the same lock the download
    // task holds when it checks imageUri.
    synchronized (this) {
      cancelLoad();
      cancelPendingPost();
      resetToBlank();
      imageUri = targetUri;
    }
    localUri = imageResolver.resolveUri(imageUri);
    int width = getWidth();
    int height = getHeight();
    ViewGroup.LayoutParams lp = getLayoutParams();
    boolean wrapWidth = false;
    boolean wrapHeight = false;
    if (null != lp) {
      wrapWidth = (ViewGroup.LayoutParams.WRAP_CONTENT == lp.width);
      wrapHeight = (ViewGroup.LayoutParams.WRAP_CONTENT == lp.height);
    }
    // With both sides zero and not both wrap_content there is no target size yet; onLayout calls
    // again once the size changes.
    if ((0 == width) && (0 == height) && !(wrapWidth && wrapHeight)) {
      // 无有效的宽和高，无法从缓存获取，等待layout重新调用
      return;
    }
    // Memory hits skip the indicator and the reveal.
    ImageDrawable imageDrawable = imageResolver.getMemoryDrawable(getCacheKey());
    if (null != imageDrawable) {
      if (imageDrawable.isValid()) {
        if (needAnimation) {
          // 投递到消息队列中再设置图片
          postDrawable(imageDrawable, false);
        } else {
          applyDrawable(imageDrawable, false);
        }
        // setImageDrawable and ResultPoster each acquire their own reference before the lookup's
        // reference is released here.
        imageDrawable.release();
        return;
      }
      // 已失效，寻求下载或者解码流程
      imageDrawable.release();

    }
    // Local files are decoded at once without a reveal; remote ones show the indicator and first
    // run a pool task that checks the request is still current.
    if (ImageResolver.isLocalUri(imageUri)) {
      loadFuture = decodeInBackground(imageUri, cacheVersion, false);
    } else {
      setIndicatorActive(true);
      loadFuture = threadPool.submit(new Runnable() {
        private final Uri requestUri = imageUri;

        @Override
        public final void run() {
          if (!attached) {
            return;
          }
          synchronized (WebImageView.this) {
            if (!objectsEqual(requestUri, imageUri)) {
              return;
            }
            // The listener is stored before the download starts so its callbacks are recognized,
            // and loadFuture becomes the download's Future.
            DownloadListener listener = downloadListener = new DownloadListener(WebImageView.this);
            loadFuture = imageResolver.download(requestUri, listener);
          }
        }
      });
    }
  }

  private void cancelLoad() {
    Future future = loadFuture;
    loadFuture = null;
    if (null != future) {
      // cancel(false) leaves a running task to finish; the stale checks in the tasks and listeners
      // discard its result.
      future.cancel(false);
    }
    DownloadListener listener = downloadListener;
    downloadListener = null;
    if (null != listener) {
      // Lets the downloader see cancellation through isCancelled, while nulling the field makes
      // the listener's late callbacks ignored.
      listener.cancelled = true;
    }
  }

  public final Size getTargetSize() {
    ViewGroup.LayoutParams lp = getLayoutParams();
    Size size = new Size();
    // Only one side is set: the width when the layout width is match_parent or fixed, otherwise
    // the height; e.g. wrap_content width and a 200 px layout height with 180 measured gives
    // height 200, width 0.
    if ((ViewGroup.LayoutParams.MATCH_PARENT == lp.width) || (lp.width > 0)) {
      size.width = Math.max(getWidth(), lp.width);
    } else {
      size.height = Math.max(getHeight(), lp.height);
    }
    return size;
  }

  protected final Future decodeInBackground(final Uri imageUri, final int cacheVersion, final boolean needAnimation) {
    setIndicatorActive(false);
    return threadPool.submit(new Runnable() {
      // The Uri to decode comes from the parameter, but staleness checks and the cache key use
      // this captured original Uri.
      private final Uri requestUri = WebImageView.this.imageUri;

      @Override
      public final void run() {
        if (!attached) {
          return;
        }
        if (!objectsEqual(requestUri, WebImageView.this.imageUri)) {
          return;
        }
        Context context = getContext();
        Size size = getTargetSize();
        ImageDrawable imageDrawable = imageResolver.getDrawable(context, imageUri, cacheVersion, size);
        if (null != imageDrawable) {
          // Cached under the original Uri's key so a later getCacheKey lookup for that Uri hits.
          imageResolver.putMemoryDrawable(ImageResolver.buildCacheKey(requestUri, WebImageView.this.cacheVersion, size), imageDrawable);
          // Rechecked after the decode, because the view may have moved on while it ran.
          if (attached && objectsEqual(requestUri, WebImageView.this.imageUri)) {
            postDrawable(imageDrawable, needAnimation);
          }
          imageDrawable.release();
        } else {
          if (attached && objectsEqual(requestUri, WebImageView.this.imageUri)) {
            // A failed decode is posted as an exception, which makes the poster show the fallback.
            postDrawable(new RuntimeException("decode failed: " + requestUri), needAnimation);
          }
        }
      }
    });
  }

  protected final void postDrawable(Object result, boolean needAnimation) {
    ResultPoster poster;
    // Only the newest result can be applied: the earlier pending poster is removed and released.
    cancelPendingPost();
    poster = new ResultPoster(this, result, needAnimation);
    pendingResult = poster;
    if (!post(poster)) {
      // If posting fails, the poster's own reference to the drawable is released at once.
      poster.release();
      new StringBuilder("post failed ").append(imageUri);
    }
  }

  private void cancelPendingPost() {
    ResultPoster poster = pendingResult;
    pendingResult = null;
    if (null != poster) {
      // Removing the callback and clearing the field both stop the poster; release drops its
      // drawable reference.
      removeCallbacks(poster);
      poster.release();
    }
  }

  private void resetToBlank() {
    Drawable drawable = blankDrawable;
    setImageDrawable(drawable);
  }

  private void setIndicatorActive(boolean active) {
    Drawable drawable = progressDrawable;
    if (null != drawable) {
      // The callback is attached only while active, so the indicator's invalidations redraw the
      // view only then.
      drawable.setCallback(active ? new ViewDrawableCallback(this) : null);
      drawable.setVisible(active, false);
      if (drawable instanceof Animatable) {
        if (active) {
          ((Animatable) drawable).start();
        } else {
          ((Animatable) drawable).stop();
        }
      }
      if (!active) {
        // Level 0 clears any progress shown so the next download starts empty.
        drawable.setLevel(0);
      }
    }
  }

  protected WebImageView() {
    super(null);
  }

  /**
   * Holds the view weakly so the indicator does not keep it alive; only invalidation is forwarded,
   * and scheduling requests are ignored.
   */
  static final class ViewDrawableCallback implements Drawable.Callback {
    private final WeakReference<View> viewRef;

    public ViewDrawableCallback(WebImageView view) {
      viewRef = new WeakReference<View>(view);
    }

    @Override
    public final void invalidateDrawable(Drawable drawable) {
      View view = viewRef.get();
      if (null != view) {
        view.postInvalidateOnAnimation();
      }
    }

    @Override
    public final void scheduleDrawable(Drawable drawable, Runnable runnable, long l) {

    }

    @Override
    public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {

    }
  }


  /**
   * Holds its own reference to an ImageDrawable result from construction until release; release
   * nulls the fields, so a second call does nothing.
   */
  final static class ResultPoster implements Runnable {
    private WebImageView view;
    private Object result;
    private final boolean animate;

    public ResultPoster(WebImageView view, Object result, boolean animate) {
      this.view = view;
      this.result = result;
      this.animate = animate;
      if (result instanceof ImageDrawable) {
        ((ImageDrawable) result).acquire();
      }
    }

    public final void release() {
      Object result = this.result;
      this.result = null;
      this.view = null;
      if (result instanceof ImageDrawable) {
        ((ImageDrawable) result).release();
      }
    }

    @Override
    public final void run() {
      WebImageView view = this.view;
      // Applies only when attached and still the pending poster; it releases in every case
      // afterwards.
      if ((null != view) && view.attached && (view.pendingResult == this)) {
        Object result = this.result;
        if (result instanceof ImageDrawable) {
          view.applyDrawable((ImageDrawable) result, animate);
        } else if (result instanceof Throwable) {
          view.showFallbackDrawable();
        }
      }
      release();
    }
  }

  final static class DownloadListener implements Downloader.Listener {
    private WebImageView view;
    volatile boolean cancelled;
    private int lastProgress = 0;

    public DownloadListener(WebImageView view) {
      this.view = view;
    }

    @Override
    public final boolean isCancelled() {
      return cancelled;
    }

    @Override
    public final void onProgress(long finished, long contentLength) {
      WebImageView view = this.view;
      if ((null == view) || (view.downloadListener != this)) {
        return;
      }
      Drawable progressDrawable = view.progressDrawable;
      if ((null != progressDrawable) && (contentLength > 0)) {
        // Scales progress to 0..10000, the drawable level range; e.g. 250 of 1000 bytes gives
        // 2500, and the level changes only when the value changes.
        int progress = (int) ((finished * 10000) / contentLength);
        if (lastProgress != progress) {
          lastProgress = progress;
          progressDrawable.setLevel(lastProgress);
        }
      }
    }

    @Override
    public final void onComplete(File localFile, boolean isDirect) {
      WebImageView view = this.view;
      if (null != view) {
        // Locks the view so the check and the switch to decoding cannot interleave with
        // loadImage's reset.
        synchronized (view) {
          if (view.downloadListener == this) {
            view.downloadListener = null;
            // Downloads that report isDirect decode without the reveal; the rest animate.
            view.loadFuture = view.decodeInBackground(Uri.fromFile(localFile), view.cacheVersion, !isDirect);
          }
        }
      }
      this.view = null;
    }

    @Override
    public final void onError(Throwable cause) {
      WebImageView view = this.view;
      if ((null != view) && (view.downloadListener == this)) {
        view.downloadListener = null;
        // A cancelled download shows nothing; any other error posts the fallback.
        if (!(cause instanceof CancellationException)) {
          view.postDrawable(cause, true);
        }
      }
      this.view = null;
    }
  }


  public static boolean objectsEqual(Object a, Object b) {
    // Null-safe equality: two nulls are equal, and one null never equals a non-null.
    return (a == b) || ((a != null) && a.equals(b));
  }
}
