package com.cmcm.view.utils;

/**
 * A view told that the page holding it was shown or hidden (see ViewUtil.setGroupVisibility),
 * without its own visibility changing.
 */
public interface OnVisibleChangeListener {

  void onVisibleChanged(int newVisibility);
}
