/*
 * A full-screen activity that plays a preloaded incentive video card. launch() stores the ad in a
 * static field and starts the activity. onCreate takes the card from that field, clears the field,
 * applies the mute choice and adds the card view to the root layout with the video's aspect ratio.
 * Lifecycle callbacks resume, pause and release the card. When the card finishes, the shared ad
 * listener is handed to VideoAdDetailActivity and this screen closes.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.api.BrandVideoCardAd;
import com.cmcm.orion.picks.api.IncentiveVideoAd;
import com.cmcm.orion.utils.ThreadUtils;

@TargetApi(14)
public class IncentiveVideoPlayActivity
        extends Activity {
    /**
     * Passes the ad from launch() to onCreate(). It holds one ad, so a second launch before
     * onCreate replaces the first.
     */
    private static IncentiveVideoAd pendingAd;
    /**
     * Static, so a listener set before launch reaches whichever instance is running.
     */
    private static IncentiveVideoAd.IncentiveBrandVideoAdListener adListener;
    private BrandVideoCardAd adCard;
    IncentiveVideoAd.IncentiveUserBehaviorListener behaviorListener;
    private RelativeLayout rootView;
    private VideoSource videoSource;
    private AdErrorReporter clickTarget;
    private boolean muted = false;
    /**
     * Becomes the card's listener only when the card has none yet.
     */
    private BrandVideoCardAd.BrandVideoCardAdListener cardListener =
            new BrandVideoCardAd.BrandVideoCardAdListener() {
                @Override
                public void onImpression() {
                    // onAdShow is posted through ThreadUtils instead of being called inside the
                    // card callback.
                    if (IncentiveVideoPlayActivity.adListener != null) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                IncentiveVideoPlayActivity.adListener.onAdShow();
                            }
                        });
                    }
                }

                @Override
                public void onLearnMore(String pkg) {}

                @Override
                public void onFinished() {
                    // Only when the card's VAST agent gave a click target does finishing move on
                    // to the detail screen; otherwise this activity stays open.
                    if (IncentiveVideoPlayActivity.this.clickTarget != null) {
                        VideoAdDetailActivity.setBrandVideoListener(IncentiveVideoPlayActivity.adListener);
                        VideoAdDetailActivity.launch(IncentiveVideoPlayActivity.this, IncentiveVideoPlayActivity.this.clickTarget);
                        IncentiveVideoPlayActivity.this.finish();
                    }
                }

                @Override
                public void onReplay() {}

                @Override
                public void onSkip() {}
    };

    /**
     * 激励视频加载监听器
     */
    public static void setAdListener(IncentiveVideoAd.IncentiveBrandVideoAdListener adListener) {
        IncentiveVideoPlayActivity.adListener = adListener;
    }

    /**
     * IncentiveVideoPlayActivity 启动器
     */
    public static boolean launch(Context context, IncentiveVideoAd ad, boolean muted) {
        // With no context nothing is launched and pendingAd is left unchanged.
        if (context == null) {
            return false;
        }

        pendingAd = ad;
        Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
        intent.putExtra("key_muted", muted);
        // The value of Intent.FLAG_ACTIVITY_NEW_TASK, needed when the context is not an Activity.
        intent.setFlags(268435456);
        context.startActivity(intent);
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cm_activity_brand_incentive_video);

        // If any link from the pending ad to its VAST agent is missing, the activity reports "no
        // cache ad" and closes at once.
        if ((pendingAd == null) || (pendingAd.brandCard == null) ||
                (pendingAd.brandCard.adLoadResult == null) ||
                (pendingAd.brandCard.getVastAgent() == null)) {
            if (adListener != null) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        IncentiveVideoPlayActivity.adListener.onViewShowFail("no cache ad");
                    }
                });
            }
            finish();
            return;
        }

        Intent intent = getIntent();
        // Defaults to unmuted when the extra is absent.
        if ((intent != null) && (intent.hasExtra("key_muted"))) {
            this.muted = intent.getBooleanExtra("key_muted", false);
        }

        this.adCard = pendingAd.brandCard;
        this.behaviorListener = pendingAd.behaviorListener;
        // Cleared once taken, so the static field stops holding the ad after the hand-off.
        pendingAd = null;

        BrandVideoCardAd adCard = this.adCard;
        BrandVideoCardAd.BrandVideoCardAdListener cardListener = this.cardListener;

        if (adCard.listener == null) {
            adCard.listener = cardListener;
        }

        // Both branches set the state explicitly, so the choice passed to launch wins over
        // whatever state the agent had before.
        if (this.muted) {
            if (adCard.vastAgent != null) {
                adCard.vastAgent.mute();
            }
        } else if (adCard.vastAgent != null) {
            adCard.vastAgent.unmute();
        }

        this.videoSource = adCard.adLoadResult;
        this.clickTarget = adCard.getVastAgent();

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 0x400 is WindowManager.LayoutParams.FLAG_FULLSCREEN, which hides the status bar.
        layoutParams.flags |= 0x400;
        getWindow().setAttributes(layoutParams);

        this.rootView = ((RelativeLayout) findViewById(R.id.full_screen_brand_root_view));
        // Removes whatever the layout brought, so only the card view is shown.
        this.rootView.removeAllViews();

        BrandCardView cardView;
        if (adCard.vastAgent != null) {
            cardView = adCard.vastAgent;
        } else {
            cardView = null;
        }

        cardView.setAdClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IncentiveVideoPlayActivity.this.behaviorListener != null) {
                    IncentiveVideoPlayActivity.this.behaviorListener.onVideoClicked();
                }
            }
        });

        // The view is added before the size check, so it stays on screen even when the size can't
        // be read.
        this.rootView.addView(cardView);
        if (this.videoSource != null) {
            VideoSource.VideoSize vs = this.videoSource.getVideoSize(this);
            if (vs == null) {
                // With no video size, error 403 is reported and the aspect ratio is left unset.
                AdErrorReporter.report(this.videoSource, 403);
                return;
            }
            int w = vs.width;
            int h = vs.height;
            // Casting to float before dividing avoids integer division, e.g. 1280x720 gives
            // 1.7777778.
            adCard.ratio = (float) w / h;

            if (adCard.vastAgent != null) {
                adCard.vastAgent.setVideoAspectRatio(adCard.ratio);
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onResume() {
        super.onResume();
        // Playback follows the activity: resumed here, paused in onPause and released in
        // onDestroy. Each skips the card when onCreate closed early and never set it.
        if (this.adCard != null) {
            this.adCard.resumeVideo();
        }
    }

    protected void onPause() {
        super.onPause();
        if (this.adCard != null) {
            this.adCard.pauseVideo();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.adCard != null) {
            this.adCard.release();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps Activity's default back handling from
        // starting, so the back key does not close the video.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finish() {
        super.finish();
    }
}
