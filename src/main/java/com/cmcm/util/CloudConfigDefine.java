/*
 * Gathers server-delivered switches and values. Each getter reads one section and key through
 * CloudConfigExtra, with a default as the last argument; getLiveRechargePage's javadoc names its
 * default of 1 this way. Nothing is cached here, so every call reads the configuration again. The
 * boolean getters compare the int value with exactly 1, so any other value, including a default of
 * 0, means off.
 */
package com.cmcm.util;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.letter.util.NotifiSettingManager;
import com.cmcm.shorts.utils.Commons;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

/**
 * 所有从服务器下发的开关统一在这里管理并提供其使用的统一接口
 * 
 */
public class CloudConfigDefine {

	
    /**
     * Always returns false without reading any configuration.
     */
    public static boolean isDisabled() {
        return false;
    }

	/**
	 * A non-empty link loses one trailing slash and gets "?" plus the area and language
	 * parameters; for example, "a/b/" becomes "a/b?" followed by those parameters. An empty link
	 * is returned as it is.
	 */
	public static String getInviteLink() {
		String link = CloudConfigExtra.getStringValue(2,
				"invite", "invite_link", "");
		if (!TextUtils.isEmpty(link)) {
			if (link.endsWith("/")) {
				link = link.substring(0, link.length() - 1);
			}
			link = link.concat("?").concat(Commons.getAreaLanguageParams());
		}
		return link;
	}

	/**
	 * Returns the configured inbox level, or 3 when none is delivered.
	 */
	public static int getInboxLevel() {
		int type = CloudConfigExtra.getIntValue(2,
				"inbox", "level", 3);
		return type;
	}

	public static boolean isCloseSwipe() {
		boolean closeSwipe = CloudConfigExtra.getBooleanValue(2,
				"livepage", "closeswipe", false);
		return closeSwipe;
	}

	/**
	 * type must not be null, since equals is called on it. For "1" and the three fixed ids, the
	 * result is the negation of the type-enabled setting. Every other type is shown unless it is
	 * in the no-disturb list.
	 */
	public static boolean shouldShowNotification(Context context,
			final String type) {
		if (!type.equals("1")
				&& !type.equals("790643910363185152")
				&& !type.equals("790647015033274368")
				&& !type.equals("790648249609879552")) {
			return !NotifiSettingManager.getInstance(context).isInNoDisturbList(
					type);
		} else {
			return !NotifiSettingManager.getInstance(context).isTypeEnabled(
					type);
		}
	}
	/**
	 * 调用推荐充值页面模式
	 * 
	 * @return 页面模式，默认为1
	 */
	public static int getLiveRechargePage() {
		int page = CloudConfigExtra.getIntValue(2,
				"live_recharge", "live_recharge_page", 1);
		return page;
	}

	/**
	 * PayPal counts as enabled only for the value 1; the default 0 disables it.
	 */
	public static boolean isPaypalEnabled() {
		return CloudConfigExtra.getIntValue(2,
				"paypal", "paypal_status", 0) == 1;
	}

	/**
	 * The defaults 1, 2 and 3 for diamonds, coins and fans give that order when nothing is
	 * delivered.
	 */
	public static int getLeaderboardOrderDiamonds() {
		int order = CloudConfigExtra.getIntValue(2,
				"leaderboard_order", "leaderboard_order_diamonds", 1);
		return order;
	}

	public static int getLeaderboardOrderCoins() {
		int order = CloudConfigExtra.getIntValue(2,
				"leaderboard_order", "leaderboard_order_coins", 2);
		return order;
	}

	public static int getLeaderboardOrderFans() {
		int order = CloudConfigExtra.getIntValue(2,
				"leaderboard_order", "leaderboard_order_fans", 3);
		return order;
	}

	/**
	 * The leaderboard switches default to 1, so each is on unless the server sends another value.
	 */
	public static boolean isLeaderboardTotalEnabled() {
		int leaderboardTotal = CloudConfigExtra.getIntValue(2,
				"leaderboard", "leaderboard_total", 1);
        return leaderboardTotal == 1;
	}

	public static boolean isLeaderboardWeekEnabled() {
		int leaderboardWeek = CloudConfigExtra.getIntValue(2,
				"leaderboard", "leaderboard_week", 1);
        return leaderboardWeek == 1;
	}

	public static boolean isLeaderboardDayEnabled() {
		int leaderboardDay = CloudConfigExtra.getIntValue(2,
				"leaderboard", "leaderboard_day", 1);
        return leaderboardDay == 1;
	}

	public static boolean isLeaderboardDiamondsEnabled() {
		int diamonds = CloudConfigExtra.getIntValue(2,
				"leaderboard", "leaderboard_diamonds", 1);
        return diamonds == 1;
	}

	public static boolean isLeaderboardCoinsEnabled() {
		int coins = CloudConfigExtra.getIntValue(2,
				"leaderboard", "leaderboard_coins", 1);
        return coins == 1;
	}

	public static boolean isLeaderboardFansEnabled() {
		int fans = CloudConfigExtra.getIntValue(2,
				"leaderboard", "leaderboard_fans", 1);
        return fans == 1;
	}

	/**
	 * The expression false ? 1 : 0 evaluates to 0, so this switch and the Payment_TW show switches
	 * below default to off.
	 */
	public static boolean isNewUserEnterRoom() {
		return CloudConfigExtra.getIntValue(2,
				"new_user", "new_user_enterroom",
				false ? 1 : 0) == 1;
	}

	public static boolean isLowUserShow1() {
		return CloudConfigExtra.getIntValue(2,
				"Payment_TW", "lowuser_show1",
				false ? 1 : 0) == 1;
	}

	public static boolean isHighUserShow1() {
		return CloudConfigExtra.getIntValue(2,
				"Payment_TW", "highuser_show1",
				false ? 1 : 0) == 1;
	}

	public static boolean isHighUserShow2() {
		return CloudConfigExtra.getIntValue(2,
				"Payment_TW", "highuser_show2",
				false ? 1 : 0) == 1;
	}

	public static boolean isPaymentMsgShown() {
		return CloudConfigExtra.getIntValue(2,
				"Payment_TW", "msg_show",
				false ? 1 : 0) == 1;
	}

	/**
	 * The Payment_TW texts and URL default to the empty string.
	 */
	public static String getLowUserChargeText() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "lowuser_charge_text",
				"");
	}

	public static String getHighUserChargeTitle() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "highuser_charge_title",
				"");
	}

	public static String getHighUserChargeDes() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "highuser_charge_des",
				"");
	}

	public static String getHighUserRoomText() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "highuser_room_text",
				"");
	}

	public static String getPaymentMsgText() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "msg_text", "");
	}

	public static String getPaymentMsgLinkText() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "msglink_text", "");
	}

	public static String getPaymentUrl() {
		return CloudConfigExtra.getStringValue(2,
				"Payment_TW", "url", "");
	}

	/**
	 * Defaults to 25; the charge and window values below default to 0.
	 */
	public static int getInvitationGiftCard() {
		int giftCard = CloudConfigExtra.getIntValue(2,
				"invitation", "giftcard",
				25);
		return giftCard;
	}

	public static int getInvitationCharge() {
		int charge = CloudConfigExtra.getIntValue(2,
				"invitation", "charge", 0);
		return charge;
	}

	public static int getInvitationWindow() {
		int window = CloudConfigExtra.getIntValue(2,
				"invitation", "window", 0);
		return window;
	}


	public static String getRechargeLink() {
		return CloudConfigExtra.getStringValue(2,
				"recharge", "recharge_link", "");
	}

	/**
	 * VIP counts as enabled only when vip_type is exactly 1.
	 */
	public static boolean isVipEnabled() {
		int link = CloudConfigExtra.getIntValue(2,
				"vip", "vip_type", 0);
		return link == 1;
	}

	/**
	 * The two ad values are returned as raw ints for callers to interpret.
	 */
	public static int getAdUnity() {
		return CloudConfigExtra.getIntValue(2,
				"star_ad", "ad_unity", 0);
	}

	public static int getAdVungle() {
		return CloudConfigExtra.getIntValue(2,
				"star_ad", "ad_vungle", 0);
	}

	public static boolean isTaskAdShow() {
		return CloudConfigExtra.getIntValue(2,
				"star_ad", "task_ad_show", 0) == 1;
	}

	/**
	 * Defaults to 30; the unit is left to the caller.
	 */
	public static int getGroupShareInterval() {
		return CloudConfigExtra.getIntValue(2,
				"group_share", "group_share_interval",
				30);
	}

	/**
	 * The matchme live pop defaults to off, and the video URL below defaults to empty.
	 */
	public static boolean isMatchmeLivePop() {
		return CloudConfigExtra.getIntValue(2,
				"matchme", "live_pop", 0) == 1;
	}

	public static String getMatchmeVideoUrl() {
		return CloudConfigExtra.getStringValue(2,
				"matchme", "video_url", "");
	}

	public static boolean isCountry1ButtonShow() {
		return CloudConfigExtra.getIntValue(2,
				"country1_button", "button_show", 0) == 1;
	}

	public static boolean isNew1ButtonShow() {
		return CloudConfigExtra.getIntValue(2,
				"new1_button", "button_show", 0) == 1;
	}

	/**
	 * These getters pass 3 rather than 2 as the first argument; the value is forwarded unchanged.
	 */
	public static boolean isMoneyShow() {
		return CloudConfigExtra.getIntValue(3,
				"money", "show", 0) == 1;
	}

	public static boolean isSpendingTabShow() {
		return CloudConfigExtra.getIntValue(3,
				"spendingtab", "show", 0) == 1;
	}

	public static boolean isDanceQipao() {
		return CloudConfigExtra.getIntValue(3,
				"dance", "qipao", 0) == 1;
	}

	public static boolean isDanceSkip() {
		return CloudConfigExtra.getIntValue(3,
				"danceskip", "skip", 0) == 1;
	}

	/**
	 * Returns the int boxed as an Integer, so the result is never null. Buffer show defaults to
	 * 500 and buffer force to 0.
	 */
	public static Integer getBufferShow() {
		return CloudConfigExtra.getIntValue(3,
				"buffer", "show", 500);
	}

	public static Integer getBufferForce() {
		return CloudConfigExtra.getIntValue(3,
				"buffer", "force", 0);
	}

	public static boolean isQuizBizShow() {
		return CloudConfigExtra.getIntValue(3,
				"quizbiz", "show", 0) == 1;
	}

	/**
	 * Unlike most switches here, balance defaults to 1, so it is shown unless the server says
	 * otherwise.
	 */
	public static boolean isBalanceShow() {
		return CloudConfigExtra.getIntValue(3,
				"balance", "show", 1) == 1;
	}

	public static boolean isMusicLocal() {
		return CloudConfigExtra.getIntValue(3,
				"music", "local", 0) == 1;
	}

	public static boolean isDailyTaskShow() {
		return CloudConfigExtra.getIntValue(3,
				"dailytask", "show", 0) == 1;
	}

	public static boolean isIncome1Show() {
		return CloudConfigExtra.getIntValue(3,
				"income1", "show", 0) == 1;
	}

	public static boolean isTequanShow() {
		return CloudConfigExtra.getIntValue(3,
				"tequan", "show", 0) == 1;
	}

	public static boolean isDailyTask1Show() {
		return CloudConfigExtra.getIntValue(3,
				"dailytask1", "show", 0) == 1;
	}

	public static boolean isDiskShow() {
		return CloudConfigExtra.getIntValue(3,
				"disk", "show", 0) == 1;
	}

	public static boolean isRecheezShow() {
		return CloudConfigExtra.getIntValue(3,
				"recheez", "show", 0) == 1;
	}

	public static boolean isBallShow() {
		return CloudConfigExtra.getIntValue(3,
				"ball", "show", 0) == 1;
	}

	/**
	 * Defaults to 1, so it is on unless another value is delivered.
	 */
	public static boolean isCoscodeShow() {
		return CloudConfigExtra.getIntValue(3,
				"coscode", "show", 1) == 1;
	}

	/**
	 * The gp_failed_msg texts and URL default to the empty string.
	 */
	public static String getGpFailedMsgContent() {
		return CloudConfigExtra.getStringValue(2,
				"gp_failed_msg", "content", "");
	}

	public static String getGpFailedMsgLinkText() {
		return CloudConfigExtra.getStringValue(2,
				"gp_failed_msg", "link_text", "");
	}

	public static String getGpFailedMsgUrl() {
		return CloudConfigExtra.getStringValue(2,
				"gp_failed_msg", "url", "");
	}

	/**
	 * Both cmim switches default to 0, which means off.
	 */
	public static boolean getCMIMSwitch() {
		return CloudConfigExtra.getIntValue(2,
				"cmim", "switch", 0) == 1;
	}

	public static boolean getPrivateChatSwitch() {
		return CloudConfigExtra.getIntValue(2,
				"cmim", "private_chat", 0) == 1;
	}

	/**
	 * Returned as one raw string; any splitting into uids is left to callers.
	 */
	public static String getCMIMLogUids() {
		return CloudConfigExtra.getStringValue(2,
				"cmim", "log_uids", "");
	}

	/**
	 * Returns the raw int; the invitation dialog and recharge mode both default to 0.
	 */
	public static int getInviteDialogSwitch() {
		return CloudConfigExtra.getIntValue(2,
				"invitation", "dialog", 0);
	}

	public static int getRechargeMode() {
		return CloudConfigExtra.getIntValue(2,
				"recharge", "recharge_mode", 0);
	}

	/**
	 * Match entrance is on only for the value 1.
	 */
	public static boolean isMatchEntranceEnabled() {
		return CloudConfigExtra.getIntValue(2,
				"match", "entrance", 0) == 1;
	}

	/**
	 * Player option and level are returned as raw ints, both defaulting to 0.
	 */
	public static int getPlayerCloudOption() {
		return CloudConfigExtra.getIntValue(2,
				"player", "option", 0);
	}

	public static int getPlayerCloudLevel() {
		return CloudConfigExtra.getIntValue(2,
				"player", "level", 0);
	}
}
