/*
 * Decodes an image from a content URI into a reference-counted Drawable and draws it with an
 * optional rotation. load opens the URI, can read the rotation from EXIF, and measures the image.
 * It then picks a power-of-two sample size for the requested Size and hands GIF and WebP (or an
 * unknown type) to GifDrawable and WebpDrawable. Anything else is decoded as a still, falling back
 * to a video frame when bounds are unknown, and then rescaled by scaleBitmap. The drawable starts
 * with one reference; acquire and release adjust it, and the bitmap is recycled when the count
 * reaches zero, while paint and rotation matrix are created lazily and dropped on recycle.
 */
package com.lib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lib.Native;
import com.lib.utils.IoUtils;
import com.lib.utils.Size;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageDrawable extends Drawable {
  /**
   * Starts at 1 for the creator's reference; release recycles at 0, and ImageMemoryCache adds one
   * reference per put and one per get.
   */
  private final AtomicInteger refCount = new AtomicInteger(1);
  /**
   * Size of the stored bitmap after sampling and scaling, before rotation; decodedWidth and
   * decodedHeight keep the source size measured before sampling.
   */
  protected int width;
  protected int height;
  protected int decodedWidth;
  protected int decodedHeight;
  protected int rotation;
  protected String mimeType;
  protected Bitmap bitmap;
  protected Paint paint;
  protected Matrix matrix;

  public ImageDrawable() {}

  public ImageDrawable(Bitmap bitmap, int rotation, String mimeType) {
    // Shifts inputs from -360 upward into 0..359: -90 becomes 270, and 360 (left in place when no
    // EXIF rotation was read) becomes 0.
    this.rotation = (rotation + 360) % 360;
    width = bitmap.getWidth();
    height = bitmap.getHeight();
    decodedWidth = width;
    decodedHeight = height;
    this.bitmap = bitmap;
    this.mimeType = mimeType;
  }

  public final ImageDrawable acquire() {
    refCount.incrementAndGet();
    return this;
  }

  /**
   * Returns the count after decrementing; reaching 0 recycles the bitmap, so a holder must not
   * draw after its last release.
   */
  public final int release() {
    final int refCount = this.refCount.decrementAndGet();
    if (refCount == 0) {
      recycle();
    } else if (refCount < 0) {
      new StringBuilder().append("destroyed: ").append(this).append(", ref=").append(refCount).toString();
    }
    return refCount;
  }

  public boolean isValid() {
    return true;
  }

  public final boolean hasBitmap() {
    return bitmap != null;
  }

  /**
   * Writes at fixed quality 80. Returns false when there is no bitmap or compress fails or throws.
   */
  public final boolean compress(Bitmap.CompressFormat format, OutputStream stream) {
    try {
      final Bitmap bitmap = this.bitmap;
      if (bitmap != null) {
        return bitmap.compress(format, 80, stream);
      }
    } catch (Throwable ignored) {}
    return false;
  }

  protected void recycle() {
    // Fields are cleared before the bitmap is recycled, so methods that read bitmap into a local
    // see null rather than a recycled bitmap.
    final Bitmap bitmap = this.bitmap;
    this.bitmap = null;
    paint = null;
    matrix = null;
    mimeType = null;
    if (bitmap != null) {
      bitmap.recycle();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    final int refCount = this.refCount.get();
    // A positive count at collection means some acquire was never balanced by a release.
    if (refCount > 0) {
      new StringBuilder().append("leak: ").append(this).append(", ref=").append(refCount).append(", valid=").append(hasBitmap()).toString();
    }
    super.finalize();
  }

  @Override
  public void draw(Canvas canvas) {
    // The field is read once so a concurrent recycle cannot null it between the check and the
    // draw; drawing errors are swallowed.
    final Bitmap bitmap = this.bitmap;
    if (bitmap != null) {
      try {
        Matrix matrix = this.matrix;
        // The rotation matrix is built once and cached; with no rotation the bitmap is instead
        // stretched into getBounds().
        if (matrix == null && rotation != 0) {
          if (this.matrix == null) {
            matrix = this.matrix = new Matrix();
            matrix.reset();
            if (rotation != 0) {
              // rotate around the bitmap centre, then move it back into view
              final float cx = width * 0.5F;
              final float cy = height * 0.5F;
              matrix.preTranslate(-cx, -cy);
              matrix.postRotate(rotation);
              // Example: a 400x300 bitmap at 90 degrees is centred on (200,150), rotated, then
              // moved by (150,200) so its 300x400 rotated extent starts at the origin; at 180 the
              // extent keeps its shape, so it moves back by (cx,cy).
              if (rotation % 180 == 0) {
                matrix.postTranslate(cx, cy);
              } else {
                matrix.postTranslate(cy, cx);
              }
            }
          }
          matrix = this.matrix;
        }
        // The matrix path draws at the bitmap's own size from the canvas origin and ignores
        // getBounds().
        if (matrix != null) {
          canvas.drawBitmap(bitmap, matrix, obtainPaint());
        } else {
          canvas.drawBitmap(bitmap, null, getBounds(), obtainPaint());
        }
      } catch (Exception ignored) {}
    }
  }

  public int getByteCount() {
    final Bitmap bitmap = this.bitmap;
    return bitmap != null ? bitmap.getByteCount() : 0;
  }

  public final String getMimeType() {
    return mimeType;
  }

  private Paint obtainPaint() {
    // Lazily created and shared by draw, setAlpha, setColorFilter and extractPaint, and read by
    // getOpacity, so an alpha or filter set before the first draw persists.
    if (paint == null) {
      paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }
    return paint;
  }

  @Override
  public int getIntrinsicWidth() {
    // Reports the rotated size: at 90 or 270 the stored width and height swap.
    return rotation % 180 == 0 ? width : height;
  }

  @Override
  public int getIntrinsicHeight() {
    return rotation % 180 == 0 ? height : width;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  @Override
  public int getOpacity() {
    final Bitmap bitmap = this.bitmap;
    final Paint paint = this.paint;
    // Opaque only with a bitmap that has no alpha channel and a paint, if any, at full alpha.
    return bitmap == null || bitmap.hasAlpha() || (paint != null && paint.getAlpha() < 255) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
  }

  @Override
  public void setAlpha(int alpha) {
    obtainPaint().setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    obtainPaint().setColorFilter(colorFilter);
  }

  private static Bitmap decodeWithFallback(ParcelFileDescriptor fileDescriptor, BitmapFactory.Options options) {
    // Mutates the caller's options, so the inSampleSize and inPreferredConfig that finally
    // succeeded stay visible afterwards; ImageResolver reads inSampleSize from them.
    if (options == null) {
      options = new BitmapFactory.Options();
    }
    final Bitmap.Config preferredConfig = options.inPreferredConfig;
    for (;;) {
      try {
        final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        return bitmap;
      } catch (OutOfMemoryError ignored) {
        // retry with a cheaper config first, then with a larger sample size
        if (options.inPreferredConfig == Bitmap.Config.ARGB_8888) {
          options.inPreferredConfig = Bitmap.Config.RGB_565;
        } else {
          options.inSampleSize *= 2;
          options.inPreferredConfig = preferredConfig;
        }
        continue;
      } catch (Throwable ignored) {
        new StringBuilder().append("decode failed: ").append(fileDescriptor).toString();
      }
      return null;
    }
  }

  private static Bitmap decodeVideoFrame(ParcelFileDescriptor fileDescriptor, BitmapFactory.Options options) {
    // Prefers an embedded picture such as cover art, otherwise takes a frame at time -1 so the
    // retriever chooses one. When options is given it also fills outMimeType, outWidth and
    // outHeight from metadata, and a missing or non-numeric value stops that step without failing
    // the decode. The retriever is released in finally.
    Bitmap bitmap;
    MediaMetadataRetriever retriever;
    retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(fileDescriptor.getFileDescriptor());
      final byte[] picture = retriever.getEmbeddedPicture();
      bitmap = picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
      if (bitmap == null) {
        bitmap = retriever.getFrameAtTime(-1);
      }
      if (options != null) {
        try {
          options.outMimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
          options.outWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
          options.outHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
          new StringBuilder().append("get metadata failed: ").append(fileDescriptor).toString();
        }
      }
    } catch (Throwable t) {
      new StringBuilder().append("decode video failed: ").append(fileDescriptor).toString();
      bitmap = null;
    } finally {
      try {
        retriever.release();
      } catch (java.io.IOException ignored) {
      }
    }
    return bitmap;
  }

  public static ImageDrawable load(Context context, Uri uri, int rotation, Size size, BitmapFactory.Options options) {
    // options must be non-null; a null one ends in the catch-all and returns null. It receives
    // bounds and mime type, and its final inSampleSize tells the caller how much downsampling
    // happened. An unopenable URI or any decode failure also returns null.
    ParcelFileDescriptor fileDescriptor = null;
    GifDrawable gifDrawable;
    WebpDrawable webpDrawable;
    Bitmap bitmap;
    try {
      fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
      if (fileDescriptor == null) {
        return null;
      }
      // 360 means the rotation is read from the EXIF data (info key 4)
      if (rotation == 360) {
        final int id = Native.exifOpenFD(fileDescriptor.getFd(), true);
        // If EXIF cannot be opened, rotation stays 360, which the constructor turns into 0.
        if (id != 0) {
          rotation = Native.exifGetInfo(id, 4);
          Native.exifClose(id);
        }
      }
      // The bounds-only pass fills outWidth, outHeight and outMimeType without allocating pixels;
      // the same descriptor is then read again for the real decode.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
      options.inJustDecodeBounds = false;
      int decodedWidth = options.outWidth;
      int decodedHeight = options.outHeight;
      int sampleSize = 1;
      if (size != null && (size.width > 0 || size.height > 0)) {
        int width = decodedWidth;
        int height = decodedHeight;
        int inSampleSize = 1;
        // largest power of two that keeps the image at least as big as the requested size
        while ((size.width <= 0 || width >= size.width) && (size.height <= 0 || height >= size.height)) {
          // Example: 450x300 for a 100x100 request steps to 225x150, then 112x75, where 75 < 100
          // stops at inSampleSize 4; halving back gives 2, decoding at 225x150. A source already
          // smaller than the request keeps 1.
          inSampleSize <<= 1;
          width >>>= 1;
          height >>>= 1;
        }
        if (inSampleSize > 1) {
          sampleSize = inSampleSize >> 1;
        }
      }
      options.inSampleSize = sampleSize;
      // A GIF that GifDrawable cannot decode falls through to the still-image path, and so does a
      // WebP that WebpDrawable rejects.
      if ("image/gif".equals(options.outMimeType)) {
        gifDrawable = new GifDrawable(fileDescriptor, options.inSampleSize);
        if (gifDrawable.hasBitmap()) {
          gifDrawable.obtainPaint();
          return gifDrawable;
        }
      }
      // A null mime type after the bounds pass is tried as WebP first.
      if ("image/webp".equals(options.outMimeType) || options.outMimeType == null) {
        webpDrawable = new WebpDrawable(fileDescriptor, options.inSampleSize);
        if (webpDrawable.hasBitmap()) {
          webpDrawable.obtainPaint();
          return webpDrawable;
        }
      }
      if (options.outWidth > 0 && options.outWidth > 0) {
        bitmap = decodeWithFallback(fileDescriptor, options);
      } else {
        // Non-positive bounds mean BitmapFactory could not read a header, so the source is treated
        // as video; its metadata size becomes the decoded size, and inSampleSize 2 makes
        // ImageResolver treat the result as downsampled.
        bitmap = decodeVideoFrame(fileDescriptor, options);
        decodedWidth = options.outWidth;
        decodedHeight = options.outHeight;
        options.inSampleSize = 2;
      }
      if (bitmap == null) {
        throw new RuntimeException("unsupported");
      }
      // When scaling succeeds, the sampled bitmap is recycled and replaced by the scaled one.
      bitmap = scaleBitmap(bitmap, size);
      final ImageDrawable drawable = new ImageDrawable(bitmap, rotation, options.outMimeType);
      drawable.decodedWidth = decodedWidth;
      drawable.decodedHeight = decodedHeight;
      return drawable;
    } catch (FileNotFoundException e) {
      return null;
    } catch (Throwable t) {
      new StringBuilder().append("decode failed: ").append(uri).toString();
      return null;
    } finally {
      IoUtils.closeQuietly(fileDescriptor);
    }
  }

  public static Paint extractPaint(Drawable drawable) {
    // Returns the live paint so callers can change alpha or filters in place; an ImageDrawable
    // creates one if needed, and other drawable types give null.
    return (drawable instanceof ImageDrawable) ? ((ImageDrawable) drawable).obtainPaint() :
        ((drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getPaint() :
        ((drawable instanceof ShapeDrawable) ? ((ShapeDrawable) drawable).getPaint() : null));
  }

  /**
   * Scales so the bitmap covers the requested size (the larger of the two ratios), but caps each
   * side at four times the requested longer side, and never above 4096. The bitmap is left alone
   * when it needs no downscale and its longer side already fits the cap.
   */
  private static Bitmap scaleBitmap(final Bitmap oldBitmap, final Size actualSize) {
    if (oldBitmap == null) {
      return null;
    }
    if (actualSize == null) {
      return oldBitmap;
    }
    int width = oldBitmap.getWidth();
    int height = oldBitmap.getHeight();
    final int size = Math.max(width, height);
    final int size2 = Math.min(Math.max(actualSize.width, actualSize.height) * 4, 4096);
    float scale = Math.max(actualSize.width / (float) width, actualSize.height / (float) height);
    if (!(scale < 1 || size > size2)) {
      return oldBitmap;
    }
    // Example: 2000x1000 for 100x100 gives a cap of 400 and a scale of max(0.05, 0.1) = 0.1, so
    // 200x100, within the cap.
    width = Math.round(width * scale);
    height = Math.round(height * scale);
    float scale2 = width / (float) size2;
    final float scale3 = height / (float) size2;
    // Example: 5000x100 for 100x200 gives a cap of 800 and a scale of 2, that is 10000x200;
    // dividing the scale by 12.5 brings it to 800x16.
    if (scale2 > 1 || scale3 > 1) {
      scale /= Math.max(scale2, scale3);
      width = Math.round(oldBitmap.getWidth() * scale);
      height = Math.round(oldBitmap.getHeight() * scale);
    }
    // If scaling fails, the original bitmap is returned without being recycled.
    try {
      final Bitmap bitmap = Bitmap.createScaledBitmap(oldBitmap, width, height, true);
      if (bitmap != null) {
        oldBitmap.recycle();
      }
      return bitmap != null ? bitmap : oldBitmap;
    } catch (Throwable ignored) {
      new StringBuilder().append("create scaled failed: ").append(actualSize).toString();
    }
    return oldBitmap;
  }
}
