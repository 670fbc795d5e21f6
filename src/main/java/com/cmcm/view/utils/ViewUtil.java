package com.cmcm.view.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

  /**
   * Tells every OnVisibleChangeListener view in the group's tree the new visibility (VISIBLE,
   * INVISIBLE or GONE); the views' own visibility stays as it is.
   */
  public static void setGroupVisibility(ViewGroup group, int visibility) {
    if (group == null) {
      return;
    }
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof OnVisibleChangeListener) {
        ((OnVisibleChangeListener) child).onVisibleChanged(visibility);
      }
      if (child instanceof ViewGroup) {
        setGroupVisibility((ViewGroup) child, visibility);
      }
    }
  }
}
