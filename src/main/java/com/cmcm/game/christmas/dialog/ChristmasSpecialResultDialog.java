/*
 * Shows the outcome of a type 3 reward grab. onCreate picks the image by grabType, then a second
 * switch sets visibility and text, with no luck icon. Any other type or a null result leaves the
 * layout as inflated. Both buttons dismiss.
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

public class ChristmasSpecialResultDialog extends ChristmasDialog implements View.OnClickListener {

    private ImageView resultImage;

    private ImageView noValueImage;

    private TextView resultValue;
    
    private TextView resultContent;

    private TempletGrabRewardMessage.RewardResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_christmas_special_result);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        resultImage = (ImageView) findViewById(R.id.result_image);
        resultValue = (TextView) findViewById(R.id.result_value);
        noValueImage = (ImageView) findViewById(R.id.result_novalue_image);
        resultContent = (TextView) findViewById(R.id.result_content);
        // only the type 3 reward is shown here; grabType 1 means grabbed
        if (result != null && result.type == 3) {
            // grabType 0 and 2 both count as nothing won and share the no-result image.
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
            // Visibility is set apart from the image choice; a grabType outside 0 to 2 changes
            // neither.
            switch (result.grabType) {
                case 0:
                case 2:
                    noValueImage.setVisibility(View.VISIBLE);
                    resultContent.setText(R.string.reward_result_no);
                    resultImage.setVisibility(View.GONE);
                    resultValue.setVisibility(View.GONE);
                    break;
                case 1:
                    noValueImage.setVisibility(View.GONE);
                    resultImage.setVisibility(View.VISIBLE);
                    resultValue.setVisibility(View.VISIBLE);
                    // The won amount prefixed with "+", for example "+20".
                    resultValue.setText("+" + result.grabValue);
                    resultContent.setText(R.string.reward_result);
                    break;
                default:
                    break;
            }
        }
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Wraps the content width; the height comes from result_dialog_special_height.
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.result_dialog_special_height);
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

    /**
     * Takes the result before the context, and passes 0 as the theme to ChristmasDialog instead of
     * a named style.
     */
    protected ChristmasSpecialResultDialog(TempletGrabRewardMessage.RewardResult result, Context context) {
        super(context, 0);
        this.result = result;
    }
}
