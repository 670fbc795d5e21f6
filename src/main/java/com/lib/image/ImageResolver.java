/*
 * Resolves image URIs to drawables through caches: http and https URIs map to files in a download
 * disk cache, and getDrawable tries a disk cache of small scaled images before decoding with
 * ImageDrawable.load. A fresh decode is written back to that scaled-image cache only when it is
 * non-animated and was downsampled, and its smaller side must be within sizeThreshold. Entries are
 * keyed by URI, rotation and rounded target size, and the memory-cache methods pass straight to
 * ImageMemoryCache.
 */
package com.lib.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;

import com.lib.net.Downloader;
import com.lib.utils.DiskCache;
import com.lib.utils.Size;

import java.util.HashMap;
import java.util.concurrent.Future;

public class ImageResolver {
  protected DiskCache diskCache;
  protected ImageDiskCache imageDiskCache;
  protected ImageMemoryCache memoryCache;
  protected int sizeThreshold;

  public final Future download(Uri uri, Downloader.Listener handler) {
    // A cancelled listener gets null and no download starts; requests carry no extra headers.
    if (handler.isCancelled()) {
      return null;
    }
    final HashMap<String, String> requestHeaders = new HashMap<String, String>();
    return Downloader.download(uri.toString(), requestHeaders, diskCache, handler);
  }

  public final Uri resolveUri(Uri uri) {
    // A null URI gets an empty scheme and is returned unchanged as null.
    final String scheme = uri != null ? uri.getScheme() : "";
    return ("http".equals(scheme) || "https".equals(scheme)) ?
        Uri.fromFile(diskCache.fileFor(DiskCache.hash(uri.toString()))) : uri;
  }

  public final ImageDrawable getMemoryDrawable(String key) {
    return memoryCache.getDrawable(key);
  }

  public final void putMemoryDrawable(String key, ImageDrawable drawable) {
    if ((key != null) && (drawable != null)) {
      memoryCache.putDrawable(key, drawable);
    }
  }

  public final ImageDrawable getDrawable(Context context, Uri uri, int rotation, Size size) {
    if ((context != null) && (uri != null)) {
      ImageDrawable drawable;
      // Example: rotation 90 and size 100x100 give uri + ".90@" + roundUp(100) + "x" +
      // roundUp(100); rotation 0 adds nothing and a null size adds no @ part.
      final String cacheUrl = buildCacheKey(uri, rotation, size);
      // The scaled-image cache is consulted only for a given size whose smaller side is below
      // sizeThreshold.
      if ((size != null) && (Math.min(size.width, size.height) < sizeThreshold) &&
          ((drawable = imageDiskCache.loadDrawable(cacheUrl)) != null)) {
        return drawable;
      }
      final BitmapFactory.Options options = new BitmapFactory.Options();
      if ((drawable = ImageDrawable.load(context, uri, rotation, size, options)) != null) {
        // inSampleSize above 1 comes from load, including the video-frame path that sets 2 and any
        // out-of-memory retries that doubled it.
        if ((!(drawable instanceof Animatable)) && (options.inSampleSize > 1) &&
            (Math.min(drawable.getWidth(), drawable.getHeight()) <= sizeThreshold)) {
          imageDiskCache.storeDrawable(cacheUrl, drawable);
        }
        return drawable;
      }
    }
    return null;
  }

  private static String buildCacheKey(String imageUri, int rotation, Size size) {
    if (imageUri == null) {
      imageUri = "";
    }
    if (rotation != 0) {
      imageUri += "." + rotation;
    }
    if (size != null) {
      final int width = Size.roundUp(size.width);
      final int height = Size.roundUp(size.height);
      imageUri += "@" + Integer.toString(width) + "x" + height;
    }
    return imageUri;
  }

  public static String buildCacheKey(Uri uri, int rotation, Size size) {
    return buildCacheKey((uri != null) ? uri.toString() : "", rotation, size);
  }

  public static boolean isLocalUri(Uri uri) {
    final String scheme = (uri != null) ? uri.getScheme() : "";
    return ("file".equals(scheme)) || ("content".equals(scheme));
  }
}
