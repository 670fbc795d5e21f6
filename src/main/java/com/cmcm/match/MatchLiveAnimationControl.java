/*
 * Drives the match screen's animations from one shared instance. Three methods play a one-shot
 * frame animation on an image view and, once the summed frame durations have passed, either swap
 * in a final icon or hide the view. playHeartAnimation marks an animation as running and stores a
 * title view and an image view; playMatchAnimation hides them if it runs before that state is
 * cleared, 2 s after the heart animation ends. startRotatingText owns a Timer that puts a random
 * string from a list into a text view every 5 s.
 */
package com.cmcm.match;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.LowMemImageView;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MatchLiveAnimationControl {
    /**
     * Created when the class loads; getInstance builds a new one only if this is null.
     */
    private static MatchLiveAnimationControl instance = new MatchLiveAnimationControl();
    /**
     * True from playHeartAnimation until the delayed cleanup after its heart animation, or until
     * playMatchAnimation resets it.
     */
    private boolean animating = false;
    private TextView titleView = null;
    private LowMemImageView imageView = null;
    /**
     * Only one rotation timer is kept; starting a new rotation cancels the previous one.
     */
    private Timer timer;

    private MatchLiveAnimationControl(){

    }

    public static MatchLiveAnimationControl getInstance(){
        if (instance == null) {
            instance = new MatchLiveAnimationControl();
        }
        return instance;
    }


    /**
     *添加列表ICO动画
     * */
    public final void playFirstListAnimation(final LowMemImageView view) {
        // The drawable resource must be an AnimationDrawable, or the cast fails.
        view.setImageResource(R.drawable.a_match_button_first_list);
        AnimationDrawable animationDrawable = (AnimationDrawable)view.getDrawable();
        animationDrawable.setOneShot(true);
        animationDrawable.start();

        int duration = 0;
        // Total play time is the sum of the frame durations; for example, 12 frames of 40 ms give
        // 480 ms before the static liked icon replaces the animation.
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i ++) {
            duration  += animationDrawable.getDuration(i);
        }

        // Handler() binds to the calling thread's looper, so these methods must run on a thread
        // that has a looper, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setImageResource(R.drawable.live_match_liked_ico);
            }
        }, duration);
        return;
    }

    public final void playSecondListAnimation(final LowMemImageView view, final AsyncActionCallback callback) {
        view.setImageResource(R.drawable.a_match_button_seconde_list);
        AnimationDrawable animationDrawable = (AnimationDrawable)view.getDrawable();
        animationDrawable.setOneShot(true);
        animationDrawable.start();

        int duration = 0;
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i ++) {
            duration  += animationDrawable.getDuration(i);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setImageResource(R.drawable.live_match_matched_ico);
                // The callback must be non-null, and it receives result 1 only after the matched
                // icon is shown.
                callback.onResult(1, null);
            }
        }, duration);
        return;
    }

    /**
     *播放第一次点赞的飞心动画
     * */
    public final void playHeartAnimation(TextView title, LowMemImageView image, final View heart, Context context) {
        animating = true;
        // A null title or image keeps whatever view an earlier call stored.
        if (title != null) {
            titleView = title;
        }
        if (image != null) {
            imageView = image;
        }
        final Animation animation = AnimationUtils.loadAnimation(context,R.anim.scale_match_first_heart);
        heart.setAnimation(animation);
        animation.start();
        heart.setVisibility(View.VISIBLE);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                heart.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Cleanup waits 2 s after the animation ends, then hides the heart and clears the
                // shared state that playMatchAnimation checks.
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        heart.clearAnimation();
                        animation.cancel();
                        heart.setVisibility(View.GONE);
                        animating = false;
                        // Both stored views are cleared here.
                        titleView = null;
                        imageView = null;
                    }
                }, 2000);

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });
    }




    /**
     * 播放匹配成功的心型动画
     * */
    public final void playMatchAnimation(final LowMemImageView view) {
        // The stored views are hidden only while the heart animation still counts as running.
        if (animating && titleView != null) {
            titleView.setVisibility(View.GONE);
        }

        if (animating && imageView != null) {
            imageView.setVisibility(View.GONE);
        }

        // Only the flag is reset here; titleView and imageView stay set until the heart cleanup
        // clears them.
        animating = false;
        view.setVisibility(View.VISIBLE);
        view.setImageResource(R.drawable.a_match_button_match_list);
        AnimationDrawable animationDrawable = (AnimationDrawable)view.getDrawable();
        animationDrawable.setOneShot(true);
        animationDrawable.start();

        int duration = 0;
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i ++) {
            duration  += animationDrawable.getDuration(i);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, duration);
        return;
    }


    public final void startRotatingText(boolean start, final TextView text, final List<String> texts) {
        // Any other call, including start with a null view or list, stops and drops the current
        // timer.
        if (start && text!= null && texts != null) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Timer tasks run on the timer's own thread, so the text update is
                            // posted to the main thread; texts must be non-empty because
                            // nextInt(0) throws.
                            int index = new Random().nextInt(texts.size());
                            text.setText("" + texts.get(index));
                        }
                    });
                }
            };

            // The first update runs immediately, then repeats every 5000 ms.
            timer.schedule(timerTask, 0, 5000);
        }else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }

}
