/*
 * Shows a reward prompt for one reward message and lets the user tap a button to try to claim it.
 * The constructors copy the message's index, type and chance into fields. onCreate picks the image
 * and text by type, onShow drops the type 3 image into place, and onClick rolls a number against
 * the chance. A winning roll asks the server through TempletGrabRewardMessage and writes the
 * returned total into AccountManager. A losing roll builds an empty result after a delay. Both of
 * these pass a RewardResult to deliverResult and call resetState to stop the spinning button,
 * while an error dismisses instead.
 */
package com.cmcm.game.christmas.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.christmas.message.TempletGrabRewardMessage;
import com.cmcm.game.christmas.message.TempletRewardMsgContent;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.view.SingleLineTextView;
import com.torrovex.cmvideo.chat.util.CustomToast;

import java.util.Random;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ChristmasAwardDialog extends ChristmasDialog implements DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * Copied from the reward message; successChance is compared against a roll from 1 to 1000 in
     * onClick.
     */
    private String rewardIdx;
    private int rewardType;
    private String messageKey;
    private int successChance;
    private boolean host;

    private ChristmasAwardDialog(Context context) {
        super(context, R.style.christmasRewardDialog);
    }

    private ChristmasAwardDialog(Context context, String rewardIdx, int type, int rand, String messageKey, boolean host) {
        this(context);
        this.rewardIdx = rewardIdx;
        this.messageKey = messageKey;
        this.successChance = rand;
        this.rewardType = type;
        this.host = host;
    }

    /**
     * Unpacks the message so the private constructor holds only plain values; isHost picks the
     * host or audience text for type 3.
     */
    public ChristmasAwardDialog(Context context, TempletRewardMsgContent msg, String messageKey, boolean isHost) {
        this(context, msg.getIdx(), msg.getType(), msg.getRand(), messageKey, isHost);
    }

    private ImageView rewardImage;
    private SingleLineTextView clickButton;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator translateAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_christmas_reward);
        // Registering here still catches the first showing, because Dialog.show runs onCreate
        // before it reports the dialog as shown.
        setOnShowListener(this);

        rewardImage = (ImageView) findViewById(R.id.rewardImage);
        clickButton = (SingleLineTextView) findViewById(R.id.click_btn);
        clickButton.setOnClickListener(this);
        TextView rewardContent = (TextView) findViewById(R.id.reward_content);
        // Types 1 and 2 share the normal text with different images, and type 3 also chooses its
        // text by host. Any other type leaves the layout's own image and text.
        switch (rewardType) {
            case 1:
                rewardImage.setImageResource(R.drawable.planet_step_one_reward);
                rewardContent.setText(BloodEyeApplication.getInstance().getString(R.string.planet_reward_normal));
                break;
            case 2:
                rewardImage.setImageResource(R.drawable.planet_step_two_reward);
                rewardContent.setText(BloodEyeApplication.getInstance().getString(R.string.planet_reward_normal));
                break;
            case 3:
                rewardImage.setImageResource(R.drawable.templet_step_one_reward);
                rewardContent.setText(BloodEyeApplication.getInstance().getString(host ? R.string.planet_reward_host_step_three : R.string.planet_reward_audience_step_three));
                break;
            default:
                break;
        }
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sized to the full screen width and height.
        lp.width = DimenUtils.getScreenWidth();
        lp.height = DimenUtils.getScreenHeight();
        window.setAttributes(lp);
    }

    /**
     * Re-enables the button and stops its spin. The completion, error, loss and dismiss paths all
     * call it, so it must stay harmless when called more than once.
     */
    private void resetState() {
        clickButton.setClickable(true);
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.end();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        resetState();
        // Nulled after cancel so this check does nothing on a second dismissal and the next onShow
        // builds a fresh animator.
        if (translateAnimator != null) {
            translateAnimator.cancel();
            translateAnimator = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Disabled first so a second tap cannot start another roll or request while one is
        // pending; resetState enables it again.
        clickButton.setClickable(false);
        // With the pivot at half the width, rotationY spins the button about its centre. One turn
        // takes 550 ms and repeats until resetState ends it.
        clickButton.setPivotX(clickButton.getWidth() / 2);
        rotateAnimator = ObjectAnimator.ofFloat(clickButton, "rotationY", 0, 360);
        rotateAnimator.setDuration(550);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();

        // successChance is a chance out of 1000; only then is the server asked
        if (randomInRange(1, 1000) <= successChance) {
            // Observed on the main thread so the callbacks can touch views and the account.
            Observable observable = TempletGrabRewardMessage.grabReward(rewardIdx, messageKey, rewardType).observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(new Subscriber() {
                @Override
                public final void onCompleted() {
                    resetState();
                }
                @Override
                public final void onError(Throwable e) {
                    // An error delivers no result and closes the dialog.
                    resetState();
                    dismiss();
                }
                @Override
                public final void onNext(Object result) {
                    TempletGrabRewardMessage.RewardResult rewardResult = (TempletGrabRewardMessage.RewardResult) result;
                    // The result goes out before the account is updated, and also when grabType is
                    // not 1.
                    deliverResult(rewardResult);
                    // grabType 1 means the reward was grabbed
                    if (rewardResult != null && rewardResult.grabType == 1) {
                        switch (rewardResult.type) {
                            case 1:
                                AccountManager.getInstance().setExp(rewardResult.totalValue);
                                break;
                            case 2:
                                // For example, with 340 stars and a grab of 20 the sum is 360,
                                // which is over 350, so the toast shows. The total from the server
                                // is stored either way.
                                if (rewardResult.grabValue + AccountManager.getInstance().getCurrentAccount().star > 350) {
                                    CustomToast.show(getContext(), R.string.task_star_done_limit, 3000);
                                }
                                AccountManager.getInstance().setStar(rewardResult.totalValue);
                                break;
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
            // A lost roll makes no request. After a random 1500 to 2500 ms it stops the spin and
            // delivers a zero result of the same type with grabType 0.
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
     * Returns a value from min to max with both ends included. nextInt(max - min + 1) gives 0 to
     * max - min before min is added, so (1, 1000) yields 1 to 1000. Each call makes a new Random
     * seeded with the current time.
     */
    private static int randomInRange(int min, int max) {
        Random random = new Random(System.currentTimeMillis());
        return random.nextInt(max - min + 1) + min;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (rewardType == 3 && rewardImage != null) {
            // The image starts above its place by half the content height plus 75 dp. With a
            // content height of 1600 px and 3 px per dp, that is 800 + 225 = 1025 px, and it falls
            // to 0 over 500 ms with acceleration.
            int translationY = DimenUtils.getContentHeight() / 2 + DimenUtils.dpToPx(75f);
            translateAnimator = ObjectAnimator.ofFloat(rewardImage, View.TRANSLATION_Y, -translationY, 0);
            translateAnimator.setDuration(500);
            translateAnimator.setInterpolator(new AccelerateInterpolator());
            translateAnimator.start();
        }
    }
}
