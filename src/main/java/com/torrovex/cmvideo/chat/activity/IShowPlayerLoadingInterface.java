package com.torrovex.cmvideo.chat.activity;

/**
 * 显示播放loading
 */
public interface IShowPlayerLoadingInterface {
}
