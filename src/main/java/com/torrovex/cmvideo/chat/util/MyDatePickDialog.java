/*
 * Wraps a birthday date picker dialog and a confirmation dialog, and reports the chosen date to a
 * DatePickerListener as yyyy-MM-dd text. The picker starts at 1 January 1990 and caps the date at
 * today. Its change callback copies year, month and day into fields and sets userPicked. Pressing
 * OK after a change reports at once. Pressing it without a change first asks the user to confirm
 * the untouched default, and only the confirm dialog's yes button then reports it.
 */
package com.torrovex.cmvideo.chat.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cm.common.device.DeviceUtils;
import com.cmcm.shorts.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDatePickDialog implements DialogInterface.OnCancelListener {
    /**
     * Set only by the date-changed callback and never reset, so once the user moves the picker, OK
     * skips the confirmation step.
     */
    private boolean userPicked;
    /**
     * month is zero-based as in Calendar and DatePicker; formatDate adds one.
     */
    private int year, month, day;
    private Dialog pickerDialog;
    private Dialog confirmDialog;
    private TextView confirmTitle;
    private TextView btnYes;
    private TextView btnNo;

    private Context context;
    public DatePickerListener listener;
    public View closeButton;
    private DatePicker datePicker;

    public MyDatePickDialog(Context context) {
        // HTC devices on Lollipop MR1 keep the caller's context as is and get a separate height in
        // show(). All others are wrapped in the Holo light dialog theme, which both dialogs and
        // their inflated views use.
        if (DeviceUtils.isHtc() && DeviceUtils.isLollipopMr1()) {
            this.context = context;
        } else {
            this.context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        }

        try {
            Calendar mCldr = Calendar.getInstance();
            mCldr.set(1990, 0, 1);
            year = mCldr.get(Calendar.YEAR);
            month = mCldr.get(Calendar.MONTH);
            day = mCldr.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            // Fallback start date used only if the Calendar calls above throw.
            year = 1989;
            month = 3;
            day = 6;
        }

        View pickerView = LayoutInflater.from(this.context).inflate(R.layout.layout_my_date_picker, null);
        pickerDialog = new Dialog(this.context);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickerDialog.setContentView(pickerView);
        // Touching outside does not close the picker; the confirm dialog is set the same way.
        pickerDialog.setCanceledOnTouchOutside(false);
        pickerDialog.setOnCancelListener(this);

        datePicker = (DatePicker) pickerView.findViewById(R.id.date_picker);
        // Future dates cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                MyDatePickDialog.this.year = year;
                MyDatePickDialog.this.month = monthOfYear;
                MyDatePickDialog.this.day = dayOfMonth;
                userPicked = true;
            }
        });

        closeButton = pickerView.findViewById(R.id.title_left_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without notifying the listener.
                pickerDialog.dismiss();
            }

        });

        pickerView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userPicked) {
                    // 用户未改动日期时，先弹出确认框
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy");
                    // The legacy Date constructor counts years from 1900, hence the subtraction.
                    // With the default 1990, 0, 1, this formats as Jan 01,1990 in an English
                    // locale.
                    Date curDate = new Date(year - 1900, month, day);
                    String dateString = formatter.format(curDate);
                    String confirmString = MyDatePickDialog.this.context.getString(R.string.birthday_confirm, dateString);

                    SpannableString spanString = new SpannableString(confirmString);
                    // Locates the date inside the localized sentence so only that part gets the
                    // color span.
                    int startIndex = confirmString.indexOf(dateString);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255, 255, 66, 255));
                    spanString.setSpan(colorSpan, startIndex, startIndex + dateString.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    confirmTitle.setText(spanString);

                    confirmDialog.show();

                    // The window size from dimension resources is applied after show(), as show()
                    // does for the picker.
                    Window dialogWindow = confirmDialog.getWindow();
                    dialogWindow.setBackgroundDrawable(new BitmapDrawable());
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();

                    lp.height = (int) MyDatePickDialog.this.context.getResources().getDimension(R.dimen.confirm_height);
                    lp.width = (int) MyDatePickDialog.this.context.getResources().getDimension(R.dimen.birthday_dialog_width);

                    dialogWindow.setGravity(Gravity.CENTER);
                    dialogWindow.setAttributes(lp);
                } else {
                    // Reached only after a change, so the picked values are reported without a
                    // prompt.
                    pickerDialog.dismiss();
                    if (listener != null) {
                        listener.onDatePicked(formatDate());
                    }
                }
            }
        });

        View confirmView = LayoutInflater.from(this.context).inflate(R.layout.layout_birthday_confirm, null);
        confirmDialog = new Dialog(this.context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(confirmView);
        confirmDialog.setCanceledOnTouchOutside(false);

        confirmTitle = (TextView) confirmView.findViewById(R.id.title);
        btnNo = (TextView) confirmView.findViewById(R.id.btn_no);
        btnYes = (TextView) confirmView.findViewById(R.id.btn_yes);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the picker with userPicked still false, so pressing OK again asks
                // again.
                confirmDialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialogs close before the listener receives the default date, which the user
                // accepted without changing it.
                confirmDialog.dismiss();

                pickerDialog.dismiss();
                if (listener != null) {
                    listener.onDatePicked(formatDate());
                }
            }
        });
    }

    public final void show() {
        // Repeated calls while visible do nothing, so sizing runs once per showing.
        if (pickerDialog.isShowing()) {
            return;
        }
        pickerDialog.show();

        Window dialogWindow = pickerDialog.getWindow();
        dialogWindow.setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        if (DeviceUtils.isHtc() && DeviceUtils.isLollipopMr1()) {
            lp.height = (int) context.getResources()
                    .getDimension(R.dimen.date_picker_height_for_htc);
        } else {
            lp.height = (int) context.getResources()
                    .getDimension(R.dimen.birthday_dialog_height);
        }
        lp.width = (int) context.getResources()
                .getDimension(R.dimen.birthday_dialog_width);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    public interface DatePickerListener {
        void onDatePicked(String date);
    }

    /**
     * Zero-pads month and day. For example, year 2005, month 10, day 3 gives 2005-11-03, and the
     * default gives 1990-01-01. The year is written unpadded.
     */
    public final String formatDate() {
        String monthString;
        if (month + 1 < 10) {
            monthString = "0" + String.valueOf(month + 1);
        } else {
            monthString = String.valueOf(month + 1);
        }

        String dayString;
        if (day < 10) {
            dayString = "0" + day;
        } else {
            dayString = String.valueOf(day);
        }
        return year + "-" + monthString + "-" + dayString;
    }
}
