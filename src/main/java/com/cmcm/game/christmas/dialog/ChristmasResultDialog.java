/*
 * Shows the outcome of one reward grab from a RewardResult. onCreate first picks images by reward
 * type and grab outcome. A second switch on grabType alone then sets which views are visible and
 * the text: grabType 1 shows the won image, the luck icon and a "+" value, while 0 and 2 show the
 * nothing-won image. With a null result every view keeps its layout state, and both buttons only
 * dismiss.
 */
package com.cmcm.game.christmas.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.game.christmas.message.TempletGrabRewardMessage;
import com.cmcm.shorts.R;

public class ChristmasResultDialog extends ChristmasDialog implements View.OnClickListener {

    private ImageView resultImage;
    
    private ImageView noValueImage;
    
    private TextView resultContent;

    private TempletGrabRewardMessage.RewardResult result;

    private TextView resultValue;
    private View luckIcon;

    private ChristmasResultDialog(Context context) {
        super(context, R.style.christmasResultDialog);
    }

    public ChristmasResultDialog(TempletGrabRewardMessage.RewardResult result, Context context) {
        this(context);
        this.result = result;
        // Lets the back key close the dialog.
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_christmas_result);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        resultImage = (ImageView) findViewById(R.id.result_image);
        resultValue = (TextView) findViewById(R.id.result_value);
        noValueImage = (ImageView) findViewById(R.id.result_novalue_image);
        resultContent = (TextView) findViewById(R.id.result_content);
        luckIcon = findViewById(R.id.luck_icon);
        if (result != null) {
            // grabType: 1 grabbed, 0 and 2 nothing won
            switch (result.type) {
                // On a win, type 1 shows the experience image; its value text is set by the
                // grabType switch below.
                case 1:
                    switch (result.grabType) {
                        case 0:
                        case 2:
                            noValueImage.setImageResource(R.drawable.planet_step_one_no_result);
                            break;
                        case 1:
                            resultImage.setImageResource(R.drawable.exp);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (result.grabType) {
                        case 0:
                        case 2:
                            noValueImage.setImageResource(R.drawable.planet_step_one_no_result);
                            break;
                        case 1:
                            // Set here for type 2, then set again to the same text by the grabType
                            // switch below.
                            resultValue.setText("+" + result.grabValue);
                            resultImage.setImageResource(R.drawable.live_me_icon);
                            break;
                        default:
                            break;
                    }

                    break;
                // Type 3 continues into default, which only breaks, so it ends the same way as the
                // other types.
                case 3:
                    switch (result.grabType) {
                        case 0:
                        case 2:
                            noValueImage.setImageResource(R.drawable.templet_step_one_no_result);
                            break;
                        case 1:
                            resultImage.setImageResource(R.drawable.coin);
                            break;
                        default:
                            break;
                    }

                default:
                    break;
            }
            // Runs for every type, so an unknown type still gets the visibility and text for its
            // grabType, with images left from the layout.
            switch (result.grabType) {
                case 0:
                case 2:
                    noValueImage.setVisibility(View.VISIBLE);
                    resultContent.setText(R.string.planet_reward_result_no);
                    resultImage.setVisibility(View.GONE);
                    resultValue.setVisibility(View.GONE);
                    luckIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    noValueImage.setVisibility(View.GONE);
                    luckIcon.setVisibility(View.VISIBLE);
                    resultImage.setVisibility(View.VISIBLE);
                    resultValue.setVisibility(View.VISIBLE);
                    // For example, a grabValue of 50 shows "+50".
                    resultValue.setText("+" + result.grabValue);
                    resultContent.setText(R.string.planet_reward_result);
                    break;
                default:
                    break;
            }
        }
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width follows the content, and the height is fixed by the result_dialog_height
        // dimension.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.result_dialog_height);
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.btn_ok:
                dismiss();
                break;
            default:
                break;
        }
    }
}
