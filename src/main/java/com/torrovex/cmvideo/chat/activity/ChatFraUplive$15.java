/*
 * Handles taps on sticker items by the item's status byte. For statuses 1 and 5 it either selects
 * the sticker and sends it as a danmaku, or, when the folder StickerManager checks is absent,
 * starts the model library download and shows a toast with a percentage. For statuses 2 and 3 it
 * starts the sticker download, records the start time that the listener uses for its ready report,
 * and sets status 4 until the listener reports back.
 */
package com.torrovex.cmvideo.chat.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cm.show.pages.photo.camera.face.StickerManager;
import com.cmcm.shorts.R;
import com.cmcm.sticker.view.StickersItem;
import com.cmcm.sticker.view.StickersItemView;
import com.cmcm.sticker.view.StickersLayout;
import com.cmcm.user.account.AccountManager;

 final class ChatFraUplive$15 implements StickersLayout.OnClickStickerItemListener {
    final ChatFraUplive fragment;

    ChatFraUplive$15(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onStickerClick(View v) {
        // A null view or any other view type is ignored. Status 4 and other values match neither
        // branch, so taps during a download do nothing.
        if (v != null && (v instanceof StickersItemView)) {
            StickersItemView view = (StickersItemView) v;
            byte status = view.getStatus();
            if (1 == status || 5 == status) {
                if (StickerManager.getInstance().isStickerFolderExists("2147483547")) {
                    final String stickerId = view.getData().stickerId;
                    // A selectedStickerId of "0" only starts the usage timer. Picking a different
                    // sticker reports how long the previous one was used and then restarts the
                    // timer, while tapping the same sticker again leaves the timer running.
                    if (fragment.selectedStickerId.equals("0")) {
                        fragment.lastSpendTime = System.currentTimeMillis();
                    } else if (!fragment.selectedStickerId.equals(stickerId)) {
                        long downloadTime = System.currentTimeMillis() - fragment.lastSpendTime;
                        if (!(fragment.videoInfo == null || TextUtils.isEmpty(fragment.videoInfo.videoId))) {
                            new BaseTracerImpl("shorts_sticker_click").put("kid", Integer.parseInt(fragment.selectedStickerId)).put("download", 2).putLong("length", downloadTime).put("userid2", AccountManager.getInstance().getUid()).put("liveid2", fragment.videoInfo.videoId).report();
                        }
                        fragment.lastSpendTime = System.currentTimeMillis();
                    }
                    // This assignment comes after the report because the report reads the previous
                    // id.
                    fragment.selectedStickerId = stickerId;
                    fragment.stickersScrollView.setSelectedView(fragment.selectedStickerId);
                    // The id is sent again on every tap, including a repeat tap on the sticker
                    // that is already selected.
                    fragment.callBack.sendDanmaku("" + fragment.selectedStickerId, false);
                    return;
                }
                StickerManager.getInstance().downloadModelLibrary(new ChatFraUplive$15$1(this));
                // The toast shows the last percentage reported by an earlier download callback,
                // not a value from the download just started.
                Toast.makeText(fragment.act, fragment.act.getString(R.string.facemodel_loading, new Object[]{fragment.giftSendCount + "%"}), Toast.LENGTH_SHORT).show();
            } else if (3 == status || 2 == status) {
                StickersItem data = view.getData();
                // Items without data or a bean get no download and no status change.
                if (data != null && data.bean != null) {
                    StickerManager.getInstance().downloadSticker(data.bean, new ChatFraUplive$15$2(this, view));
                    // The ready branch of the download listener reads this start time to compute
                    // the reported length.
                    fragment.userLastSendTimes.put(view.getData().stickerId, Long.valueOf(System.currentTimeMillis()));
                    view.setStatus((byte) 4);
                }
            }
        }
    }
}
