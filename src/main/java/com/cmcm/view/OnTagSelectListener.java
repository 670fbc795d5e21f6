package com.cmcm.view;

/**
 * 回调接口
 */
public interface OnTagSelectListener {
}
