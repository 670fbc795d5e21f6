/*
 * Holds one banner entry as strings read from JSON, along with numeric codes for its link type and
 * for the in-app destinations an inner link can open. Fields are public and are set directly by
 * BannerData.parse or by the seven-argument constructor. Equality and hashing look only at title,
 * img, url and type, so entries that differ only in id, status, order, extra or bannertype count
 * as equal.
 */
package com.torrovex.tasksystem.banner;

import com.torrovex.db.Keepbase;

public class BannerItemData implements Keepbase {

	// type 类型  1:外链 2:内链
	public static final int TYPE_OUTER = 1;
	public static final int TYPE_INNER = 2;


	/**
	 * Destination codes for inner links; isSupport accepts only the range from 1 up to MAX_VALUE.
	 */
	public static final int INNER_PREPARE_LIVE = 1; // 进入开播页面
	public static final int INNER_MY = 2; // 我
	public static final int INNER_TASK = 3; // 任务中心
	public static final int INNER_TAG = 4; // 主播频道
	public static final int INNER_ANCHOR = 5; // 主播分级
	public static final int INNER_LIVE_ROOM = 6; // 直播间
	public static final int INNER_WEBVIEW = 7; // 打开webview
	public static final int INNER_SEARCH = 8; // 打开搜素页面
	public static final int INNER_TOP_FANS = 9;
	public static final int INNER_DEPOSIT = 10; // 打开充值页面
	public static final int INNER_HOMEPAGE = 11; // 用户信息页面
	public static final int INNER_LEVEL = 12; // 等级页面
	public static final int INNER_PAYPAY = 13; // 钱袋页面
	public static final int INNER_VISTORS= 14; // 访问过我标签页
	public static final int INNER_FANS = 15; // 粉丝标签页
	public static final int INNER_SHARES = 16; // 我分享的视频
	public static final int INNER_SHOP_NOT_PAY = 17; // 未付款
	public static final int INNER_WEBVIEW_INVITE = 18; // 打开邀请页面webview
	public static final int INNER_OFFICIAL_SHOP = 19;
	public static final int INNER_MY_FAM = 20;
	public static final int INNER_GAME_VIDEO_LIST = 21; // 游戏直播间
	public static final int INNER_SHORT_VIDEO_LIST = 22;
	public static final int INNER_SHORT_VIDEO_RECORDER = 23;
	public static final int INNER_SHORT_VIDEO_DETAIL= 24;
	/**
	 * isSupport rejects anything above this value, so a new destination code needs this raised as
	 * well.
	 */
	public static final int MAX_VALUE = 24; // 目前最大值


	/**
	 * Checks only the range, not whether a named constant exists. For example, 24 passes, while 0,
	 * negative values and 25 fail.
	 */
	public static boolean isSupport(int key) {
		return key > 0 && key <= MAX_VALUE;
	}

	public String id;
	public String title;
	public String img;
	public String url;  // 广告跳转的地址 ;内链或外链
	public String type; // type 类型  1:外链 2:内链
	public String status; // 广告位状态
	public String order; // 排序
	public String extra; // 扩展字段

	/**
	 * Neither constructor nor BannerData.parse sets this field, so it stays 0 until assigned
	 * elsewhere.
	 */
	public int bannertype = 0; // 是外链还是内链

	public BannerItemData() {

	}

	/**
	 * Leaves extra null and bannertype at 0.
	 */
	public BannerItemData(String id, String title, String img, String url, String type, String status, String order) {
		this.id = id;
		this.title = title;
		this.img = img;
		this.url = url;
		this.type = type;
		this.status = status;
		this.order = order;
	}

	/**
	 * Two null fields count as equal. Because classes must match exactly, a subclass instance
	 * never equals a plain BannerItemData.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BannerItemData newBannerData = (BannerItemData)o;

		if (title != null ? !title.equals(newBannerData.title) : newBannerData.title != null) {
			return false;
		}

		if (img != null ? !img.equals(newBannerData.img) : newBannerData.img != null) {
			return false;
		}

		if (url != null ? !url.equals(newBannerData.url) : newBannerData.url != null) {
			return false;
		}

		if (type != null ? !type.equals(newBannerData.type) : newBannerData.type != null) {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same four fields as equals, so equal items hash alike. A null field contributes 0,
	 * and each step multiplies the running value by 31.
	 */
	@Override
	public int hashCode() {
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (img != null ? img.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}
}
