/*
 * Process-wide entry point for translation. It owns a lazily created TranslateController, the
 * language code lists and the settings dialog. Text requests and cancellation go through the
 * controller when one exists. release() stops the controller, closes the dialog and drops the
 * dismiss listener.
 */
package com.torrovex.cmvideo.chat.translate;

import android.content.DialogInterface;

import com.torrovex.cmvideo.chat.translate.message.TranslateCode;
import com.torrovex.cmvideo.chat.translate.view.TranslateSettingDialog;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.ArrayList;

public class TranslateManager {

    TranslateController controller;
    private ArrayList<TranslateCode> translateCodes = null;
    public ArrayList<TranslateCode> languageCodes = null;
    public TranslateSettingDialog settingDialog;
    public DismissListener dismissListener;
    public ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock;

    /**
     * Shared dismiss listener for the settings dialog. It first frees the exclusive-dialog lock
     * held by this manager, then tells the dismiss listener.
     */
    public DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != dialogLock) {
                dialogLock.unlock(TranslateManager.this);
            }

            if (null != dismissListener) {
                dismissListener.onDismissed();
            }
        }
    };

    public interface DismissListener{
        void onDismissed();
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * initialization is thread-safe.
     */
    private static final class SingletonHolder {
        private static TranslateManager instance = new TranslateManager();
    }

    public static TranslateManager getInstance() {
        return SingletonHolder.instance;
    }

    private TranslateManager(){

    }

    /**
     * Creates the controller, and with it the worker thread, on first use. translateText and
     * cancelRequests do nothing while no controller exists.
     */
    public final void setListener(ITextTranslateListener listener){
        if (controller == null) {
            controller = new TranslateController();
        }
        controller.textListener = listener;
    }

    public final void translateText(String text, String src, String dest) {
        if (controller != null) {
            controller.translateText(text, src, dest);
        }
    }

    public final void cancelRequests() {
        if (controller != null) {
            controller.cancelRequests();
        }
    }

    /**
     * Forgets the tracked ids without cancelling them, so those requests can no longer be stopped
     * through cancelRequests.
     */
    public final void clearRequests() {
        if (controller != null) {
            controller.requestIds.clear();
        }
    }

    public final TranslateCode findLanguageCode(String name){
        return TranslateUtil.getCodeByLanguage(languageCodes, name);
    }

    /**
     * Matches by text code against translateCodes rather than languageCodes.
     */
    public final TranslateCode findCode(String name) {
        return TranslateUtil.findCode(translateCodes, name);
    }

    public final void dismissSettingDialog() {
        if (null != settingDialog) {
            settingDialog.dismiss();
            settingDialog = null;
        }
    }

    /**
     * After release, the next setListener builds a fresh controller with a new worker thread.
     */
    public final void release(){
        if(controller != null){
            controller.stop();
            controller = null;
        }

        dismissSettingDialog();

        dismissListener = null;
    }
}
