/*
 * Callback that formats the fetched match hot number into matchCountText with digit grouping, so
 * 1234567 becomes "1,234,567" in a locale that uses commas. Other codes or responses leave the
 * previous text unchanged.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.match.presenter.bo.MatchHotNumberBo;
import com.cmcm.user.account.AsyncActionCallback;

import java.text.DecimalFormat;

final class ChatFraUplive$29 implements AsyncActionCallback {
    final ChatFraUplive fragment;

    ChatFraUplive$29(ChatFraUplive chatFraUplive) {
        this.fragment = chatFraUplive;
    }

    @Override
    public final void onResult(int code, Object response) {
        if (code == 1 && response != null && (response instanceof MatchHotNumberBo)) {
            this.fragment.matchCountText = new DecimalFormat(",###").format((long) ((MatchHotNumberBo) response).count);
        }

    }
}
