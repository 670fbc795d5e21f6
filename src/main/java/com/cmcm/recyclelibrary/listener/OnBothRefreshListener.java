package com.cmcm.recyclelibrary.listener;

/**
 * Both滑动监听
 */
public interface OnBothRefreshListener {

  /**
   * 下拉刷新事件回调
   */
  void onRefresh();

  /**
   * 上拉加载事件回调
   */
  void onLoadMore();

  /**
   * 用于判断下拉刷新是否正在执行中
   */
  boolean isRefreshing();
}
