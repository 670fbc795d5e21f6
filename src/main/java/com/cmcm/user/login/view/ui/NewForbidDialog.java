/*
 * A dialog that tells the user about a forbid, with a reason, and cannot be closed with the back
 * key. Its Type chooses between an underlined appeal link (FROM_NORMAL) and an appeal number
 * (FROM_APPEALED). Views are looked up in onCreate, so the view fields stay null until the dialog
 * is first shown. The link dismisses the dialog and opens UserAppealActivity with the reason and
 * appealId, then drops the Activity reference so later taps start nothing.
 */
package com.cmcm.user.login.view.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.login.view.activity.UserAppealActivity;

public class NewForbidDialog extends Dialog {

    private ImageView closeImage;
    private TextView numberText;
    private TextView reasonText;
    private TextView linkText;
    private TextView okButton;

    private String reason = "";
    private Type type = Type.FROM_NORMAL;
    private String number;
    private Activity activity;
    private String appealId;

    public enum Type {
        FROM_NORMAL,
        FROM_APPEALED
    }

    /**
     * Private base constructor. Each public constructor picks its own theme through it.
     */
    private NewForbidDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /**
     * This uses a different style than the five-argument constructor and leaves appealId unset.
     * activity is set only when context is an Activity.
     */
    public NewForbidDialog(@NonNull Context context, String reason, Type type, String number) {
        this(context, R.style.christmasRewardDialog);
        this.reason = reason;
        this.type = type;
        this.number = number;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

    }


    /**
     * Casts context to Activity with no check, so a non-Activity context throws ClassCastException
     * here.
     */
    public NewForbidDialog(@NonNull Context context, String reason, Type type, String number, String appealId) {
        this(context, R.style.userNewForbidDiaStyle);
        this.reason = reason;
        this.type = type;
        this.number = number;
        this.appealId = appealId;
        this.activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_new_forbid);
        // With cancel turned off, the close image, the link and the OK button are the only ways to
        // dismiss.
        setCancelable(false);
        closeImage = (ImageView) this.findViewById(R.id.appeal_close_img);
        numberText = (TextView) this.findViewById(R.id.appeal_number_text);
        reasonText = (TextView) this.findViewById(R.id.appeal_forbid_reason);
        linkText = (TextView) this.findViewById(R.id.appeal_link);
        okButton = (TextView) this.findViewById(R.id.appeal_ok_button);
        closeImage.setOnClickListener(clickListener);
        linkText.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        reasonText.setText(reason);
        // A switch on a null type throws NullPointerException, and the constructors do not reject
        // null.
        switch (type) {
            case FROM_NORMAL:
                numberText.setVisibility(View.GONE);
                linkText.setVisibility(View.VISIBLE);
                //下划线文字
                linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                linkText.getPaint().setAntiAlias(true);//抗锯齿
                break;
            case FROM_APPEALED:
                numberText.setVisibility(View.VISIBLE);
                linkText.setVisibility(View.GONE);
                // Concatenating with "" means a null number is shown as the text "null".
                numberText.setText(BloodEyeApplication.getInstance().getString(R.string.new_forbid_dia_number,""+number));
                break;
            default:
                break;
        }


    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.appeal_close_img:
                    NewForbidDialog.this.dismiss();
                    break;
                case R.id.appeal_link:
                    NewForbidDialog.this.dismiss();
                    if (activity != null) {
                        // appealId is null when the four-argument constructor was used.
                        UserAppealActivity.start(activity, reason, appealId);
                        activity.overridePendingTransition(R.anim.act_appeal_show, 0);
                        // Clearing activity makes a later tap on the link only dismiss the dialog.
                        activity = null;
                    }
                    break;
                case R.id.appeal_ok_button:
                    NewForbidDialog.this.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
}
