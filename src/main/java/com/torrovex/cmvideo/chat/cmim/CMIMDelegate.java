/*
 * Bridges the app's IM layer to the CMIM SDK. The singleton registers itself as the SDK's receive,
 * event and log-filter listener. It also keeps listener managers that pass connect, chat-room and
 * received-message events on to app code. sendMessage2 checks and uploads the local file for image
 * and voice content, then hands the returned download link to sendMessageDirect; other content
 * goes straight there. sendMessageDirect converts the message to a CMIMMsg, picks an ack level and
 * a CMIMLivemeClient send method by conversation type, and reports failures through
 * SendMessageCallback.notifyFailure. login and logout start and release the SDK session, and token
 * expiry or logout wipes the "cmim" shared preferences.
 */
package com.torrovex.cmvideo.chat.cmim;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cm.common.http.HttpManager;
import com.cm.common.http.KNetUtils;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmim.CMIMBridger;
import com.cmcm.cmim.CMIMMsg;
import com.cmcm.cmim.CMIMSDK;
import com.cmcm.cmim.uploader.CMIMUploadListener;
import com.cmcm.cmim.uploader.CMIMUploaderContext;
import com.cmcm.cmim.uploader.CMIMUploaderHelper;
import com.cmcm.letter.message.rong.GroupTxtMsgContent;
import com.cmcm.letter.message.rong.LetterTxtMsgContent;
import com.cmcm.privatemessage.bean.RequestMsgBean;
import com.cmcm.privatemessage.bean.ResponseMsgBean;
import com.cmcm.privatemessage.msg.SendMessageMsg;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.IMManager;
import com.torrovex.cmvideo.chat.RCMsgBridger;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CMIMDelegate implements CMIMBridger.CMIMModuleEventListener,
                                     CMIMBridger.CMIMReceiveMessageListener,
                                     CMIMBridger.CMIMUploadLogFilterListener,
                                     IMManager.IMDelegate,
                                     RongIMClient.OnReceiveMessageListener {

    /**
     * Adapts the SDK's send result to IMManager.ActionCallback. ret 0 becomes onSuccess and any
     * other value becomes RC_MSG_SEND_FAIL. sendType selects the flag handed to the chat-room
     * manager when one is set.
     */
    static final class SendMessageCallback implements CMIMBridger.CMIMSendMessageListener {
        public SendMessageCallback(IMManager.ActionCallback callback) {
            sendType = 0;
            chatRoomListenerManager = null;
            this.callback = callback;
        }

        /**
         * Shared failure path for the early exits in sending. It does nothing with a null callback
         * and otherwise reports ErrorCode.UNKNOWN with the locally built message.
         */
        public static void notifyFailure(IMManager.ActionCallback callback, Message message) {
            if (callback != null) {
                callback.onError(message, RongIMClient.ErrorCode.UNKNOWN);
            }
        }

        @Override
        public final void onCMIMSendMessageCallback(int ret, String texttalkId, CMIMMsg msg, Object param) {
            // With a null callback the result is dropped entirely, including any chat-room
            // dispatch.
            if (this.callback != null) {
                if (ret == 0) {
                    // sendType 1 and 2 dispatch with true, 3 with false, and 0 or other values
                    // dispatch nothing. With the constructor defaults (sendType 0, no manager)
                    // only the callback hears the result.
                    if (chatRoomListenerManager != null) {
                        switch (sendType) {
                        case 1:
                            chatRoomListenerManager.dispatch(texttalkId, true, null);
                            break;
                        case 2:
                            chatRoomListenerManager.dispatch(texttalkId, true, null);
                            break;
                        case 3:
                            chatRoomListenerManager.dispatch(texttalkId, false, null);
                            break;
                        case 0:
                            break;
                        default:
                            break;
                        }
                    }
                    this.callback.onSuccess(null);
                } else {
                    this.callback.onError(null, RongIMClient.ErrorCode.RC_MSG_SEND_FAIL);
                }
            }
        }

        private IMManager.ChatRoomActionListenerManager chatRoomListenerManager;
        private int sendType = 0;
        private IMManager.ActionCallback callback;
    }

    /**
     * Double-checked locking on the volatile instance creates one delegate. The three listener
     * registrations run only in the branch that creates it, so they happen once per process.
     */
    public static CMIMDelegate getInstance() {
        if (instance == null) {
            synchronized (CMIMDelegate.class) {
                if (instance == null) {
                    instance = new CMIMDelegate();
                    CMIMBridger.setReceiveMessageListener(instance);
                    CMIMBridger.setEventListener(instance);
                    CMIMBridger.setUploadLogFilterListener(instance);
                }
            }
        }
        return instance;
    }

    @Override
    public final void addChatRoomActionListener(IMManager.IChatRoomActionListener listener) {
        chatRoomActionListeners.addListener(listener);
    }

    @Override
    public final void removeChatRoomActionListener(IMManager.IChatRoomActionListener listener) {
        chatRoomActionListeners.removeListener(listener);
    }

    /**
     * Online state is read from CMIMLivemeClient.isReady; the delegate keeps no connection state
     * of its own.
     */
    public static boolean isLivemeOnline() {
        CMIMLivemeClient client = CMIMLivemeClient.getInstance();
        return client.isReady();
    }

    @Override
    public final boolean isConnected() {
        return isLivemeOnline();
    }

    @Override
    public final void addConnectListener(IMManager.ConnectListener listener) {
        connectListeners.addListener(listener);
    }

    @Override
    public final void removeConnectListener(IMManager.ConnectListener listener) {
        connectListeners.removeListener(listener);
    }

    @Override
    public final void disconnect() {
    }

    @Override
    public final void joinChatRoom2(String s, IMManager.ActionCallback callback) {
    }

    @Override
    public final void quitChatRoom2(String s, IMManager.ActionCallback callback) {
    }

    @Override
    public final void sendMessage2(Conversation.ConversationType conversationType, String targetId, MessageContent content,
            final String pushContent, final String pushData, IMManager.ActionCallback callback) {
        // Null content returns silently and no callback fires.
        if (content == null) { return; }

        // isAssignableFrom is called on the content's class, so this matches when that class is
        // ImageMessage or a supertype of it; subclasses of ImageMessage go to the last branch.
        if (content.getClass().isAssignableFrom(ImageMessage.class)) {
            final IMManager.ActionCallback cb = callback;
            final Conversation.ConversationType cvt = conversationType;
            final String tgtid = targetId;
            final MessageContent mc = content;
            // This message is built so failure callbacks have something to report; after a
            // successful upload, sendMessageDirect builds its own.
            final Message message = Message.obtain(targetId, conversationType, content);
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSenderUserId(CMIMSDK.getInstance().getAppKey());
            /*
             * 私聊，上传图片文件 -> CMIM私聊通道
             * 群聊，上传图片文件 -> CMIM群聊通道
             */
            String image = RCMsgBridger.getImagePath(mc);
            // Three guards run before uploading: the path must be present, must name an existing
            // regular file, and the file must be non-empty. Each failure reports through
            // notifyFailure and stops.
            if (image == null || image.isEmpty()) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            File cmim_file = new File(image);
            if (!cmim_file.exists() || !cmim_file.isFile()) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            if (cmim_file.length() <= 0) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            int picType;
            // Upload channel by conversation type: chat room 1, private 2, group 3. Any other
            // conversation type fails at once without uploading.
            switch (cvt) {
            case PRIVATE:
                picType = 2;
                break;

            case GROUP:
                picType = 3;
                break;

            case CHATROOM:
                picType = 1;
                break;

            default:
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            // The listener completes the send later: onSuccess forwards the download link into
            // sendMessageDirect and onFailure reports failure. The returned ret is checked
            // separately below.
            int ret = CMIMUploaderHelper.uploadPicture(picType, image, new CMIMUploadListener() {
                @Override
                public final void onProgress(CMIMUploaderContext context) {
                    long progress = 0;
                    if (context.fileSize > 0) {
                        // Progress is a float percentage truncated to a whole number, e.g. 512 of
                        // 2048 bytes gives 25. A file size of 0 reports 0 instead of dividing by
                        // zero.
                        double percent = (float)context.uploadedSize / (float)context.fileSize * 100.0;
                        progress = (long) percent;
                    }
                    if (cb != null) {
                        cb.onProgress((int) progress);
                    }
                }
    
                @Override
                public final void onSuccess(CMIMUploaderContext context) {
                    // fdl and fdl_expire from the upload token become the fileDownloadLink and
                    // fileDownloadLinkExpire that sendMessageDirect passes to
                    // RCMsgBridger.toCMIMMsg.
                    String fdl = context.tokenModel.data.fdl;
                    String fdl_expire = context.tokenModel.data.fdl_expire;
                    sendMessageDirect(cvt, tgtid, mc, pushContent, pushData, fdl, fdl_expire, cb);
                }
    
                @Override
                public final void onFailure() {
                    SendMessageCallback.notifyFailure(cb, message);
                }
            });
            // A non-zero code from uploadPicture is reported as a failure.
            if (ret != 0) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
        } else if (content.getClass().isAssignableFrom(VoiceMessage.class)) {
            final IMManager.ActionCallback cb = callback;
            final Conversation.ConversationType cvt = conversationType;
            final String tgtid = targetId;
            final MessageContent mc = content;
            final Message message = Message.obtain(targetId, conversationType, content);
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSenderUserId(CMIMSDK.getInstance().getAppKey());
            String audio = RCMsgBridger.getVoicePath(mc);
            if (audio == null || audio.isEmpty()) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            File cmim_file = new File(audio);
            if (!cmim_file.exists() || !cmim_file.isFile()) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            if (cmim_file.length() <= 0) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            int audType;
            switch (cvt) {
            case PRIVATE:
                audType = 2;
                break;

            case GROUP:
                audType = 3;
                break;

            case CHATROOM:
                audType = 1;
                break;

            default:
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
            int ret = CMIMUploaderHelper.uploadAudio(audType, audio, new CMIMUploadListener() {
                @Override
                public final void onProgress(CMIMUploaderContext context) {
                    long progress = 0;
                    if (context.fileSize > 0) {
                        double percent = (float)context.uploadedSize / (float)context.fileSize * 100.0;
                        progress = (long) percent;
                    }
                    if (cb != null) {
                        cb.onProgress((int) progress);
                    }
                }
    
                @Override
                public final void onSuccess(CMIMUploaderContext context) {
                    String fdl = context.tokenModel.data.fdl;
                    String fdl_expire = context.tokenModel.data.fdl_expire;
                    sendMessageDirect(cvt, tgtid, mc, pushContent, pushData, fdl, fdl_expire, cb);
                }
    
                @Override
                public final void onFailure() {
                    SendMessageCallback.notifyFailure(cb, message);
                }
            });
            if (ret != 0) {
                SendMessageCallback.notifyFailure(cb, message);
                return;
            }
        } else {
            if (content.getClass().isAssignableFrom(LetterTxtMsgContent.class)) {
                // 一对一信件
            }
            if (content.getClass().isAssignableFrom(GroupTxtMsgContent.class)) {
                // 群组信件
            }
            // Content without a file needs no upload, so null download link and expiry are passed.
            sendMessageDirect(conversationType, targetId, content, pushContent, pushData, null, null, callback);
        }
    }
    
    /**
     * Wraps the request in SendMessageMsg and queues it on HttpManager while filling a send report
     * event. The request and network counters are bumped up front, and the success or failure
     * counter when the result arrives.
     */
    public final void sendRequestWithReport(RequestMsgBean requestMsgBean, AsyncActionCallback callback) {
        IMSendReportEvent report = IMSendReporter.INSTANCE.createEvent();
        report.totalRequest += 1;
        
        // 网络类型
        int type = KNetUtils.getNetworkType();
        // Network type 0 counts as mobile and 1 as wifi; any other value is counted in neither.
        if (type == 0) {
            report.totalMobile += 1;
        } else if (type == 1) {
            report.totalWifi += 1;
        }
        
        // liveme状态
        CMIMLivemeClient.getInstance();
        CMIMLivemeClient.isReady();
        CMIMLivemeClient.getInstance();
        CMIMLivemeClient.isReady();
        
        // firstBeginTime is written only while it is still 0, so an existing start time is never
        // overwritten.
        if (report.firstBeginTime == 0) {
            report.firstBeginTime = System.currentTimeMillis();
        }
        
        SendMessageMsg msg = new SendMessageMsg(requestMsgBean, new AsyncActionCallback() {
            @Override
            public final void onResult(final int code, final Object obj) {
                // Report updates are posted to the main thread. The caller's callback below runs
                // directly on the thread that delivered the result, so it can run before the event
                // is added.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Success needs code 1 and a ResponseMsgBean with status 200 or 3009. For
                        // example, code 1 with status 500 counts as failed, and so does any other
                        // code or a null result.
                        if (code == 1 && obj != null && (obj instanceof ResponseMsgBean)) {
                            ResponseMsgBean msgBean = (ResponseMsgBean) obj;
                            switch (msgBean.getStatus_code()) {
                            case 200:
                            case 3009:
                                report.successfulRequest += 1;
                                break;
                            default:
                                report.failedRequest += 1;
                                break;
                            }
                        } else {
                            report.failedRequest += 1;
                        }
                        
                        if (report.firstEndTime == 0) {
                            report.firstEndTime = System.currentTimeMillis();
                        }
                        IMSendReporter.INSTANCE.addEvent(report);
                    }
                });
                if (callback != null) {
                    callback.onResult(code, obj);
                }
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Starts the SDK session with the current account. Users who are not logged in count as
     * guests, and a missing or empty country code is sent as "__".
     */
    public static void login() {
        String uid = AccountManager.getInstance().getUid();
        String token = SessionManager.getInstance().getToken();
        boolean guest = !AccountManager.getInstance().isLoggedIn();
        String countryCode = AccountManager.getInstance().getCurrentAccount().countryCode;
        if (countryCode == null || countryCode.isEmpty()) { countryCode = "__"; }
        CMIMLivemeClient.getInstance();
        CMIMSDK.getInstance().init(uid, token, guest, countryCode);
    }

    /**
     * Clears the cached client token and the "cmim" preferences before releasing the SDK.
     * getInstance makes sure the delegate exists and is registered as a listener.
     */
    public static void logout() {
        CMIMLivemeClient.getInstance().token = null;
        getInstance();
        clearCmimPreferences();
        CMIMSDK.getInstance().release();
    }

    /**
     * Serves both plain content and the second step after an upload. Only failures reach callback
     * here: a conversion that returns null, or a non-zero code from CMIMLivemeClient.
     */
    public static void sendMessageDirect(
            final Conversation.ConversationType conversationType, final String targetId, final MessageContent content,
            final String pushContent, final String pushData, String fileDownloadLink, String fileDownloadLinkExpire,
            IMManager.ActionCallback callback) {
        final Conversation.ConversationType cvt = conversationType;
        final MessageContent mc = content;
        final String pushText = pushContent;
        final String pushJson = pushData;

        final Message message = Message.obtain(targetId, conversationType, content);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSenderUserId(CMIMSDK.getInstance().getAppKey());
        // The object name comes from the content type. It is set on the message and also passed to
        // the client, which rejects an empty one.
        String objectName = RCMsgBridger.getContentTypeName(message.getContent());
        message.setObjectName(objectName);
        CMIMMsg msg = RCMsgBridger.toCMIMMsg(message, fileDownloadLink, fileDownloadLinkExpire);

        // Null means RCMsgBridger could not convert the message.
        if (msg == null) {
            SendMessageCallback.notifyFailure(callback, message);
            return;
        }

        // 如果需要提前拼装的数据，提前转换

        byte[] param = null;
        // msg.extra is forwarded as the media payload only when the converted message is in the
        // failed state; otherwise param stays null.
        if (msg.isFailed()) {
            param = msg.extra;
        }

        String address = null;
        // Header bytes are decoded as UTF-8 into the address, which is passed as the media name or
        // chat-room content. A null or empty header leaves address null, and all three client send
        // methods reject a null address.
        if (msg.header != null && msg.header.length > 0) {
            try {
                address = new String(msg.header, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        message.getSenderUserId();
        // The target id is used as the recipient for every conversation type.
        String handover = message.getTargetId();
        if (pushText != null && pushText.length() > 0) {
            try {
                pushText.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // 组装callback
        new SendMessageCallback(callback);

        // 根据类型发送消息
        int ret = 0;
        // Private conversations use sendMediaMessage, groups use sendFileMessage and chat rooms
        // use sendTextMessage. Other types leave ret at 0, so no failure is reported.
        switch (cvt) {
        case PRIVATE:
            int ack = 1;

            // The ack level comes from the message state: success 0, pending 1, failed 2,
            // cancelled 3, anything else 0. All of these stay within the 0..3 range the client
            // accepts.
            if (!msg.isSuccess()) {
                if (msg.isPending()) {
                    ack = 1;
                } else if (msg.isFailed()) {
                    ack = 2;
                } else if (msg.isCancelled()) {
                    ack = 3;
                } else {
                    ack = 0;
                }
            } else {
                ack = 0;
            }
            CMIMLivemeClient client = CMIMLivemeClient.getInstance();
            ret = client.sendMediaMessage(ack, handover, objectName, address, pushText, pushJson, param);
            break;

        case GROUP:
            // Same ack mapping as the private case.
            int iack = 1;

            if (!msg.isSuccess()) {
                if (msg.isPending()) {
                    iack = 1;
                } else if (msg.isFailed()) {
                    iack = 2;
                } else if (msg.isCancelled()) {
                    iack = 3;
                } else {
                    iack = 0;
                }
            } else {
                iack = 0;
            }

            mc.getMentionedInfo();

            CMIMLivemeClient iclient = CMIMLivemeClient.getInstance();
            ret = iclient.sendFileMessage(iack, handover, objectName, address, pushText, pushJson, param);
            break;

        case CHATROOM:
            CMIMLivemeClient chaClient = CMIMLivemeClient.getInstance();
            ret = chaClient.sendTextMessage(handover, objectName, address);
            break;

        default:
            break;
        }

        if (ret != 0) {
            SendMessageCallback.notifyFailure(callback, message);
        }
    }

    @Override
    public final void addMessageReceiveListener(IMManager.MessageReceiveListener listener) {
        messageReceiveListeners.addListener(listener);
    }

    /**
     * The managers are created in the instance initializer below, so they exist before getInstance
     * registers the delegate with CMIMBridger.
     */
    private IMManager.MessageReceiveListenerManager messageReceiveListeners;
    private IMManager.ConnectListenerManager connectListeners;
    private IMManager.ChatRoomActionListenerManager chatRoomActionListeners;

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * delegate.
     */
    private static volatile CMIMDelegate instance = null;

    private static long lastSyncTimeA = 0;
    private static long lastSyncTimeB = 0;
    private static long lastSyncTimeC = 0;

    {
        messageReceiveListeners = new IMManager.MessageReceiveListenerManager();
        connectListeners = new IMManager.ConnectListenerManager();
        chatRoomActionListeners = new IMManager.ChatRoomActionListenerManager();
    }

    @Override
    public void onQueryCMIMToken() {
    }

    /** 认证成功 */
    @Override
    public void onCMIMAuthSuccessed(String token, String path, long time) {
        // Successful authentication is announced to each connect listener with all-null arguments.
        connectListeners.dispatch(null, null, null);
    }

    /** 认证失败 */
    @Override
    public void onCMIMAuthFailed(int error_code, int native_code, String error_message, boolean need_catch) {
        // Only failures flagged need_catch are handled. They go into the token-expired path with
        // the error message in the token slot and "AUTH" as start, which wipes the cached
        // preferences.
        if (need_catch) {
            onCMIMTokenExpired(error_message, null, "AUTH");
        }
    }

    /** token过期 */
    @Override
    public void onCMIMTokenExpired(String token, String path, String start) {
        // Clears the whole "cmim" preferences file; none of the arguments are read.
        clearCmimPreferences();
    }

    /** 过滤目录 */
    @Override
    public Map<String, String> onCMIMUploadLogFilterDirectory(String partition) {
        // Maps a local directory (key) to its upload destination (value); the partition argument
        // does not change the result.
        Map<String, String> dirs = new HashMap<String, String>();
        /* LivemeLog上传文件、CMIMLog上传目录链 */
        String livemeLogDirectory = LogHelper.getLogFileTempPath() + "/logs";
        String cmimLogDirectory = "/app_log/";
        dirs.put(livemeLogDirectory, cmimLogDirectory);
        return dirs;
    }

    /** 过滤文件 */
    @Override
    public Map<String, String> onCMIMUploadLogFilterFile(String path) {
        // The single-file mapping sends the local Rong SDK log to /rong_log/rong_sdk.log, whatever
        // path is given.
        Map<String, String> files = new HashMap<String, String>();
        /* RongLog上传文件、CMIMLog上传目录链 */
        String rongLogFile = LogHelper.getLogFileTempPath() + "/rong_log/rong_sdk.log";
        String cmimLogDirectory = "/rong_log/rong_sdk.log";
        files.put(rongLogFile, cmimLogDirectory);
        return files;
    }

    @Override
    public boolean onCMIMReceiveMessageFilter(int key, int subkey, int msgtype, int group, String texttalkId,
            String string_1, String string_2, byte[] array_1, int int_1, int int_2, int int_3, int int_4) {
        // 不过滤任何消息
        return false;
    }

    @Override
    public int onCMIMReceiveMessageHandler(CMIMMsg msg, int key, int subkey, int msgtype, int group) {
        // Returns 0 for every message without reading it.
        return 0;
    }

    /**
     * Each null lookup ends the method quietly. apply clears the in-memory values at once but
     * writes the file asynchronously.
     */
    private static void clearCmimPreferences() {
        CMIMSDK.getInstance();
        Application application = CMIMSDK.getApplication();
        if(application == null)
            return;
        SharedPreferences mSpCache = application.getSharedPreferences("cmim", Context.MODE_PRIVATE);
        if(mSpCache == null)
            return;
        SharedPreferences.Editor editor = mSpCache.edit();
        if(editor == null)
            return;
        editor.clear();
        editor.apply();
    }

    @Override
    public boolean onReceived(Message message, int leftCount) {
        // Incoming Rong messages go to the same receive listeners, tagged IMType.CMIM; leftCount
        // is not used.
        messageReceiveListeners.dispatch(message, IMManager.IMType.CMIM, null);
        return true;
    }
}
