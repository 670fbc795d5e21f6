/*
 * Shows one picture notification to users who have never logged in, and only when started with its
 * own action. onHandleIntent runs on the IntentService worker thread and checks the action and the
 * login flag. It then fills a NotifyCommonParam with country-specific small and big image
 * addresses on the server, title and content strings, id 11 and a 7-second auto-dismiss. Finally
 * it picks one of two NotificationCommon layouts from the device's Android id hash.
 */
package com.cmcm.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;

/**
 * 服务：用于发送带图片的push
 *
 */
public class LocalPicPushService extends IntentService {

    public LocalPicPushService() {
        super("LocalPicPushService");
    }

    /** Starts the service with the action it handles. */
    public static void start() {
        Context context = BloodEyeApplication.getInstance();
        Intent intent = new Intent(context, LocalPicPushService.class);
        intent.setAction("com.cmcm.shorts.local_pic_push_service");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new StringBuilder("LocalPicPushService :: onHandleIntent() params: intent = [").append(intent).append("]");
        // start sets exactly this action; a null intent or any other action is ignored.
        if (intent == null || !TextUtils.equals("com.cmcm.shorts.local_pic_push_service", intent.getAction())) {
            return; // 参数不符合规范
        }
        // 显示推送
        LocalPicPushMgr.getInstance();
        new StringBuilder("LocalPicPushMgr :: showNotification() hasLogin = ").append(LocalPicPushMgr.hasLoggedInOnce());
        if (LocalPicPushMgr.hasLoggedInOnce()) {
            return; // 登录过的用户
        }
        // 账户没有登录过，没登陆过的用户才发送推送
        NotificationCommon.NotifyCommonParam param = new NotificationCommon.NotifyCommonParam();
        // 填充参数：
        // 小图资源
        String countryCode = GlobalEnv.getCountryCode();
        if (GlobalEnv.isIndonesia(countryCode)) {
            param.collapseImageUrl = ServerAddressUtils.SERVER + "/push/idsmall.jpg";
        } else if (GlobalEnv.isTaiwan(countryCode)) {
            param.collapseImageUrl = ServerAddressUtils.SERVER + "/push/twsmall.jpg";
        } else if (GlobalEnv.isVietnam(countryCode)) {
            param.collapseImageUrl = ServerAddressUtils.SERVER + "/push/vnsmall.jpg";
        } else {
            param.collapseImageUrl = ServerAddressUtils.SERVER + "/push/ussmall.jpg";
        }
        // 大图资源
        String bigCountryCode = GlobalEnv.getCountryCode();
        if (GlobalEnv.isIndonesia(bigCountryCode)) {
            param.expandImageUrl = ServerAddressUtils.SERVER + "/push/idbig.jpg";
        } else if (GlobalEnv.isTaiwan(bigCountryCode)) {
            param.expandImageUrl = ServerAddressUtils.SERVER + "/push/twbig.jpg";
        } else if (GlobalEnv.isVietnam(bigCountryCode)) {
            param.expandImageUrl = ServerAddressUtils.SERVER + "/push/vnbig.jpg";
        } else {
            param.expandImageUrl = ServerAddressUtils.SERVER + "/push/usbig.jpg";
        }
        // title
        param.title = BloodEyeApplication.getInstance().getString(R.string.local_pic_push_title);
        // 内容
        param.content = BloodEyeApplication.getInstance().getString(R.string.local_pic_push_content);
        // notificationId
        param.notifyId = 11;
        // 自动关闭时间
        param.autoDismissMillis = 7_000; // 7秒

        // Example: a hash ending in '3' gives type 1 and the big-picture layout. A hash ending in
        // '8', '9' or a letter, or an empty hash, keeps type 2 and the big-picture-with-text
        // layout.
        int type = 2;// 默认是大图小字
        String androidIdMD5 = Commons.getAndroidIdMd5(BloodEyeApplication.getInstance());
        if (!TextUtils.isEmpty(androidIdMD5)) {
            // 获取最后一个字符
            char lastChar = androidIdMD5.charAt(androidIdMD5.length() - 1);
            if (lastChar >= '0' && lastChar <= '7') {
                type = 1;
            }
        }

        if (type == 1) {
            NotificationCommon.showBigPicNotify(param);
        } else if (type == 2) {
            NotificationCommon.showBigPicTextNotify(param);
        }
    }
}
