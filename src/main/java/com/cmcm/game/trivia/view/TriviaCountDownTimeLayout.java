/*
 * Shows the time remaining before a trivia game starts as a large number or clock text, with a
 * reward line and a guide panel. It loads a Lottie start animation from the downloader's file and
 * retries every second through a Handler until that file can be opened. When setTime reports
 * exactly 10 seconds and the animation is loaded, the text is hidden and the animation plays. At
 * its end, an update listener hides the animation, the time text and the guide. Detaching from the
 * window cancels the retries and the animation.
 */
package com.cmcm.game.trivia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.trivia.data.GuideTriviaBean;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TriviaCountDownTimeLayout extends FrameLayout {

    private RelativeLayout rootLayout;
    private TextView timeText;
    public TextView describeText;
    private LottieAnimationView beginAnim;
    /**
     * Becomes true when the start composition has loaded, and is cleared once that animation has
     * been started at 10 seconds.
     */
    private boolean animationReady = false;
    private TriviaGuideFramelayout guideLayout;
    private List<GuideTriviaBean> guideList;

    public TriviaCountDownTimeLayout(@NonNull Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_live_trivia_count_down_time, this);
        rootLayout = (RelativeLayout) findViewById(R.id.root_view);
        timeText = (TextView) findViewById(R.id.trivia_time);
        describeText = (TextView) findViewById(R.id.trivia_describe);
        beginAnim = (LottieAnimationView) findViewById(R.id.trivia_anim_begin);
        guideLayout = (TriviaGuideFramelayout) findViewById(R.id.guide_trivia_layout);
        // Field initializers run before the constructor body, so rewardAmount already holds "500"
        // here even though it is declared at the end.
        if (rewardAmount != null) {
            String result = BloodEyeApplication.getInstance().getString(R.string.trivia_play_reward, rewardAmount);
            describeText.setText(result);
        }
        if (guideList != null) {
            guideLayout.setData(guideList);
        }
        if (!Commons.isLowMemory()) {
            // The update listener removes itself when the animation reaches its end, so the hiding
            // happens once.
            beginAnim.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation.getAnimatedFraction() >= 1f) {
                        beginAnim.removeUpdateListener(this);
                        beginAnim.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        guideLayout.setVisibility(View.GONE);
                    }
                }
            });
            loadBeginAnimation();
        }
    }

    /**
     * Takes the seconds remaining and updates the guide, the start animation and the formatted
     * text.
     */
    public void setTime(long time) {
        if (time <= 1) {
            if (guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }
        }
        if (time < 0) {
            return;
        }
        if (time == 10 && animationReady) {
            if (timeText != null) {
                timeText.setVisibility(View.GONE);
            }

            if (describeText != null) {
                describeText.setVisibility(View.GONE);
            }

            // start the begin animation at the point matching the remaining seconds
            if (!beginAnim.isAnimating()) {
                // At time 10, kk = 11/11 = 1, so playback starts from progress 0.
                float kk = (float) (time + 1) / 11.f;
                beginAnim.setProgress(1 - kk);
                beginAnim.playAnimation();
            }

            // Clearing the flag means the animation starts only once. It also means the hide at
            // time 0 below only happens if the animation never started.
            animationReady = false;
        }

        if (timeText != null) {
            String hms = null;
            // Formatting examples: 7 shows "7"; 75 shows "01:15"; 3725 gives hh 1, mm
            // (3725-3600)/60 = 2, ss 5, and shows "01:02:05".
            int temp = (int) time;

            if (temp < 0) {
                hms = "0";
            } else if (temp <= 10) {
                hms = String.valueOf(temp);
            } else if (temp >= 3600) {
                int hh = temp / 3600;
                int mm = (temp - 3600 * hh) / 60;
                int ss = temp % 60;
                hms = padTwoDigits(hh) + ":" + padTwoDigits(mm) + ":" + padTwoDigits(ss);
            } else {
                int mm = temp / 60;
                int ss = temp % 60;
                hms = padTwoDigits(mm) + ":" + padTwoDigits(ss);

            }

            timeText.setText(hms);

            // Text size follows the string's length: "7" and "01:15" are under 6 characters and
            // get 100sp, while "01:02:05" has 8 and gets 75sp.
            if (hms.length() < 6) {
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
            } else if (hms.length() < 9) {
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 75);
            } else if (hms.length() < 12) {
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            }else {
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            }
        }

        if (animationReady && time == 0) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Pads only 0 to 9 with a leading zero, so 5 becomes "05"; negative values and values of 10 or
     * more are returned unchanged.
     */
    private static String padTwoDigits(int num) {
        return (num >= 0 && num < 10) ? ("0" + Integer.toString(num)) : String.valueOf(num);
    }

    private final int messageWhat = 1;

    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the view,
     * so retries run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageWhat:
                    loadBeginAnimation();
                    break;
            }
        }
    };

    private void loadBeginAnimation() {
        VideoDownloader.getInstance();
        final InputStream stream = VideoDownloader.openVideoStream("trivia_begin_json.json");
        // If the file cannot be opened yet, one retry is scheduled 1 second later, after any
        // pending one is removed so retries never pile up.
        if (stream == null) {
            // retry until the animation file is available
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(messageWhat, 1000);
            return;
        }
        // A successful open cancels any retry still pending.
        handler.removeCallbacksAndMessages(null);
        LottieComposition.Factory.fromInputStream(stream, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                beginAnim.setComposition(composition);
                animationReady = true;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending retries so no load runs after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
        if (beginAnim != null) {
            if (beginAnim.isAnimating()) {
                beginAnim.cancelAnimation();
            }
        }
    }

    /**
     * Saves the list and passes it straight to the guide panel when the panel exists.
     */
    public void setGuidelist(List<GuideTriviaBean> list) {
        guideList = list;
        if (guideLayout != null) {
            guideLayout.setData(list);
        }
    }

    /**
     * Used as the format argument of the reward text, but only in the constructor, so later
     * changes do not update the text.
     */
    public String rewardAmount = "500";
}
