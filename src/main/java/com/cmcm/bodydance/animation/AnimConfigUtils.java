/*
 * Static helpers that attach preset scale, alpha and translate animations to BodyRenderBean
 * particles and set their life times, stamped with a caller-supplied start time. Default and speed
 * presets share the same pop-in curves and life time of 500. Fade-in and fade-out add alpha ramps.
 * initHotRects builds ten mirrored hot-zone particles from BodyDanceParamBean scoring bounds.
 */
package com.cmcm.bodydance.animation;

import android.content.Context;
import android.graphics.Bitmap;

import com.cmcm.bodydance.msg.bean.BodyDanceParamBean;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;
import com.cmcm.shorts.utils.DimenUtils;

import java.util.List;
import java.util.Random;

public class AnimConfigUtils {
    private static final String TAG = "AnimConfigUtils";

    public AnimConfigUtils() {
        super();
    }

    public static void configBodyTranslateAnim(BodyRenderBean renderBean, long time, int screenHeight) {
        // Travel distance over the per-unit speed. For example, bitHeight 200, screenHeight 1000,
        // increaseY -100 and speedY 0.5 give 1100/500 = 2.2. The float numerator means a zero
        // denominator yields Infinity or NaN, not an exception.
        float duration = (renderBean.getBitHeight() + screenHeight - Math.abs(renderBean.getIncreaseY())) * 1f / (screenHeight * renderBean.getSpeed().speedY);

        TranslateAnimation translateAnim = (TranslateAnimation) new TranslateAnimation().setDuration(duration);
        translateAnim.startTime = time;
        renderBean.setAnimation(translateAnim);
        StringBuilder message = new StringBuilder("  configBodyTranslateAnim  duration: "); message.append(duration); message.append("   millis: ");
        message.append(time);
    }

    public static void configDefaultAnim(BodyRenderBean renderBean, long time) {
        // Scale overshoots to 1.5 and settles at 0.9 while alpha rises from 0.3 to 1, both over
        // 0.5. The last key is repeated in each.
        ScaleAnimation scaleAnim = (ScaleAnimation)new ScaleAnimation().setValues(new float[]{1.5f, 1.2f, 0.9f, 0.9f}).setDuration(0.5f);
        scaleAnim.startTime = time;
        AlphaAnimation alphaAnim = (AlphaAnimation)new AlphaAnimation().setValues(new float[]{0.3f, 0.5f, 1f, 1f}).setDuration(0.5f);
        alphaAnim.startTime = time;
        TranslateAnimation translateAnim = (TranslateAnimation)new TranslateAnimation().setDuration(0.166666675f);
        translateAnim.startTime = time;
        // Life starts together with the animations and lasts 500.
        renderBean.setLifeStartTime(time);
        renderBean.setLifeTime(500f);
        renderBean.setAnimation(scaleAnim);
        renderBean.setAnimation(alphaAnim);
        renderBean.setAnimation(translateAnim);
    }

    public static void configFadeInAnim(BodyRenderBean renderBean, long time) {
        // resetAlphaAnim clears this flag again and removes the alpha animation added here.
        renderBean.isIncreaseLifeTime(true);

        AlphaAnimation alphaAnim = (AlphaAnimation)new AlphaAnimation().setValues(new float[]{0f, 1f}).setDuration(0.6f);
        alphaAnim.config.reverse = true;
        alphaAnim.startTime = time;
        renderBean.setAnimation(alphaAnim);
    }

    public static void configFadeOutAnim(BodyRenderBean renderBean, long now_time) {
        // The existing translate animation is removed before the fade-out scale and alpha
        // animations are added.
        renderBean.clearTranslateAnim();
        ScaleAnimation scaleAnim = (ScaleAnimation)new ScaleAnimation().setValues(new float[]{1f, 1.7f, 1f}).setDuration(0.6f);
        scaleAnim.startTime = now_time;
        AlphaAnimation alphaAnim = (AlphaAnimation)new AlphaAnimation().setValues(new float[]{1f, 0f}).setDuration(0.6f);
        alphaAnim.startTime = now_time;
        renderBean.setAnimation(scaleAnim);
        renderBean.setAnimation(alphaAnim);
        // Life time counts from life start, so ending 600 after now needs (now - start) + 600. For
        // example, start 1000 and now 1300 give 900.
        renderBean.setLifeTime(now_time - renderBean.getLifeStartTime() + 600f);
    }

    public static void configSpeedAnim(BodyRenderBean renderBean, long time) {
        // Same scale and alpha keys as configDefaultAnim, but with a longer translate duration.
        ScaleAnimation scaleAnim = (ScaleAnimation)new ScaleAnimation().setValues(new float[]{1.5f, 1.2f, 0.9f, 0.9f}).setDuration(0.5f);
        scaleAnim.startTime = time;
        AlphaAnimation alphaAnim = (AlphaAnimation)new AlphaAnimation().setValues(new float[]{0.3f, 0.5f, 1f, 1f}).setDuration(0.5f);
        alphaAnim.startTime = time;
        TranslateAnimation translateAnim = (TranslateAnimation)new TranslateAnimation().setDuration(0.33333334f);
        translateAnim.startTime = time;
        // Unlike the default preset, this one also sets a fixed speed and zeroes both position
        // offsets.
        renderBean.setSpeed(-0.365625f, 0.084375f, 0f);
        renderBean.setIncreaseX(0f);
        renderBean.setIncreaseY(0f);
        renderBean.setLifeStartTime(time);
        renderBean.setLifeTime(500f);
        renderBean.setAnimation(scaleAnim);
        renderBean.setAnimation(alphaAnim);
        renderBean.setAnimation(translateAnim);
    }

    public static void initHotRects(Context context, List<BodyRenderBean> hotParticleList, Bitmap mainHotBm, Bitmap littleHotBm, int screenWidth, int screenHeight, int deltaPadding) {
        BodyRenderBean bm0 = new BodyRenderBean();
        BodyRenderBean bm1 = new BodyRenderBean();
        BodyRenderBean bm2 = new BodyRenderBean();
        BodyRenderBean bm3 = new BodyRenderBean();
        BodyRenderBean bm4 = new BodyRenderBean();
        BodyRenderBean bm5 = new BodyRenderBean();
        BodyRenderBean bm6 = new BodyRenderBean();
        BodyRenderBean bm7 = new BodyRenderBean();
        BodyRenderBean bm8 = new BodyRenderBean();
        BodyRenderBean bm9 = new BodyRenderBean();
        float startX;
        BodyDanceParamBean danceParam = BodyDanceParamBean.getInstance(context);
        // Without a param bean, nothing is added to the list.
        if (danceParam == null) {
            return;
        }
        // The hotTop fraction is turned into pixels, less the status bar. For example, 0.2 × 2000
        // − 50 = 350.
        float hotTopY = (danceParam.scoring.hotTop.get(0)) * ((float) screenHeight) - ((float) DimenUtils.getStatusBarHeight());
        float periodLength = danceParam.scoring.hotBottom.get(0) - danceParam.scoring.hotTop.get(0);
        // Insertion order interleaves bm6 to bm9 after bm2 to bm5, so the list index, not the
        // variable name, decides each slot.
        hotParticleList.add(bm0);
        hotParticleList.add(bm1);
        hotParticleList.add(bm2);
        hotParticleList.add(bm6);
        hotParticleList.add(bm3);
        hotParticleList.add(bm7);
        hotParticleList.add(bm4);
        hotParticleList.add(bm8);
        hotParticleList.add(bm5);
        hotParticleList.add(bm9);
        // 15dp as a fraction of screen height. For example, density 3 and height 2000 give 45/2000
        // = 0.0225.
        float littleHotRectHeightPercent = (15f * context.getResources().getDisplayMetrics().density) / ((float) screenHeight);
        // Four little rects fill the zone, and the leftover height is split into five gaps in
        // pixels. For example, a periodLength of 0.5 gives (0.5 − 0.09)/5 × 2000 = 164.
        float period = (periodLength - 4f * littleHotRectHeightPercent) / 5f * ((float) screenHeight);
        for (int i = 0; i < hotParticleList.size(); i++) {
            boolean isReversed;
            Bitmap srcBm;
            float left;
            float top;
            int index = i % 2;
            // i/2 is the row: row 0 holds the two main rects and rows 1 to 4 hold the little ones.
            int index2 = i / 2;
            if(index != 0) {
                isReversed = true;
            }
            else {
                isReversed = false;
            }

            if(i < 2) {
                srcBm = mainHotBm;
                top = hotTopY;
                left = periodLength;
            }
            else {
                srcBm = littleHotBm;
                left = littleHotRectHeightPercent;
                // Using the numbers above (period 164, little rect 45px, hotTopY 350), row 1 gives
                // 164 + 0 + 350 − 82 = 432 and row 2 gives 328 + 45 + 350 − 82 = 641.
                top = ((float) index2) * period + (((float) (index2 - 1)) * littleHotRectHeightPercent * ((float) screenHeight) + hotTopY) - period / 2f;
            }

            // Odd entries sit on the right edge, mirrored
            if(index == 0) {
                startX = 0f;
            }
            else {
                startX = ((float) screenWidth);
            }

            BodyRenderBean hotRect = hotParticleList.get(i);
            StringBuilder bitmapName = new StringBuilder("hotRectBean"); bitmapName.append(i); hotRect.setBitmapName(bitmapName.toString());
            hotRect.init(startX, top, srcBm, left, screenHeight, deltaPadding);
            hotRect.setMirrored(isReversed);

            // Main rects peak at 2.5. Each little rect gets a random peak in [1.5, 3.5) from a
            // fresh Random, so the peaks differ on each call.
            float max = 2.5f;
            if (i >= 2) {
                max = new Random().nextFloat() * 2.0f + 1.5f;
            }
            ScaleAnimation scaleAnim = (ScaleAnimation) new ScaleAnimation().setValues(new float[]{0.5f, max, 0.5f}).setDuration(1.0f);
            // Start time is 0 rather than a clock value, with a 0.5 to peak to 0.5 cycle over 1.0
            // and a life time of 1000.
            scaleAnim.startTime = 0;
            hotRect.setAnimation(scaleAnim);
            hotRect.setLifeTime(1000f);
        }
    }

    /**
     * Undoes configFadeInAnim: it drops the alpha animations, restores the initial alpha and
     * clears the life-time growth flag.
     */
    public static void resetAlphaAnim(BodyRenderBean renderBean) {
        renderBean.clearAlphaAnim();
        renderBean.setAlpha(renderBean.getInitialAlpha());
        renderBean.isIncreaseLifeTime(false);
    }
}
