/*
 * Receives card actions from the list adapter and turns three action codes into a new gender
 * filter value. It then updates the label, starts a reload or defers it, sends a click event while
 * tracking is active, and saves the value as a preference. Any other code returns at once and
 * changes nothing.
 */
package com.cmcm.user;

import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.CloudConfigDefine;
import com.cmcm.util.LogUtils;

final class VideoNewFra$2 implements OnCardListener {

    VideoNewFra$2(VideoNewFra fra) {
        this.fra = fra;
    }

    private final VideoNewFra fra;

    @Override
    public final void onCardBind(int operation, CardDataBO card) {

    }

    @Override
    public final void onCardAction(byte updateAll, Object ids) {
        switch (updateAll) {
            // Codes 28, 29 and 30 store "-1", "0" and "1"; genderToCode later turns these into
            // "1", "3" and "2" for requests.
            case 28:
                fra.genderData.value = "-1";
                break;
            case 29:
                fra.genderData.value = "0";
                break;
            case 30:
                fra.genderData.value = "1";
                break;
            // Unknown actions skip the reload, the tracking and the save below.
            default:
                return;
        }
        // The label follows the value: "1" gives the male string, "0" the female, "-1" the all
        // string.
        fra.genderData.name = VideoNewFra.genderLabel(fra.genderData.value);

        // A request in flight carries the old filter, so its reply reloads with the new one. No
        // second reload starts while the spinner already shows one.
        if (fra.loading) {
            fra.reloadOnReply = true;
        } else if (!fra.refreshLayout.isRefreshing()) {
            fra.refreshLayout.setRefreshing(true);
            fra.reload();
        }

        VideoNewFra.genderToCode(fra.genderData.value);
        // The event fires only while the fragment is visible and not hidden, and only with the
        // cloud flag on.
        if (fra.shouldTrack() && CloudConfigDefine.isNew1ButtonShow() && fra.genderData != null) {
            new BaseTracerImpl("shorts_filter_click").putString("userid2", AccountManager.getInstance().getUid())
                    .putInt("kid", 2).putInt("cover", 1)
                    .putString("gender", VideoNewFra.genderToCode(fra.genderData.value)).report();
            LogUtils.log();
        }

        // Persisting the raw value lets a later onCreateView restore the same filter through the
        // preference.
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("video_new_select", fra.genderData.value);
    }
}
