package com.torrovex.cmvideo.chat.activity;

/**
 * 显示直播结束的界面
 */
public interface IShowEndLiveInterface {
}
