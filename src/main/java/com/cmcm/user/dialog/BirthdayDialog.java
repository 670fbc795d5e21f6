/*
 * Edits gender and birthday for the current account. A date picker fills in the birthday. The save
 * button maps the gender selection to "1", "0" or "-1" and sends a copied AccountInfo to the
 * server. The dismiss listener then reports which controls were used.
 */
package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.AttribEditHelper;
import com.cmcm.user.login.view.ui.GenderSelectLayout;
import com.torrovex.cmvideo.chat.util.MyDatePickDialog;

public class BirthdayDialog implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener,
        View.OnClickListener,
        MyDatePickDialog.DatePickerListener {
    private Dialog dialog;
    private Context context;
    public interface IBirthdayCancelListener {
    }
    private TextView saveButton;
    private GenderSelectLayout genderLayout;
    private TextView birthdayText;
    private boolean datePickerShown;
    private MyDatePickDialog datePicker;
    /** gender 1 - male，0 - female，-1 - other */
    private String gender;
    private String birthday;
    /**
     * genderChanged, birthdayClicked and saveClicked are 0/1 flags that are reported when the
     * dialog is dismissed.
     */
    private int genderChanged;
    private int birthdayClicked;
    private int saveClicked;
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_birthday:
                // The picker is built once and reused on later clicks; its close button is hidden
                // each time before it is shown.
                if (!this.datePickerShown) {
                    this.datePicker = new MyDatePickDialog(this.context);
                    this.datePicker.listener = this;
                    this.datePickerShown = true;
                }

                MyDatePickDialog picker = this.datePicker;
                picker.closeButton.setVisibility(View.GONE);
                picker.show();
                this.birthdayClicked = 1;
                return;
            case R.id.txt_save:
                String gender;
                if (this.genderLayout.getGender() == GenderSelectLayout.GENDER.MALE) {
                    gender = "1";
                } else if (this.genderLayout.getGender() == GenderSelectLayout.GENDER.FEMALE) {
                    gender = "0";
                } else {
                    gender = "-1";
                }
                this.gender = gender;
                // The dialog closes before the update is sent, so the update's result is never
                // shown in it.
                this.dialog.dismiss();

                // A copy is edited, so AccountManager's current account is replaced only when the
                // update returns code 1; on failure it keeps its old values.
                AccountInfo info = AccountManager.getInstance().getCurrentAccount().copy();
                info.birthday = this.birthday;
                info.gender = this.gender;
                AttribEditHelper.updateInfo(info, new AsyncActionCallback() {
                    @Override
                    public final void onResult(int code, Object result) {
                        if (code == 1) {
                            AccountManager.getInstance().setAccountInfo(info);
                        }
                    }
                });
                this.saveClicked = 1;
                return;
            default:
                return;
        }

    }

    @Override
    public final void onDatePicked(String dateString) {
        this.birthday = dateString;
        // Once a date has been chosen, the label switches to dark gray and save is enabled.
        this.birthdayText.setTextColor(Color.rgb(51, 51, 51));
        this.birthdayText.setText(this.birthday);
        this.saveButton.setEnabled(true);
        this.saveButton.setText(R.string.edit_save);
    }

    public void onDismiss(DialogInterface dialog) {
        // Each flag is reported as 0 or 1, recording whether those controls were used before the
        // dialog closed.
        new BaseTracerImpl("shorts_prelive_data").set("gender", this.genderChanged).set("birthday", this.birthdayClicked).set("c_ok", this.saveClicked).report();
    }

    public void onCancel(DialogInterface dialog) {

    }
}
