/*
 * Shows a prize panel, sized from the screen height, holding the text from the "prizeValue" extra;
 * launch starts it for a result. onCreate reports action 1, requests the box animation file, sizes
 * the views and wires two debounced buttons. Close finishes at once. The receive button reports
 * action 2, then either finishes at once (low memory, or the animation file can't be opened) or
 * plays the Lottie animation from that file and finishes when its progress reaches the end. Each
 * receive tap hides the panel and close button, leaving only the animation view.
 */
package com.cmcm.pullnew.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.GlobalEnv;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.match.presenter.MatchVideoDownloader;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gift screen showing prizeValue. It closes through the close button or when the opening animation
 * ends (at once on the receive tap when there is no animation), always with RESULT_OK.
 */
public class GiftPackActivity extends Activity {

    /**
     * Request code 112 is what the caller sees in onActivityResult; the fade pair replaces the
     * default open transition.
     */
    public static void launch(final Activity context, String prizeValue) {
        Intent starts = new Intent(context, GiftPackActivity.class);
        starts.putExtra("prizeValue", prizeValue);
        context.startActivityForResult(starts, 112);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    LottieAnimationView animationView;
    LinearLayout containerLayout;
    ImageView closeButton;
    private TextView valueText;
    private LinearLayout valueContainer;
    private TextView tipText;
    private TextView receiverText;

    /**
     * Defaults to empty, so valueText shows nothing when the extra key is absent.
     */
    private String prizeValue = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zzdemo_activity_gift_pack);
        // Action 1 marks the screen being shown; action 2 is sent from the receive tap.
        reportAction(1);
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("prizeValue")) {
                prizeValue = getIntent().getExtras().getString("prizeValue");
            }
        }
        // Requests the same file that the receive tap later opens through
        // VideoDownloader.openVideoStream; if it can't be opened then, the screen closes with no
        // animation.
        MatchVideoDownloader.getInstance().download("pick_up_box_anim_json.json");
        containerLayout = (LinearLayout) findViewById(R.id.giftPackContanier);
        closeButton = (ImageView) findViewById(R.id.giftPackClose);
        valueText = (TextView) findViewById(R.id.giftPackGiftValue);
        tipText = (TextView) findViewById(R.id.giftPackGiftTxt);
        valueContainer = (LinearLayout) findViewById(R.id.giftPackGiftValueContiner);
        receiverText = (TextView) findViewById(R.id.giftPackGiftReceiver);
        animationView = (LottieAnimationView) findViewById(R.id.giftPackView);
        // Carriers outside China get a different panel background; the others keep the layout's
        // default.
        if (!GlobalEnv.isChinaCarrier(this)) {
            containerLayout.setBackgroundResource(R.drawable.gift_background_img_us);
        }
        // Panel height is 35/64 of screen height and width keeps an 88:105 ratio, all in integer
        // math. For a 1280 px screen: height 700, width 88*700/105 = 586, tip top margin 19*700/65
        // = 204, value box height 104*700/350 = 208.
        containerLayout.getLayoutParams().height = 35 * DimenUtils.getScreenHeight() / 64;
        containerLayout.getLayoutParams().width = 88 * containerLayout.getLayoutParams().height / 105;
        ((ViewGroup.MarginLayoutParams) tipText.getLayoutParams()).topMargin = 19 * containerLayout.getLayoutParams().height / 65;
        // The value box and receiver text are 80 dp narrower than the panel. The close button's
        // top margin below is the panel height plus 9/20 of the remaining screen height: 700 + (9
        // * 580) / 20 = 961 px in the example above.
        valueContainer.getLayoutParams().width = containerLayout.getLayoutParams().width - DimenUtils.dpToPx(80);
        valueContainer.getLayoutParams().height = 104 * containerLayout.getLayoutParams().height / 350;
        receiverText.getLayoutParams().width = containerLayout.getLayoutParams().width - DimenUtils.dpToPx(80);
        ((ViewGroup.MarginLayoutParams) closeButton.getLayoutParams()).topMargin =
                (9 * (DimenUtils.getScreenHeight() - containerLayout.getLayoutParams().height)) / 20 + containerLayout.getLayoutParams().height;
        valueText.setText(prizeValue);
        closeButton.setOnClickListener(new View.OnClickListener() {
            // lastClickTime starts when the listener is created, so taps within 500 ms of onCreate
            // are ignored, as well as taps within 500 ms of each other.
            long lastClickTime = System.currentTimeMillis();

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 500) {
                    return;
                }
                lastClickTime = now;
                setResult(RESULT_OK);
                GiftPackActivity.this.finish();
            }
        });
        receiverText.setOnClickListener(new View.OnClickListener() {
            // Same 500 ms debounce as the close button, with its own timestamp.
            long lastClickTime = System.currentTimeMillis();

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - lastClickTime < 500) {
                    return;
                }
                lastClickTime = now;
                reportAction(2);
                // Under low memory the animation is skipped and the screen closes right away.
                if (Commons.isLowMemory()) {
                    animationView.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    GiftPackActivity.this.finish();
                } else {
                    VideoDownloader.getInstance();
                    // Null when the animation file can't be opened; the else branch below then
                    // closes the screen at once.
                    final InputStream inputStream = VideoDownloader.openVideoStream("pick_up_box_anim_json.json");
                    if (inputStream != null) {
                        // Once the composition is parsed, it restarts from progress 0 with images
                        // from the "boximg/" assets folder, and the stream is closed.
                        LottieComposition.Factory.fromInputStream(inputStream, new OnCompositionLoadedListener() {
                            @Override
                            public void onCompositionLoaded(LottieComposition composition) {
                                animationView.setComposition(composition);
                                animationView.setImageAssetsFolder("boximg/");
                                if (animationView.isAnimating()) {
                                    animationView.cancelAnimation();
                                }
                                animationView.clearAnimation();
                                animationView.setProgress(0);
                                animationView.setVisibility(View.VISIBLE);
                                animationView.playAnimation();
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // Registered right away, before the composition may have loaded. When the
                        // animated fraction reaches 1, the listener removes itself, so finish runs
                        // only once, then the screen closes with RESULT_OK.
                        animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (animation.getAnimatedFraction() >= 1f) {
                                    animationView.removeUpdateListener(this);
                                    animationView.clearAnimation();
                                    setResult(RESULT_OK);
                                    GiftPackActivity.this.finish();
                                }
                            }
                        });
                    } else {
                        animationView.setVisibility(View.GONE);
                        setResult(RESULT_OK);
                        GiftPackActivity.this.finish();
                    }
                }
                // Runs on every branch that passes the debounce, including those that already
                // called finish.
                containerLayout.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                animationView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the animation view and cancels any running animation when the screen is destroyed.
        if (animationView != null) {
            animationView.setVisibility(View.GONE);
            if (animationView.isAnimating()) {
                animationView.cancelAnimation();
            }
        }
    }

    /**
     * Back is ignored, so the close button and the receive tap are the only exits.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Each call sends one "shorts_new_libao" event whose "action" field is the given number.
     */
    static void reportAction(int action) {
        new BaseTracerImpl("shorts_new_libao").put("action", action).report();
    }
}
