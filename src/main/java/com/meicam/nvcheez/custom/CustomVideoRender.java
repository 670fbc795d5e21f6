package com.meicam.nvcheez.custom;

/**
 * 自定义预览效果的标记接口
 */

public interface CustomVideoRender {
}
