/*
 * A dialog that shows one chat message and a control to translate it into the device's language.
 * The static show() constructs and displays it, and onCreate inflates the layout and wires the
 * close and translate views. Callers assign the public fields after show() returns; originalText
 * is read only when the translate area is tapped, so it must be set by then. A tap registers this
 * dialog as the TranslateManager listener and starts a text translation. onTranslateStart dims and
 * disables the control, while showTranslation and onTranslateFailed restore it through endLoading.
 */
package com.torrovex.cmvideo.chat.translate.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.translate.ITextTranslateListener;
import com.torrovex.cmvideo.chat.translate.TranslateManager;
import com.torrovex.cmvideo.chat.translate.message.TextTranslateMessage;
import com.torrovex.cmvideo.chat.translate.message.TranslateCode;
import com.torrovex.cmvideo.chat.util.CustomToast;

/**
 * 各消息的翻译弹窗
 */
public class TranslateChatMsgDialog extends Dialog implements View.OnClickListener, ITextTranslateListener {
    private Context context;

    public TextView anchorName;
    public String anchorId;
    public TextView transMsg;
    public String originalText;

    private TextView transButton;
    private ImageView transIcon;

    private ImageView closeButton;
    private View transStartLayout;

    public String chatId;
    public String messageId;

    /**
     * Private, so instances come only from show().
     */
    private TranslateChatMsgDialog(Context context) {
        super(context, R.style.anchorDialog);
        this.context = context;
    }


    /**
     * 创建并显示弹窗
     */
    public static TranslateChatMsgDialog show(Context context) {
        TranslateChatMsgDialog dialog = new TranslateChatMsgDialog(context);
        dialog.setCanceledOnTouchOutside(true);
        // Must come before show(), because show() runs onCreate, which calls setContentView, and
        // Android requires window features to be requested before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_translate_chat_msg);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setWindowAnimations(R.style.anchor_dialog_anim);
        dialogWindow.setAttributes(lp);

        anchorName = (TextView) findViewById(R.id.tv_anchor_name);
        transMsg = (TextView) findViewById(R.id.tv_trans_msg);
        transButton = (TextView) findViewById(R.id.tv_trans_button);
        transIcon = (ImageView) findViewById(R.id.iv_tran_icon);

        closeButton = (ImageView) findViewById(R.id.dialog_anchor_close);
        closeButton.setOnClickListener(this);

        transStartLayout = findViewById(R.id.ll_trans_start);
        transStartLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
        } else if (v == transStartLayout) {
            TranslateManager manager = TranslateManager.getInstance();
            // Registers this dialog with the shared manager before starting the request, so the
            // callbacks below can reach it.
            manager.setListener(this);
            // The device locale's language code, for example "fr", is mapped to a supported
            // TranslateCode. When no match is found the target falls back to "en".
            String lan = BloodEyeApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
            TranslateCode translateCode = manager.findLanguageCode(lan);
            String code = "en";
            if (translateCode != null) {
                code = translateCode.textCode;
            }
            // The third argument is the finish flag string that the text translate request passes
            // as is_finish.
            manager.translateText(originalText, code, "0");
        }
    }


    @Override
    public void onTranslateStart() {

        transIcon.setVisibility(View.GONE);
        transButton.setText(R.string.chat_translate_chat_msg_loading);
        transStartLayout.setAlpha(0.5f);
        transStartLayout.setClickable(false);

    }


    @Override
    public void onTranslateResult(TextTranslateMessage.Result result) {
        if (result == null) {
            return;
        }

        // Statuses 0 and 2 show the translation and re-enable the control. Status 1 does nothing,
        // so the loading state stays in place. Status 3 shows the limit toast for 1000 ms and
        // cancels the manager's requests without calling endLoading. Any other status is ignored.
        switch (result.status) {
            case 0:
            case 2:
                showTranslation(result);
                break;
            case 1:
                break;
            case 3:
                CustomToast.show(context, R.string.chat_translate_text_limit_tip, 1000);
                TranslateManager.getInstance().cancelRequests();
            default:
                break;

        }
    }

    /**
     * Replaces the shown message with the translated text and then makes the control tappable
     * again.
     */
    private void showTranslation(TextTranslateMessage.Result result) {
        transMsg.setText(result.translatedText);
        endLoading();
    }

    @Override
    public void onTranslateFailed() {
        endLoading();
    }

    /**
     * Undoes onTranslateStart, so the user can translate again.
     */
    private void endLoading() {
        transButton.setText(R.string.chat_translate_chat_msg_trans);
        transIcon.setVisibility(View.VISIBLE);
        transStartLayout.setAlpha(1f);
        transStartLayout.setClickable(true);
    }
}
