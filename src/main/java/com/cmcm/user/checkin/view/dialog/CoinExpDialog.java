/*
 * Builds a reward dialog showing the day number and any experience gained, and reports an
 * analytics event as soon as it is built rather than when it is shown. The tag picks the button
 * text, whether the level button is visible, and which kid value goes into the report. The level
 * button reports its own click event, dismisses the dialog and opens LevelActivity.
 */
package com.cmcm.user.checkin.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.account.AccountManager;

public class CoinExpDialog extends CheckInBaseDialog {

    private CoinExpDialog(Context context) {
        super(context);
    }

    /**
     * Returns null when context is null. Tags 1, 2 and 3 are handled; any other tag keeps the
     * layout's own text and visibility and is reported with kid 2.
     */
    public static Dialog createDialog(final Context context, int day,  int exp, int tag) {
        if(context == null){
            return null;
        }
        final CoinExpDialog dialog = new CoinExpDialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_coin_exp);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.x = 0;
        attributes.y = 0;
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(attributes);

        ViewGroup expLayout = (ViewGroup) dialog.findViewById(R.id.layout_exp);
        TextView expTV = (TextView) dialog.findViewById(R.id.txt_exp);

        // Display exp
        if(exp != 0) {
            expLayout.setVisibility(View.VISIBLE);
            expTV.setText("+" + String.valueOf(exp));
        }

        // Coin views are looked up but not filled in
        dialog.findViewById(R.id.layout_coins);
        dialog.findViewById(R.id.txt_coins);

        TextView txtMsg = (TextView) dialog.findViewById(R.id.txt_day);
        // Built as "DAY " plus the number, so day 4 shows "DAY 4".
        txtMsg.setText("DAY " + String.valueOf(day));

        final TextView txtAccept = (TextView) dialog.findViewById(R.id.txt_next);

        // View Level button
        final TextView txtTop = (TextView) dialog.findViewById(R.id.txt_bottom_level);
        txtTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseTracerImpl("shorts_task_click")
                        .putString("userid2", AccountManager.getInstance().getUid())
                        .putInt("kid", 3)
                        .report();
                dialog.dismiss();
                LevelActivity.start(context, (byte) 7);
            }
        });

        // Tag 3 shows OK with the level button, tag 1 shows OK alone, and tag 2 shows the
        // watch-broadcasts text with the level button.
        if(tag == 3) {
            txtAccept.setText(R.string.ok);
            txtTop.setVisibility(View.VISIBLE);
        }else if(tag == 1) {
            txtAccept.setText(R.string.ok);
            txtTop.setVisibility(View.GONE);
        }else if(tag == 2) {
            txtAccept.setText(R.string.watch_broadcasts);
            txtTop.setVisibility(View.VISIBLE);
        }

        // Tags 1 and 2 report kid 1 and all other tags report kid 2; getcoins is always reported
        // as 0.
        if (tag == 1  || tag == 2){
            new BaseTracerImpl("shorts_task_detail")
                    .putString("userid2", AccountManager.getInstance().getUid())
                    .putInt("day", day)
                    .putInt("kid", 1)
                    .putInt("getcoins", 0)
                    .putInt("getexp", exp)
                    .report();
        } else {
            new BaseTracerImpl("shorts_task_detail")
                    .putString("userid2", AccountManager.getInstance().getUid())
                    .putInt("day", day)
                    .putInt("kid", 2)
                    .putInt("getcoins", 0)
                    .putInt("getexp", exp)
                    .report();
        }



        return dialog;
    }

    private static int kid = 2;
}
