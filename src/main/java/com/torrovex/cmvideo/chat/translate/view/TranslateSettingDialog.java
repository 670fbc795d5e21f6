/*
 * A dialog that hosts the translation language list. show() builds the dialog, allows cancel on
 * outside touch, drops the title, attaches the dismiss listener and displays it. onCreate sets the
 * layout, the centered window, the animation and the background, and finds the list and the close
 * button. The class itself reads none of the public codes, mode, textKey, adapter and defaultCode
 * fields. Because onCreate runs during show(), listView is available to the caller once show()
 * returns. getDefaultCodes supplies a built-in list of seven languages.
 */
package com.torrovex.cmvideo.chat.translate.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.translate.message.TranslateCode;

import java.util.ArrayList;

/**
 * 翻译语言选择窗口
 */
public class TranslateSettingDialog extends Dialog implements View.OnClickListener {
    public Context context;

    public ArrayList<TranslateCode> codes;
    public int mode;
    public ListView listView;
    public String textKey;
    public TranslateSettingAdapter adapter;

    private ImageView closeButton;
    public String defaultCode;

    private TranslateSettingDialog(Context context) {
        super(context, R.style.anchorDialog);
        this.context = context;
    }

    /**
     * 创建并显示弹窗
     */
    public static TranslateSettingDialog show(Context context, DialogInterface.OnDismissListener listener) {
        TranslateSettingDialog dialog = new TranslateSettingDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before show(), so the listener hears every way the dialog closes: the close button,
        // an outside touch or back.
        dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_translate_setting);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setWindowAnimations(R.style.anchor_dialog_anim);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.voice_vote_ticket_pop_bg));


        this.listView = (ListView) this.findViewById(R.id.lv_trans);
        // Null removes the separators between rows.
        this.listView.setDivider(null);

        closeButton = (ImageView) findViewById(R.id.dialog_trans_close);
        closeButton.setOnClickListener(this);
    }


    /**
     * Builds a new list on every call, so callers may change it freely. Each of the seven entries
     * carries a speech code, a text code and a display label, with "en" first.
     */
    public static ArrayList<TranslateCode> getDefaultCodes() {
        ArrayList<TranslateCode> codes = new ArrayList<TranslateCode>();
        TranslateCode code = new TranslateCode();
        code.audioCode = "en-US";
        code.textCode = "en";
        code.showText = "英语";
        codes.add(code);

        code=new TranslateCode();
        code.audioCode="cmn-Hans-CN";
        code.textCode="zh-CN";
        code.showText="汉语";
        codes.add(code);

        code=new TranslateCode();
        code.audioCode="eja-JP";
        code.textCode="ja";
        code.showText="日本の";
        codes.add(code);

        code=new TranslateCode();
        code.audioCode="ko-KR";
        code.textCode="ko";
        code.showText="韩语";
        codes.add(code);

        code=new TranslateCode();
        code.audioCode="ar-EG";
        code.textCode="ar";
        code.showText="阿拉伯";
        codes.add(code);

        code=new TranslateCode();
        code.audioCode="ru-RU";
        code.textCode="ru";
        code.showText="俄语";
        codes.add(code);

        code=new TranslateCode();
        code.audioCode="es-ES";
        code.textCode="es";
        code.showText="西班牙";
        codes.add(code);

        return codes;
    }

    @Override
    public void onClick(View v) {
        // Only the close button registers this listener, so any click it receives closes the
        // dialog.
        this.dismiss();
    }
}
