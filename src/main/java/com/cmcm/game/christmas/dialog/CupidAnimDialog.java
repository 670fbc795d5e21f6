/*
 * Plays a cupid frame animation, then shows a reward prompt whose button tries to claim the reward
 * with a roll-and-request flow. onCreate inflates the award view from a stub and hides it. show
 * starts the animation and swaps the two views 6200 ms later. A winning roll of 1 to 1000 against
 * the message's chance asks the server and stores the returned exp or gold total. A losing roll
 * delivers an empty result after a delay. Dismissal releases the animation view and stops the
 * button spin.
 */
package com.cmcm.game.christmas.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.game.christmas.message.TempletGrabRewardMessage;
import com.cmcm.game.christmas.message.TempletRewardMsgContent;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.view.SingleLineTextView;
import com.torrovex.cmvideo.chat.frame.FrameAnimationView;

import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class CupidAnimDialog extends ChristmasDialog implements View.OnClickListener {

    FrameAnimationView cupidView;
    FrameLayout awardView;
    private ImageView rewardImage;
    private SingleLineTextView clickButton;
    private ObjectAnimator rotateAnimator;

    private String rewardIdx;
    private int rewardType;
    private String messageKey;
    private int successChance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_cupid_anim);
        cupidView = (FrameAnimationView) findViewById(R.id.cupid_view);
        cupidView.setVisibility(View.VISIBLE);
        // Both callbacks are empty; the swap to the award view runs on the fixed delay in show
        // instead.
        cupidView.setOnCompletionListener(new FrameAnimationView.OnCompletionListener() {
            @Override
            public final void onCompletion() {

            }

            @Override
            public final void onStart() {

            }
        });
        // rewardImage and clickButton live in the stub's layout, so they are looked up only after
        // inflate.
        awardView = (FrameLayout)((ViewStub)findViewById(R.id.dialog_award_view)).inflate();

        rewardImage = (ImageView) findViewById(R.id.rewardImage);
        clickButton = (SingleLineTextView) findViewById(R.id.click_btn);
        clickButton.setOnClickListener(this);
        // All three types use the same image; other types keep the layout's image.
        switch (rewardType) {
            case 1:
                rewardImage.setImageResource(R.drawable.templet_step_one_reward);
                break;
            case 2:
                rewardImage.setImageResource(R.drawable.templet_step_one_reward);
                break;
            case 3:
                rewardImage.setImageResource(R.drawable.templet_step_one_reward);
                break;
            default:
                break;
        }
        // Hidden until the delayed swap in show.
        awardView.setVisibility(View.GONE);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DimenUtils.getScreenWidth();
        lp.height = DimenUtils.getScreenHeight();
        window.setAttributes(lp);
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so cupidView is already set when play is
        // called.
        super.show();
        if (cupidView != null) {
            cupidView.play(ServerAddressUtils.cupidAnimPath);
        }
        // swap the cupid animation for the award view once it has played
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The swap runs after 6200 ms whether or not the dialog is still showing; the null
                // checks cover views that were never set.
                if (cupidView != null) {
                    cupidView.setVisibility(View.GONE);
                }

                if (awardView != null) {
                    awardView.setVisibility(View.VISIBLE);
                }
            }
        }, 6200);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (cupidView != null) {
            // Frees the frame animation view; resetState then re-enables the button and ends its
            // spin.
            cupidView.release();
        }
        resetState();

    }

    private void resetState() {
        clickButton.setClickable(true);
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
        }
    }

    @Override
    public void onClick(View v) {
        // Disabled until resetState, so only one roll or request is pending at a time.
        clickButton.setClickable(false);
        clickButton.setPivotX(clickButton.getWidth() / 2);
        rotateAnimator = ObjectAnimator.ofFloat(clickButton, "rotationY", 0, 360);
        rotateAnimator.setDuration(550);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
        // successChance is a chance out of 1000; only then is the server asked
        if (randomInRange(1, 1000) <= successChance) {
            Observable observable = TempletGrabRewardMessage.grabReward(rewardIdx, messageKey, rewardType).observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(new Subscriber() {
                @Override
                public final void onCompleted() {
                    resetState();
                }
                @Override
                public final void onError(Throwable e) {
                    // An error delivers nothing and closes the dialog.
                    resetState();
                    dismiss();
                }
                @Override
                public final void onNext(Object result) {
                    TempletGrabRewardMessage.RewardResult rewardResult = (TempletGrabRewardMessage.RewardResult) result;
                    // Delivered before the account is updated, and also when nothing was grabbed.
                    deliverResult(rewardResult);
                    // grabType 1 means the reward was grabbed
                    if (rewardResult != null && rewardResult.grabType == 1) {
                        switch (rewardResult.type) {
                            case 1:
                                AccountManager.getInstance().setExp(rewardResult.totalValue);
                                break;
                            // Types 2 and 3 both store the total as gold, and no star limit is
                            // checked here.
                            case 2:
                            case 3:
                                AccountManager.getInstance().setGold(rewardResult.totalValue);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

        } else {
            // A lost roll makes no request. After 1500 to 2500 ms the spin stops and a zero result
            // with grabType 0 and this dialog's type is delivered.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TempletGrabRewardMessage.RewardResult rewardResult = new TempletGrabRewardMessage.RewardResult();
                    rewardResult.type = rewardType;
                    rewardResult.grabValue = 0;
                    rewardResult.grabType = 0;
                    resetState();
                    deliverResult(rewardResult);
                }
            }, randomInRange(1500, 2500));
        }
    }

    /**
     * Both ends are included: (1500, 2500) gives nextInt(1001) + 1500, which ranges from 1500 to
     * 2500.
     */
    private static int randomInRange(int min, int max) {
        Random random = new Random(System.currentTimeMillis());
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Copies the message's index, type and chance, and passes 0 as the theme.
     */
    protected CupidAnimDialog(Context context, TempletRewardMsgContent msg, String messageKey) {
        super(context, 0);
        this.rewardIdx = msg.getIdx();
        this.rewardType = msg.getType();
        this.successChance = msg.getRand();
        this.messageKey = messageKey;
    }
}
