/*
 * Holds one wheel slot's id, name, value, type and image address, and fetches its bitmap during
 * construction. The constructor calls ImageLoader.loadImageSync with memory and disk caching, so
 * it blocks its thread until loading ends and needs ImageLoader initialised first.
 */
package com.cmcm.pullnew.bean;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 转盘按钮信息
 *
 */

public class BitWheelInfo{
    public String id;
    public String name;
    //图片地址
    public String imgUrl;
    public String value;
    public int type;
    //按图片地址加载的位图
    public Bitmap bitmap;
    /**
     * The constructor leaves itemBitmap null.
     */
    public Bitmap itemBitmap;

	public BitWheelInfo(String id, String name, String imgUrl, String value, int type) {
		this.id = id;
		this.name = name;
		this.imgUrl = imgUrl;
		this.value = value;
		this.type = type;
		DisplayImageOptions options;
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheOnDisk(true);
		builder.cacheInMemory(true);
		options = builder.build();
		bitmap = ImageLoader.getInstance().loadImageSync(imgUrl, options);
	}
}
