package com.cmcm.recyclelibrary.listener;

/**
 * Bottom上拉监听器
 */
public interface OnLoadMoreListener {

  /**
   * 上拉加载事件回调
   */
  void onLoadMore();

  /**
   * 用于判断上拉加载是否正在执行中
   */
  boolean isLoadingMore();
}
