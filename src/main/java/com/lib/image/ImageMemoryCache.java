/*
 * Keeps drawables in an LRU map keyed by URL string and ties the map to their reference counts.
 * Each put takes a reference that the map holds until entryRemoved releases it, and each hit hands
 * the caller a reference of its own, which the caller must release.
 */
package com.lib.image;

import com.lib.utils.LruHashMap;

public class ImageMemoryCache extends LruHashMap {
  @Override
  public final int sizeOf(Object drawable) {
    // Entries are weighed by bitmap bytes, so a recycled drawable weighs 0.
    return ((ImageDrawable) drawable).getByteCount();
  }

  @Override
  public final void put(Object key, Object drawable) {
    putDrawable((String) key, (ImageDrawable) drawable);
  }

  @Override
  public final void entryRemoved(Object drawable) {
    ((ImageDrawable) drawable).release();
  }

  @Override
  public final Object get(Object key) {
    return getDrawable((String) key);
  }

  public final ImageDrawable getDrawable(String url) {
    final ImageDrawable drawable = (ImageDrawable) super.get(url);
    return drawable != null ? drawable.acquire() : null;
  }

  public final void putDrawable(String url, ImageDrawable drawable) {
    if (drawable != null) {
      drawable.acquire();
      super.put(url, drawable);
    }
  }
}
