/*
 * Builds a centered, title-less dialog that shows a 1,000-coin message and closes when its button
 * is tapped. The constructor does all of the setup. It inflates the layout and sizes the window to
 * its content. It then assembles one styled line of text from two string resources, placed around
 * a highlighted "1,000" and a coin icon. show() only displays the dialog that the constructor
 * prepared.
 */
package com.cmcm.user.vip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class Get1000CoinDialog {
    /**
     * Public and assigned only in the constructor; show() still checks it for null before showing.
     */
    public Dialog dialog;
    TextView textView;

    public Get1000CoinDialog(Context context) {
        dialog = new Dialog(context, R.style.TransparentBgDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_1000_coin);
        Window window = dialog.getWindow();
        // The width and height are edited on the window's attributes and written back with
        // setAttributes, so the window wraps its content instead of keeping its own size.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        (dialog.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The id comes from the com.cm.crash R class, while the layout and the other resources
        // come from this module's R.
        textView = (TextView) dialog.findViewById(com.cm.crash.R.id.text);
        Drawable coinDrawable = context.getResources().getDrawable(R.drawable.live_mypage_coins_ico);
        //这里必须要设置图片大小，否则不显示
        coinDrawable.setBounds(0, 0, 55, 50);
        //要让图片替代指定的文字就用ImageSpan
        ImageSpan span = new ImageSpan(coinDrawable, ImageSpan.ALIGN_BOTTOM);
        String des1 = context.getResources().getString(R.string.vip_get_1000_dialog_des1);
        String des2 = context.getResources().getString(R.string.vip_get_1000_dialog_des2);

        SpannableString string1 = new SpannableString(des1 + " ");
        SpannableString string2;
        // The two leading spaces give the icon a character to replace. The ImageSpan covers index
        // 0 only, so the first space is drawn as the coin, aligned to the line's bottom, and the
        // second space separates the coin from des2.
        string2 = new SpannableString("  " + des2);
        string2.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableString s3 = new SpannableString("1,000 ");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFDE00"));
        s3.setSpan(colorSpan, 0, s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan(50) gives the size in pixels, not dp, so the "1,000" text has a
        // different physical size on screens of different density.
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(50);
        s3.setSpan(absoluteSizeSpan, 0, s3.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // The order of the appends sets the final text: des1, a space, the colored large "1,000 ",
        // the coin icon, a space, then des2.
        stringBuilder.append(string1).append(s3).append(string2);

        textView.setText(stringBuilder);

    }

    public final void show() {
        if (dialog != null) {
            dialog.show();
        }

    }
}
