/*
 * Sets up the push service on a background thread. It fills a config with the sender id, app name
 * and server endpoints, initialises the service from the push utility and hands it the config.
 * Then it registers the handler that turns incoming messages into notifications.
 */
package com.torrovex.push;

import android.content.Context;

import com.cm.common.run.BackgroundThreadPool;
import com.torrovex.push.handler.PushNotificationHandler;
import com.torrovex.push.push.PushUtil;
import com.torrovex.push.push.pushapi.IPushService;
import com.torrovex.push.push.pushapi.PushConfigData;

public class PushHelper {

    /**
     * 初始化推送服务
     */
    public static void init(final Context context) {
        // A null context returns before anything is queued, so nothing is initialised.
        if (context == null) {
            return;
        }

        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // 初始化推送配置
                PushConfigData data = new PushConfigData();
                String appId = PushDefine.appId;
                data.senderId = "YOUR_GCM_SENDER_ID";
                data.apiKey = "";
                data.appName = appId;
                data.taskBackUrl = "https://push.example/rpc/taskback/gcm";
                data.reportUrl = "https://push.example/rpc/gcm/report";
                data.deviceUrl = "https://push.example/rpc/user/device";

                // 实例化推送服务
                PushUtil.getInstance();
                IPushService pushService = PushUtil.getInstance().getPushService();

                // The service is initialised before it receives the config, and the message
                // handler is attached only after both steps.
                pushService.initialize();

                pushService.initPush(context, data);

                // 注册接收消息处理类
                PushUtil.getInstance().getPushService().setPushHandle(context, new PushNotificationHandler());
            }
        });
    }
}
