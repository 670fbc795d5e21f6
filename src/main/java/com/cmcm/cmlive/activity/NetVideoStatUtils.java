/*
 * Static helpers that send POST requests to the app's API through HttpManager. They report that a
 * user left a video, post a video comment or message, and report that a share finished. Each one
 * builds a BasePostRequest, adds its parameters, calls send() and then queues the request with
 * HttpManager. Only reportLeaveVideoWatch moves work to a background thread, and only the comment
 * and message helpers pass a caller's callback on.
 */
package com.cmcm.cmlive.activity;

import android.text.TextUtils;

import com.app.infoc.InfoCommonImpl;
import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.BackgroundThread;
import com.ralviria.recordlib.service.util.NetworkMonitor;
import com.torrovex.cmvideo.chat.request.param.BasePostRequest;
import com.torrovex.cmvideo.chat.util.WatchSource;

public class NetVideoStatUtils {
    /**
     * The endpoint URLs are built once, when the class is first loaded, from
     * ServerAddressUtils.apiHost.
     */
    public static String messageVideoCountUrl = ServerAddressUtils.apiHost + "/message/videocount";
    public static String videoLeaveCountUrl = ServerAddressUtils.apiHost + "/message/videoleavecount";
    public static String contributionInfoUrl = ServerAddressUtils.apiHost + "/contribution/getContributionInfo";

    public static class WatchLiveInfo {
    }

    /**
     * Runs on BackgroundThread, so callers return at once and no result is reported back.
     */
    public static void reportLeaveVideoWatch(final String uid, final String videoId, final long watchTime, final boolean chatOk,
                                             final boolean playOk, final boolean isLive, final String serverIp) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // When chat failed, the network state is refreshed first, so the data parameter
                // sent below reflects the current network type.
                if (!chatOk) {
                    NetworkMonitor.updateNetwork();
                }
                StringBuilder sb = new StringBuilder();
                sb.append("reportLeaveVideoWatch: watchtime=").append(watchTime)
                        .append(", chatok=").append(chatOk)
                        .append(", playok=").append(playOk);
                BasePostRequest req = new BasePostRequest(
                        videoLeaveCountUrl, new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object data) {

                    }
                });

                // idscore is only sent when WatchSource holds a non-empty value.
                String idScore = WatchSource.getInstance().idScore;
                if (!TextUtils.isEmpty(idScore)) {
                    req.addParam("idscore", idScore);
                }

                // The flags are sent as "2" for true and "1" for false; serverIp is concatenated
                // with an empty string, so a null IP is sent as the text null.
                req.addParam("uid", uid)
                        .addParam("videoid", videoId)
                        .addParam("watchtime", "" + watchTime)
                        .addParam("chatok", chatOk ? "2" : "1")
                        .addParam("playok", playOk ? "2" : "1")
                        .addParam("live", isLive ? "2" : "1")
                        .addParam("watchsource", "" + WatchSource.getInstance().source)
                        .addParam("watchsource2", "" + WatchSource.getInstance().stemFrom)
                        .addParam("tqav", "1")
                        .addParam("prodid", "" + 0)
                        .addParam("serverip", "" + serverIp)
                        .addParam("data", "" + InfoCommonImpl.getNetworkType())
                        .send();
                HttpManager.getInstance().add(req);
            }
        });
    }

    public interface IQueryVideoCallback {
    }

    public interface IQueryVideoCallback2 {

    }


    /**
     * Sends a message of the given type with empty desctext and extend.
     */
    public static void postVideoComment(String vid, String fromUid, String uid, int type, String content, AsyncActionCallback callback) {
        postVideoMessage(vid, fromUid, uid, type, content, "", "", callback);
    }

    /**
     * Sends the content with type fixed at 4, empty desctext and the caller's extend value.
     */
    public static void postDefaultVideoComment(String vid, String fromUid, String uid, String content, String extend, AsyncActionCallback callback) {
        postVideoMessage(vid, fromUid, uid, 4, content, "", extend, callback);
    }

    public static void postVideoMessage(String vid, String fromUid, String uid, int type, String content, String desctext, String extend, AsyncActionCallback callback) {
        BasePostRequest request = new BasePostRequest(ServerAddressUtils.postVideoMessageUrl, callback);
        request.addParam("from_uid", fromUid)
                .addParam("uid", uid)
                .addParam("vid", vid)//视频id
                .addParam("type", String.valueOf(type))
                .addParam("content", content)
                .addParam("desctext", desctext)
                .addParam("extend", extend)//扩展字段
                .send();
        HttpManager.getInstance().add(request);
    }

    /**
     * Tags the share with the current account's uid; the callback ignores the result.
     */
    public static void sendShareDone(String vid) {
        ShareDoneMessage req = new ShareDoneMessage(AccountManager.getInstance().getUid(),
                vid, new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object data) {

            }
        });
        HttpManager.getInstance().add(req);
    }


}
