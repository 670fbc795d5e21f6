/*
 * Offers a rewarded video before a recharge. Tapping the watch area asks AdDispatcherUtil which
 * network is ready, starts that network's ad, closes the dialog and reports the tap to a tracer
 * chosen by the source code. When no network is ready the dialog closes and nothing is reported.
 * The close icon only dismisses.
 */
package com.cmcm.user.ad.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.ad.presenter.UnityAdPresenter;
import com.cmcm.user.ad.presenter.VungleAdPresenter;
import com.cmcm.user.ad.presenter.util.AdDispatcherUtil;

public class BeforeRechargeDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private ImageView closeButton = null;
    private ViewGroup watchVideoLayout = null;
    private String videoId = "";

    /**
     * Chooses the report after a watch tap: 1 goes to UnityAdPresenter.trackVideoDetail, 2 and 3
     * go to the free-coins tracers, and any other value reports nothing.
     */
    private int source;

    public BeforeRechargeDialog(Context context, String videoId, int source) {
        super(context, R.style.PhoneEmailDialog);
        this.context = context;
        this.videoId = videoId;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_before_recharge);
        this.setCanceledOnTouchOutside(false);

        final Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = DimenUtils.dp2px(288);
        params.height = DimenUtils.dp2px(250);
        window.setAttributes(params);
        watchVideoLayout = (ViewGroup)findViewById(R.id.layout_watch_video);
        watchVideoLayout.setOnClickListener(this);
        closeButton = (ImageView)findViewById(R.id.btn_dialog_close);
        closeButton.setOnClickListener(this);

        this.source = source;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_close:
                if (this.isShowing()) {
                    this.dismiss();
                }
                break;

            case R.id.layout_watch_video:
                // 播放广告
                int adAvailable = AdDispatcherUtil.getAvailableAdType();
                // Returning here also skips the report below, so only taps that started an ad get
                // tracked.
                if (400 == adAvailable) {
                    this.dismiss();
                    return;
                } else if (1 == adAvailable) {
                    UnityAdPresenter.getInstance();
                    UnityAdPresenter.showAd(this.context);
                } else if (2 == adAvailable) {
                    VungleAdPresenter.getInstance().showAd();
                }

                // The dialog closes after the ad has been asked to play. The guard skips it if the
                // dialog is already hidden.
                if (this.isShowing()) {
                    this.dismiss();
                }

                // 上报
                switch (this.source) {
                    case 1:
                        // Reports the video id with action 3.
                        UnityAdPresenter.trackVideoDetail(this.videoId, 3);
                        break;

                    case 2: // 从免费金币页点进来
                        new BaseTracerImpl("shorts_freecoins")
                                .set("action", 3)
                                .set("vid", this.videoId)
                                .set("userid2", AccountManager.getInstance().getUid())
                                .report();
                        break;

                    case 3: // 从主页进入
                        new BaseTracerImpl("shorts_freecoins_homepage")
                                .set("action", 4)
                                .set("userid2", AccountManager.getInstance().getUid())
                                .report();
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }
}
