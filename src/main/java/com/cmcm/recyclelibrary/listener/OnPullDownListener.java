package com.cmcm.recyclelibrary.listener;

/**
 * Top下拉监听
 */
public interface OnPullDownListener {

  /**
   * 下拉刷新事件回调
   */
  void onPullDown();
}
