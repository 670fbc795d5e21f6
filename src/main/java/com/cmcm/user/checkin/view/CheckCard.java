/*
 * Custom card view for one day of the seven-day check-in strip. The cardType attribute chooses the
 * layout (11 gives the large one, anything else the small one). The day attribute sets the shown
 * number, and days 3 and 7 also get a distinct icon. setState switches the background, its alpha,
 * the next marker and the tick icon for each state. On days 3 and 7 it can also start a looping
 * rotating light animation, which cancelAnimation stops.
 */
package com.cmcm.user.checkin.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class CheckCard extends FrameLayout {

    private Context context;
    private TextView expText;
    private ImageView okIcon;
    private ImageView giftIcon;
    private FrameLayout background;
    private LinearLayout expLayout;
    private TextView dayNumber;
    private FrameLayout nextLayout;
    /**
     * Day number from the day XML attribute, default 1; stays 0 when the card is built with the
     * one-argument constructor.
     */
    private int day;
    //当前状态 ：
    //1：以前已经签到过 2：今天已经签到过
    //3：今天没签到 4：以后的天数 5：初始状态
    private int state = 5;
    /**
     * Read from attribute index 1, default 11; stays 0 with the one-argument constructor, so that
     * path inflates the small layout.
     */
    private int cardType;
    private TypedArray styledAttrs;
    private ObjectAnimator rotationAnim, reverseRotationAnim,
            lightScaleYAnim, lightScaleXAnim, lightScaleYAnim2, lightScaleXAnim2;
    private ImageView lightIcon;
    private ImageView lightIcon2;
    /**
     * A single set shared by every setState call that starts the gift lights; cancelAnimation
     * cancels this same set.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private ImageView dayIcon;

    /**
     * Only inflates and binds views; the day text, day icon and initial state set in the attribute
     * constructor are skipped here.
     */
    public CheckCard(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CheckCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CheckCard);

        // Attributes are read by index, and before recycle; cardType must be known before
        // initViews chooses the layout.
        day = styledAttrs.getInt(0, 1);
        cardType = styledAttrs.getInt(1, 11);
        styledAttrs.recycle();
        initViews();

        // 设置签到天数
        dayNumber.setText(day + "");
        // Days 3 and 7 are the gift days, matching the light animation condition in setState.
        if (day == 3 || day == 7) {
            dayIcon.setImageResource(R.drawable.checkin_day3);
        }

        // 刚开始的时候 不显示礼物区域
        giftIcon.setVisibility(View.GONE);
        expLayout.setVisibility(View.VISIBLE);

        // Applies the initial state 5; the gift branch excludes state 5, so the lights start
        // hidden.
        setState(state);
    }

    /**
     * 设置经验值
     *
     * @param number
     */
    public void setExpNumber(String number) {
        expText.setText(number);
    }

    private void initViews() {
        if (cardType == 11) {
            LayoutInflater.from(context).inflate(R.layout.layout_check_card, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.layout_check_card_small, this);
        }

        expText = (TextView) findViewById(R.id.check_card_exp);
        giftIcon = (ImageView) findViewById(R.id.check_card_gift);
        background = (FrameLayout) findViewById(R.id.check_card_bg);
        expLayout = (LinearLayout) findViewById(R.id.check_card_exp_ll);
        dayNumber = (TextView) findViewById(R.id.check_card_number);
        nextLayout = (FrameLayout) findViewById(R.id.check_card_next);
        lightIcon = (ImageView) findViewById(R.id.check_card_light);
        lightIcon2 = (ImageView) findViewById(R.id.check_card_light2);
        okIcon = (ImageView) findViewById(R.id.check_card_ok);
        dayIcon = (ImageView) findViewById(R.id.imageView);
    }

    /**
     * 设置状态
     *
     * @param state
     */
    public void setState(int state) {
        // Lights start only on days 3 and 7, when the new state is neither 1 nor 5 and the
        // previous state is 5, 4 or 3. For example, day 3 going from 5 to 3 starts them, while a
        // card going from 2 to 2 hides them.
        if (state != 1 && state != 5 && ((this.state == 5 && (day == 3 || day == 7)) || (this.state == 4 && (day == 3 || day == 7)) || (this.state == 3 && (day == 3 || day == 7)))) {
            //设置礼物动画
            lightIcon.setVisibility(View.VISIBLE);
            lightIcon2.setVisibility(View.VISIBLE);

            rotationAnim = ObjectAnimator.ofFloat(lightIcon, "rotation", 0, 45, 0, -45, 0);
            reverseRotationAnim = ObjectAnimator.ofFloat(lightIcon2, "rotation", 0, -45, 0, 45, 0);

            // Start and end values are equal, so these hold a fixed stretch of 1.7 vertically and
            // 1.3 horizontally rather than animating it.
            lightScaleYAnim = ObjectAnimator.ofFloat(lightIcon, "scaleY", 1.7f, 1.7f);
            lightScaleXAnim = ObjectAnimator.ofFloat(lightIcon, "scaleX", 1.3f, 1.3f);

            lightScaleYAnim2 = ObjectAnimator.ofFloat(lightIcon2, "scaleY", 1.7f, 1.7f);
            lightScaleXAnim2 = ObjectAnimator.ofFloat(lightIcon2, "scaleX", 1.3f, 1.3f);

            rotationAnim.setRepeatCount(ValueAnimator.INFINITE);
            reverseRotationAnim.setRepeatCount(ValueAnimator.INFINITE);
            rotationAnim.setDuration(5000);
            reverseRotationAnim.setDuration(5000);

            animatorSet.play(rotationAnim).with(reverseRotationAnim).with(lightScaleYAnim).with(lightScaleXAnim).with(lightScaleYAnim2).with(lightScaleXAnim2);
            // Duration set on the set overrides each child's duration, so all six run for 5000 ms.
            animatorSet.setDuration(5000);
            animatorSet.start();
        } else {
            lightIcon.setVisibility(View.GONE);
            lightIcon2.setVisibility(View.GONE);
        }

        // States 2 and 3 look the same, with the next marker shown at full opacity. State 1 dims
        // the background to 0.6 and shows the tick. States 4 and 5 hide the marker.
        switch (state) {
            case 1: //以前已经签到过

                background.setBackgroundResource(R.drawable.checkin_complete);

                nextLayout.setVisibility(View.INVISIBLE);
                background.setAlpha(0.6f);

                okIcon.setVisibility(View.VISIBLE);
                break;
            case 2: //今天已经签到过

                background.setBackgroundResource(R.drawable.live_me_icon);

                nextLayout.setVisibility(View.VISIBLE);
                background.setAlpha(1.0f);

                okIcon.setVisibility(View.GONE);
                break;
            case 3: //今天没签到

                background.setBackgroundResource(R.drawable.live_me_icon);

                nextLayout.setVisibility(View.VISIBLE);
                background.setAlpha(1.0f);

                okIcon.setVisibility(View.GONE);
                break;
            case 4: //以后的天数

                background.setBackgroundResource(R.drawable.live_me_icon);

                nextLayout.setVisibility(View.INVISIBLE);
                background.setAlpha(1.0f);

                okIcon.setVisibility(View.GONE);
                break;
            case 5: //初始状态

                background.setBackgroundResource(R.drawable.live_me_icon);

                nextLayout.setVisibility(View.INVISIBLE);
                background.setAlpha(1.0f);

                okIcon.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Stored last so that the gift check above compares against the previous state.
        this.state = state;
    }

    /**
     * 取消礼物动画
     */
    public final void cancelAnimation() {
        // Also hides both lights, so the card stays dark until a later setState meets the gift
        // condition again.
        if (animatorSet != null) {
            animatorSet.cancel();
            lightIcon.setVisibility(View.GONE);
            lightIcon2.setVisibility(View.GONE);
        }
    }
}
