package com.cmcm.letter.view.adapter;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.message.rong.notification.BaseNotificationMsgContent;
import com.cmcm.letter.message.rong.notification.InviteJoinGroupResultMsgContent;
import com.cmcm.letter.message.rong.notification.RequestJoinGroupResultMsgContent;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;

/**
 * Handles the result posted by $11$1. It matches $3, $4 and $5 except for which callback posts it
 * and the opinion it writes.
 */
final class GroupNoticeAdapter$2 implements Runnable {
    final int resultCode;
    final BaseNotificationMsgContent content;
    final GroupNoticeAdapter adapter;

    GroupNoticeAdapter$2(GroupNoticeAdapter adapter, int result, BaseNotificationMsgContent content) {
        this.adapter = adapter;
        this.resultCode = result;
        this.content = content;
    }

    @Override
    public final void run() {
        // Only code 1 counts as success. Any other code leaves the lists unchanged, and a code not
        // listed below shows nothing.
        if(resultCode == 1) {
            try {
                // The original notice leaves both the list and the map before its result notice is
                // built. It stays removed even if building that result fails.
                adapter.notices.remove(content);
                String noticeId = MsgPresenter.buildNoticeKey(content.gid, content.uid, content.getType());
                adapter.noticeMap.remove(noticeId);
                BaseNotificationMsgContent notice = null;
                // 类型 3：加群申请，类型 6：入群邀请
                if (content.getType() == 3) {
                    // For type 3, the current account is written as judger. A JSONException on one
                    // field is printed, and the judger keeps the fields already put.
                    JSONObject json = content.buildJson();
                    JSONObject judger = new JSONObject();
                    AccountInfo currentAccount = AccountManager.getInstance().getCurrentAccount();
                    try {
                        judger.put("uid", currentAccount.uid);
                        judger.put("name", currentAccount.nickName);
                        judger.put("avatar", currentAccount.bigHeadImgUrl);
                        judger.put("level", currentAccount.mUserLevel);
                        judger.put("is_verified", currentAccount.is_verified);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    json.put("judger", judger);
                    // Opinion 0 matches the false decision that $11 sent.
                    json.put("opinion", 0);
                    // The result notice is rebuilt from the JSON encoded as UTF-8 bytes.
                    notice = new RequestJoinGroupResultMsgContent(json.toString().getBytes("UTF-8"));
                } else if (content.getType() == 6) {
                    JSONObject json = content.buildJson();
                    json.put("judger", content.buildUserJsonObj(false));
                    json.put("opinion", 0);
                    notice = new InviteJoinGroupResultMsgContent(json.toString().getBytes("UTF-8"));
                }
                if (notice != null) {
                    String judgerNoticeId = MsgPresenter.buildNoticeKey(notice.gid, notice.uid, notice.getType());
                    // A result with the same key replaces the older one, so the list and the map
                    // keep one entry per key.
                    if (adapter.noticeMap.containsKey(judgerNoticeId)) {
                        BaseNotificationMsgContent existNotice = adapter.noticeMap.get(judgerNoticeId);
                        adapter.notices.remove(existNotice);
                        adapter.noticeMap.put(judgerNoticeId, notice);
                        adapter.notices.add(notice);
                    } else {
                        adapter.noticeMap.put(judgerNoticeId, notice);
                        adapter.notices.add(notice);
                    }
                    // The new notice is appended at the end, so sorting must come after the add.
                    MsgPresenter.getInstance().sortNotifications();
                    if (content.getType() == 6) {
                        // For type 6 the event records operateUid; for type 3 it records
                        // content.uid.
                        DataController.getInstance().recordGroupEvent(content.gid, content.uid, content.getType(), content.operateUid, notice.getType(), notice.buildJson().toString(), notice.time);
                    } else if (content.getType() == 3) {
                        DataController.getInstance().recordGroupEvent(content.gid, content.uid, content.getType(), content.uid, notice.getType(), notice.buildJson().toString(), notice.time);
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                // An encoding or JSON failure skips the rest of the update, but the view is still
                // refreshed below.
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        } else {
            if (resultCode == 7) {
                adapter.activity.showToast(R.string.join_too_many_groups);
            } else if (resultCode == 5) {
                adapter.activity.showToast(R.string.access_accepted);
            } else if (resultCode == 8) {
                adapter.activity.showToast(R.string.access_timeout);
            } else if (resultCode == 2) {
                adapter.activity.showToast(R.string.connect_failure);
            } else if (resultCode == 4) {
                adapter.activity.showToast(R.string.group_disbanded);
            } else if (resultCode == 9) {
                adapter.activity.showToast(R.string.apply_already_in);
            } else if (resultCode == 6) {
                adapter.activity.showToast(R.string.reach_maximum);
            }
        }
    }
}
