/*
 * Sends a thank-you private message for one gift after the sender's account info has been fetched,
 * then shows the outcome in NoticeGiftFra's gift list. The constructor copies the fragment's
 * selected ids, so the message targets the gift that was chosen when the send started. onResult
 * with code 1 builds a type 26 letter that carries the text and two JSON forms of the thanks data,
 * then queues it on HttpManager. The send result is handled on the main thread: status 262 marks
 * the gift as thanked, and every other status calls markThankable. Code 2 shows a failure toast
 * and also calls markThankable.
 */
package com.cmcm.dynamic.view.fragment;

import android.text.TextUtils;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.SendImgTxtMessage;
import com.cmcm.letter.message.rong.BaseMsgResultCallback;
import com.cmcm.letter.message.rong.LetterMsg;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.util.LetterUtil;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;

final class GiftThanksCallback implements AsyncActionCallback {
    /**
     * Kept so the result handler can reach the fragment's act, giftAdapter and contentEdit as they
     * are when the result arrives.
     */
    final NoticeGiftFra fragment;
    final String text;
    /**
     * Snapshots of the fragment's selection; the fragment overwrites its own fields on every
     * onThankGift call.
     */
    private final String chatUserId;
    private final String senderUid;
    private final String videoId;
    private final String shortId;

    GiftThanksCallback(NoticeGiftFra fragment, String text) {
        this.fragment = fragment;
        this.text = text;
        this.chatUserId = fragment.chatUserId;
        this.senderUid = fragment.senderUid;
        this.videoId = fragment.videoId;
        this.shortId = fragment.shortId;
    }

    @Override
    public final void onResult(int i, final Object message) {
        if (i == 1) {
            final UserInfo info = UserInfo.fromAccountInfo((AccountInfo) message);
            // 发送私信
            MessageTools.ThanksMsg thanksMsg = new MessageTools.ThanksMsg();
            thanksMsg.type = 1;
            // The ids were read from the fragment when this callback was created, so a newer
            // onThankGift in between does not change which gift is addressed.
            thanksMsg.feedId = chatUserId;
            // 视频id
            thanksMsg.vid = videoId;
            // coverUrl carries the snapshot of shortId as it was passed to onThankGift.
            thanksMsg.coverUrl = shortId;

            // Copied into finals for the anonymous classes below; both already hold the snapshot
            // values.
            final String userId = chatUserId;
            final String senderUid = this.senderUid;
            LetterMsg msg = LetterUtil.buildLetterMsg(26, info);
            msg.content = text;
            msg.extra = MessageTools.thanksMsgToJson(thanksMsg);
            msg.extra1 = MessageTools.thanksVidToJson(thanksMsg);
            // Runs when the send finishes and posts all UI work to MainThreadHandler, so views are
            // only touched on the main thread.
            AsyncActionCallback callback = new AsyncActionCallback() {
                @Override
                public void onResult(final int status, Object msg) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the fragment has lost its activity or adapter by the time the
                            // send finishes, the result is dropped without any UI change.
                            if (fragment.act == null) {
                                return;
                            }
                            if (fragment.giftAdapter == null) {
                                return;
                            }
                            String tips = "";
                            // Every status except 262 returns the gift to the thankable state so
                            // the user can retry. 259, 273, 257 and 258 also pick a toast text; an
                            // unlisted status leaves tips empty, so no toast is shown.
                            switch (status) {
                                case 259: {
                                    tips = fragment.act.getString(R.string.letter_chat_send_fail_block_others);
                                    fragment.giftAdapter.markThankable(userId,senderUid);
                                    break;
                                }
                                case 273: {
                                    tips = fragment.act.getString(R.string.letter_chat_send_fail_block_others);
                                    fragment.giftAdapter.markThankable(userId,senderUid);
                                    break;
                                }
                                case 257: {
                                    tips = fragment.act.getString(R.string.letter_chat_send_fail_network);
                                    fragment.giftAdapter.markThankable(userId,senderUid);
                                    break;
                                }
                                case 262:{
                                    // Finds the first gift whose video.vid equals the snapshot
                                    // chatUserId and whose sender.uid equals senderUid, sets
                                    // thanked to 1 and stops. If nothing matches, the list is
                                    // unchanged but the input is still cleared and the success
                                    // toast still shows.
                                    int itemSize = fragment.giftAdapter.gifts.size();
                                    for (int i = 0; i < itemSize; i ++) {
                                        if (fragment.giftAdapter.gifts.get(i).video.vid.equals(userId) &&
                                                fragment.giftAdapter.gifts.get(i).sender.uid.equals(senderUid)) {
                                            fragment.giftAdapter.gifts.get(i).gift.thanked = 1;
                                            fragment.giftAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                    // The input is cleared only on success, so typed text is kept
                                    // for a retry after a failure.
                                    fragment.contentEdit.setText("");
                                    tips = fragment.act.getString(R.string.short_video_gift_thanks_success);
                                    break;
                                }
                                case 258: {
                                    tips = fragment.act.getString(R.string.letter_chat_send_fail_block_self);
                                    fragment.giftAdapter.markThankable(userId,senderUid);
                                    break;
                                }
                                default:{
                                    fragment.giftAdapter.markThankable(userId,senderUid);
                                }
                            }
                            if (!TextUtils.isEmpty(tips)) {
                                Toast.makeText(fragment.act, tips, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            // Guard: only a type 26 letter may go through SendImgTxtMessage. Any other type throws
            // IllegalArgumentException on the calling thread before anything is sent.
            if (msg.type != 26) {
                throw new IllegalArgumentException("type is illegal");
            }
            // Attaches the fetched user info to msg, which is handed to BaseMsgResultCallback
            // together with callback.
            msg.setUserInfo(info);
            SendImgTxtMessage request = new SendImgTxtMessage(msg.sid, msg.rid, msg.content, msg.extra, msg.extra1,
                    msg.type, new BaseMsgResultCallback(msg, callback));
            HttpManager.getInstance().add(request);
        }else if(i == 2){
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.act == null) {
                        return;
                    }
                    if (fragment.giftAdapter == null) {
                        return;
                    }
                    Toast.makeText(fragment.act, fragment.act.getResources().getString(R.string.short_video_gift_thanks_failed), Toast.LENGTH_SHORT).show();
                    fragment.giftAdapter.markThankable(chatUserId,senderUid);
                }
            });
        }
    }
}
