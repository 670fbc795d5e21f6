/*
 * Decides whether to show the banner, based on close history stored in per-user SharedPreferences.
 * shouldShowBanner reloads that history on every call through loadConfig, which also records
 * whether the logged-in uid changed since the previous load.
 */
package com.torrovex.tasksystem.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcm.user.account.AccountManager;

public class BannerTaskConfig {

	public BannerConfigInfo configInfo;
	public SharedPreferences preferences;
	public boolean loggedIn = false;
	/**
	 * Set by loadConfig when the uid differs from the one seen on the previous call; this class
	 * never reads it.
	 */
	private boolean accountChanged = false;
	private String lastAccountId;
	private Context context;
	
	
	private BannerTaskConfig(Context context) {
		this.context = context;
	}
	
    private static BannerTaskConfig instance;
	/**
	 * The first caller's context is kept and reused for every later call.
	 */
	public static synchronized BannerTaskConfig getInstance(Context context) {
		if (instance == null) {
			instance = new BannerTaskConfig(context);
		}
		return instance;
	}

	public final void loadConfig() {
		if (AccountManager.getInstance().isLoggedIn()) {
			loggedIn = true;

			String uid = AccountManager.getInstance().getUid();
			// 去判断用户切换的的情况,还是通过uid来判断吧
			if (!TextUtils.equals(uid, lastAccountId)) {
				accountChanged = true;
			} else {
				accountChanged = false;
			}
			lastAccountId = uid;

			// Each uid gets its own preferences file, so uid 123 reads "123_banner" and close
			// history is tracked per user.
			final String configName = uid + "_banner";
			
			preferences = context.getSharedPreferences(configName,
					Context.MODE_PRIVATE);
			configInfo = new BannerConfigInfo();
			configInfo.firstCloseTime = preferences.getLong("banner_first_close_time", 0);
			configInfo.closeTime = preferences.getLong("banner_close_time", 0);
			configInfo.closeCount = preferences.getInt("banner_close_count", 0);
		} else {
			loggedIn = false;
		}
	}

	public static class BannerConfigInfo {
		public long firstCloseTime = 0;// 第一次关闭时间
		public long closeTime = 0; // 最近关闭时间
		public int closeCount = 0;// 关闭次数
	}
	
	/**
	 * Returns true when the banner was never closed. After one close it returns true once at least
	 * 3 whole days have passed since the last close, and after two closes once at least 7 have
	 * passed. Three or more closes always hide it. Days are truncated, so a close 71 hours ago
	 * gives day 2 and still hides the banner.
	 */
	public final boolean shouldShowBanner() {
		loadConfig();
		if (!loggedIn) {
			return false;
		}

		long currTime = System.currentTimeMillis();

		if (configInfo.closeCount == 0) { // 从未关闭过
			return true;
		} else if (configInfo.closeCount == 1) { // 关闭过一次, 3天后再显示
			long day = (currTime - configInfo.closeTime) / 1000 / 86400;
			new StringBuilder("2 currTime = ").append(currTime)
					.append(" bannerConfigInfo.bannercloseTime = ").append(configInfo.closeTime).append(" day = ").append(day);
			if (day >= 3) {
				return true;
			}
		} else if (configInfo.closeCount == 2) { // 关闭过两次, 7天后再显示
			long day = (currTime - configInfo.closeTime) / 1000 / 86400;
			if (day >= 7) {
				return true;
			}
		}

		return false;
	}
}
