/*
 * Shows a confirmation dialog for forwarding a short video to one chat partner as a private
 * message. It displays the partner's nickname and avatar, a capture image of the video and a price
 * text built from the partner's coc value. A send click stores a local message, posts a MsgUUID
 * event and calls sendRequest. sendRequest dismisses the dialog, sends the request through the IM
 * delegate and routes the callback through the dialog's Handler. The Handler turns the server
 * status code into toasts, EventBus VideoUpdate events, a saved message, a follow-up
 * VideoForwardSendMsgDialog and a tracer report. msgUuid and contentJson are set by the send click
 * and reused by every later sendRequest, while chatType and cocAll are set in sendRequest and read
 * by reportResult.
 */
package com.cmcm.cmlive.activity.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.IMMsg;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.privatemessage.bean.RequestMsgBean;
import com.cmcm.privatemessage.bean.ResponseMsgBean;
import com.cmcm.privatemessage.bean.UserChatBean;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.RoundImageView;
import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.UUID;

public class VideoForwardDialog extends Dialog implements View.OnClickListener {

    /**
     * Optional callbacks set by the caller after construction; every use checks it for null, so
     * leaving it unset only silences the notifications.
     */
    public VideoFinish finishListener;
    /**
     * Partner data; the constructor, the send click and reportResult dereference it and its
     * getData() without checks, and the Handler overwrites its coc with the server value on two
     * status codes.
     */
    UserChatBean chatBean;
    private String captureUrl;
    private String videoId;
    private String feedId;

    private ImageView picView;
    private RoundImageView avatarView;
    private TextView nicknameText;
    private TextView contentText;
    private TextView cancelButton;
    private TextView sendButton;

    /**
     * Used only for reporting and written by sendRequest: 2 when the request is priced above zero
     * and 1 when it is free, the reverse of the chat_type put in the request.
     */
    private int chatType = 1;
    private int source = 0;
    /**
     * Price used in the report: copied from the partner coc in sendRequest and replaced by the
     * response coc_all on status 3005.
     */
    String cocAll;
    private String contentJson;

    /**
     * Bound to the looper of the thread that builds the dialog, so the IM callback reaches this
     * code as message 1000 whatever thread it runs on. Any result first clears the sending state.
     * A code other than 1, or a payload that is not a ResponseMsgBean, shows the no-network toast;
     * otherwise the status code picks the outcome, and codes not listed do nothing more.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    if (finishListener != null) {
                        finishListener.onSendingChanged(false);
                    }
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof ResponseMsgBean) {
                        ResponseMsgBean bean = (ResponseMsgBean) msg.obj;
                        // 200 and 3009 run the same steps. 3001 and 3005 keep the flow open with
                        // VideoForwardSendMsgDialog and store the server coc in chatBean, so a
                        // later sendRequest carries the new price. 3002, 3003, 3004 and 3008 end
                        // the flow with a toast, VideoUpdate type 3 and result 2.
                        switch (bean.getStatus_code()) {
                            case 200:  //消息发送成功
                                notifyFinish();
                                saveForwardMsg(bean);
                                EventBus.getDefault().post(new VideoUpdate(1, bean.getMsg_id(), bean.getCoc_all(), bean.getCoc_type()));
                                Toast.makeText(getContext(), getContext().getString(R.string.share_vido_success), Toast.LENGTH_SHORT).show();
                                reportResult(1);
                                break;
                            case 3001:  //发送失败，金币不足
                                // There is no notifyFinish here, so the listener is not told the
                                // flow ended; the follow-up dialog receives this dialog.
                                sendMsgDialog = new VideoForwardSendMsgDialog(getContext(), VideoForwardDialog.this);
                                sendMsgDialog.updateContent(VideoForwardSendMsgDialog.Companion.getTypeNotEnough(), bean);
                                sendMsgDialog.showIfNotShowing();
                                chatBean.getData().setCoc(bean.getCoc());
                                reportResult(2);
                                break;
                            case 3005:
                                sendMsgDialog = new VideoForwardSendMsgDialog(getContext(), VideoForwardDialog.this);
                                sendMsgDialog.updateContent(VideoForwardSendMsgDialog.Companion.getTypeCocChange(), bean);
                                sendMsgDialog.showIfNotShowing();
                                chatBean.getData().setCoc(bean.getCoc());
                                // Unlike 3001, this case also keeps the server coc_all for the
                                // report and sends no report itself.
                                cocAll = bean.getCoc_all();
                                break;
                            case 3008:
                                notifyFinish();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.chat_send_service_unavailable), Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new VideoUpdate(3, bean.getMsg_id(), bean.getCoc_all(), bean.getCoc_type()));
                                reportResult(2);
                                break;
                            case 3004:  //被举报次数过多
                                notifyFinish();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.chat_send_report_too_much), Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new VideoUpdate(3, bean.getMsg_id(), bean.getCoc_all(), bean.getCoc_type()));
                                reportResult(2);
                                break;
                            case 3003:
                                notifyFinish();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.chat_send_blacked), Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new VideoUpdate(3, bean.getMsg_id(), bean.getCoc_all(), bean.getCoc_type()));
                                reportResult(2);
                                break;
                            case 3002:
                                notifyFinish();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.chat_send_black), Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new VideoUpdate(3, bean.getMsg_id(), bean.getCoc_all(), bean.getCoc_type()));
                                reportResult(2);
                                break;
                            case 3009:
                                notifyFinish();
                                saveForwardMsg(bean);
                                EventBus.getDefault().post(new VideoUpdate(1, bean.getMsg_id(), bean.getCoc_all(), bean.getCoc_type()));
                                Toast.makeText(getContext(), getContext().getString(R.string.share_vido_success), Toast.LENGTH_SHORT).show();
                                reportResult(1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private String msgUuid;
    VideoForwardSendMsgDialog sendMsgDialog;

    /**
     * setContentView must run before the findViewById calls. The partner coc must parse as a
     * float, or the constructor throws NumberFormatException. Touching outside does not cancel, so
     * the buttons or the back key close the dialog.
     */
    public VideoForwardDialog(@NonNull Context context, UserChatBean bean, String capUrl, String videoid, String feed, int sourceid) {
        super(context, R.style.pull_comment_dialog);
        setContentView(R.layout.video_forward_dialog_layout);
        chatBean = bean;
        captureUrl = capUrl;
        videoId = videoid;
        feedId = feed;
        source = sourceid;
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setCanceledOnTouchOutside(false);

        picView = (ImageView) findViewById(R.id.video_pic);
        avatarView = (RoundImageView) findViewById(R.id.img_avatar);
        contentText = (TextView) findViewById(R.id.cos_text);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        sendButton = (TextView) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        nicknameText = (TextView) findViewById(R.id.nickname_text);

        String coc = chatBean.getData().getCoc();
        float cos = Float.parseFloat(coc);
        // A price of zero or below shows the free text; a positive price is formatted into the
        // priced text and decorated with the coin icon.
        if (cos > 0) {
            String content = String.format(getContext().getString(R.string.share_video_dialog_content), coc);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.no_padding_cos_icon);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan image = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

            // The coin icon takes the place of the word that follows the price, whatever the
            // language of the text.
            int l1 = content.indexOf(coc) + coc.length();
            while (l1 < content.length() && Character.isWhitespace(content.charAt(l1))) {
                l1++;
            }
            int l2 = content.indexOf(' ', l1);
            if (l2 < 0) {
                l2 = content.length();
            }
            spannableStringBuilder.setSpan(image, l1, l2,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            contentText.setText(spannableStringBuilder);
        } else {
            contentText.setText(getContext().getString(R.string.share_video_dialog_content_free));
        }

        nicknameText.setText(chatBean.getData().getNickname());

        // With an empty face URL no avatar is loaded, and the view keeps what the layout gives it.
        if (!TextUtils.isEmpty(chatBean.getData().getFace())) {
            avatarView.loadImage(chatBean.getData().getFace(), R.drawable.default_icon);
        }

        // One placeholder serves loading, an empty URL and failure, and the image is cached in
        // memory and on disk. Without a capture URL nothing is loaded, and the send button then
        // does nothing either.
        if (!TextUtils.isEmpty(captureUrl)) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.send_video_img_bg);
            builder.showImageForEmptyUri(R.drawable.send_video_img_bg);
            builder.showImageOnFail(R.drawable.send_video_img_bg);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            DisplayImageOptions options = builder.build();
            ImageViewAware imageViewAware = new ImageViewAware(picView, false);
            ImageLoader.getInstance().displayImage(captureUrl, imageViewAware, options);
        }
    }

    /**
     * Only signals the end of the flow; it neither dismisses the dialog nor changes the sending
     * state.
     */
    public final void notifyFinish() {
        if (finishListener == null)
            return;

        finishListener.onFinish();
    }

    /**
     * Send needs non-empty videoId, feedId and captureUrl; otherwise the click is ignored. Each
     * accepted click makes a fresh UUID that becomes the local message id, the MsgUUID event id
     * and the request uuid, so all three name the same message.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_send:
                if (!TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(feedId)) {
                    if (TextUtils.isEmpty(captureUrl)) {
                        return;
                    }

                    msgUuid = UUID.randomUUID().toString();
                    // Gson writes the public fields under their own names, so the content is a
                    // JSON object with sid, feed_id and capture_url keys.
                    VideoContent content = new VideoContent(videoId, feedId, captureUrl);
                    contentJson = new Gson().toJson(content);

                    String mMsgContent = contentJson;
                    String msgId = msgUuid;
                    UserChatBean userChatBean = chatBean;

                    // When the partner uid is empty the local copy is skipped, but the MsgUUID
                    // event and the request still go out.
                    if (!TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(videoId)
                            && !TextUtils.isEmpty(userChatBean.getData().getUid())) {
                        IMMsg msg = new IMMsg();

                        // The type 4 matches the msg_type sent in the request; the times below are
                        // whole seconds since the epoch.
                        msg.msgType = 4;
                        msg.content = mMsgContent;
                        msg.msgStatus = 3;
                        msg.cocStatus = 0;
                        msg.msgId = msgId;
                        msg.receive = 2;

                        UserInfo fromUserInfo = new UserInfo();
                        fromUserInfo.userId = AccountManager.getInstance().getUid();
                        msg.fromUserInfo = fromUserInfo;

                        UserInfo toUserInfo = new UserInfo();
                        toUserInfo.userId = userChatBean.getData().getUid();
                        toUserInfo.icon = userChatBean.getData().getFace();
                        toUserInfo.userNickName = userChatBean.getData().getNickname();
                        // is_verified must not return null here, since equals is called on its
                        // result.
                        if (userChatBean.getData().is_verified().equals("21")) {
                            toUserInfo.setVip();
                        }
                        msg.toUserInfo = toUserInfo;

                        msg.lastMsg = mMsgContent;
                        msg.localTime = System.currentTimeMillis() / 1000;
                        msg.onLineTime = System.currentTimeMillis() / 1000;

                        // The local message is handed to DataController before the network request
                        // starts.
                        DataController.PureMsg msgw = new DataController.PureMsg(msg);
                        DataController.getInstance().sendMessage(msgw);
                    }

                    EventBus.getDefault().post(new MsgUUID(msgUuid, contentJson));
                    sendRequest();
                }
                break;
        }
    }

    /**
     * Does nothing before the first send click. Later calls reuse msgUuid and contentJson and read
     * the current chatBean coc, so a resend after the Handler stored a new coc carries the new
     * price. The dialog is dismissed and onSendingChanged(true) fires before the request. The
     * result returns to the Handler as message 1000, with the code in arg1 and the payload in obj.
     */
    public final void sendRequest() {
        if (TextUtils.isEmpty(msgUuid)) {
            return;
        }

        if (chatBean == null) {
            return;
        }
        RequestMsgBean msg = new RequestMsgBean();
        msg.setUuid(msgUuid);
        msg.setTo_uid(chatBean.getData().getUid());
        msg.setMsg_type(4);
        msg.setContent(contentJson);
        msg.setCoc(chatBean.getData().getCoc());
        cocAll = chatBean.getData().getCoc();
        // A positive price goes out as chat_type 1 and zero as chat_type 2; for example coc "0.5"
        // gives chat_type 1 and chatType 2 for the report.
        if (Float.parseFloat(chatBean.getData().getCoc()) > 0) {
            msg.setChat_type(1);
            chatType = 2;
        } else {
            msg.setChat_type(2);
            chatType = 1;
        }

        dismiss();
        if (finishListener != null) {
            finishListener.onSendingChanged(true);
        }
        CMIMDelegate.getInstance().sendRequestWithReport(msg, new AsyncActionCallback() {
            @Override
            public final void onResult(int code, Object data) {
                if (handler == null) {
                    return;
                }
                // Message.obtain takes a pooled message; its fields carry the callback result to
                // handleMessage unchanged.
                Message msg = Message.obtain();
                msg.what = 1000;
                msg.arg1 = code;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Called from the 200 and 3009 branches. It updates the stored message keyed by the partner
     * uid and the response local_id with the server msg_id, coc_all, coc_type and time, and marks
     * it status 1. It skips when either key is empty. The response time must be a decimal long, or
     * Long.parseLong throws. The update result is ignored.
     */
    final void saveForwardMsg(ResponseMsgBean bean) {
        if (TextUtils.isEmpty(chatBean.getData().getUid()) || TextUtils.isEmpty(bean.getLocal_id())) {
            return;
        }
        IMMsg msg = new IMMsg();
        msg.msgStatus = 1;
        msg.coc = bean.getCoc_all();
        msg.cocStatus = 0;
        msg.msgId = bean.getMsg_id();
        msg.cocType = bean.getCoc_type();
        msg.onLineTime = Long.parseLong(bean.getTime());

        DataController.getInstance().sendImMessage(chatBean.getData().getUid(),
                bean.getLocal_id(), msg, new AsyncActionCallback() {
                    @Override
                    public final void onResult(int errorCode, Object result) {

                    }
                });
    }

    /**
     * Sends one shorts_video_transport tracer event with the video id, chatType, cocAll, partner
     * uid and source. The Handler passes 1 on success and 2 on the refusal codes and on 3001.
     * Called before sendRequest, it reports chatType 1 and a null cocAll.
     */
    public final void reportResult(int result) {
        new BaseTracerImpl("shorts_video_transport").set("vid", videoId).set("action", 1)
                .set("types", chatType).set("cos", cocAll).set("touid", chatBean.getData().getUid())
                .set("result", result).set("source", source).report();
    }


    /**
     * Callbacks to the dialog's owner. onSendingChanged(true) fires when the request starts and
     * false when any result arrives. onFinish fires when the flow ends on success or a refusal,
     * but not on 3001, 3005 or a network failure.
     */
    public interface VideoFinish {
        void onSendingChanged(boolean isSending);

        void onFinish();
    }


    /**
     * Payload of the forwarded message, turned into JSON with its field names as keys.
     */
    public static class VideoContent implements Serializable {
        public String sid;
        public String feed_id;
        public String capture_url;

        public VideoContent(String sid, String feed_id, String capture_url) {
            this.sid = sid;
            this.feed_id = feed_id;
            this.capture_url = capture_url;
        }
    }

    /**
     * EventBus event about the sent message: type 1 on success and 3 on a refusal in this dialog,
     * with the server msg id, coc_all and coc_type.
     */
    public static class VideoUpdate {
        public int type;
        public String msgId;
        public String cocAll;
        public int cocType;

        public VideoUpdate(int type, String msgId, String cocAll, int cocType) {
            this.type = type;
            this.msgId = msgId;
            this.cocAll = cocAll;
            this.cocType = cocType;
        }
    }

    /**
     * EventBus event posted on each accepted send click before the request, so listeners can link
     * the uuid to the JSON content.
     */
    public static class MsgUUID {
        public String uuid;
        public String contentJson;

        public MsgUUID(String uuid, String contentJson) {
            this.uuid = uuid;
            this.contentJson = contentJson;
        }
    }

}
