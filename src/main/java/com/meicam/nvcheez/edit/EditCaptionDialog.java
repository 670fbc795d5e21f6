/*
 * A full-screen dialog fragment that hosts an EditCaptionLayout for typing a caption. newInstance
 * stores the activity, and showDialog adds the fragment through that activity's fragment manager
 * on the first call. Later calls re-show the dialog the fragment already has. Each time the dialog
 * is shown, it opens the keyboard and applies any EditTextInfo passed to setEditText beforehand,
 * which puts the layout in edit mode. The back key and the layout's own buttons all close through
 * the layout's resetData. closeDialog dismisses the dialog and drops the pending info.
 */
package com.meicam.nvcheez.edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cmcm.shorts.R;

public class EditCaptionDialog extends DialogFragment {

    public EditActivity m_activity;
    public EditCaptionLayout m_layoutCaption;
    private EditTextInfo mEditTextInfo;

    /**
     * The activity kept here is what showDialog uses to reach the support fragment manager, so
     * instances should come from this factory rather than the bare constructor.
     */
    public static EditCaptionDialog newInstance(EditActivity activity) {
        EditCaptionDialog dialog = new EditCaptionDialog();
        dialog.m_activity = activity;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog exists, so the CaptionDialog theme is applied when
        // the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.CaptionDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to happen before the dialog's content is set, which is why it
        // runs in onCreateView and not later.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setOnKeyListener(onKeyListener);
        Window window = getDialog().getWindow();
        // A transparent background, zero decor padding and MATCH_PARENT size together let the
        // inflated layout cover the whole window with no frame.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // onShow fires after onViewCreated has assigned m_layoutCaption, and it fires again on
        // every re-show. Each appearance therefore reopens the keyboard and reapplies a pending
        // EditTextInfo, if one is set.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                m_layoutCaption.showInput(true);
                if (mEditTextInfo != null){
                    m_layoutCaption.setEditText(mEditTextInfo);
                }
            }
        });
        return inflater.inflate(R.layout.nv_dialog_edit_caption, container, false);
    }

    /**
     * Consumes only the ACTION_DOWN of Back while the dialog is showing. Instead of the default
     * cancel, it runs the layout's reset, which hides the keyboard and reports quitting after a
     * delay. Every other key, and the Back up event, returns false.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                if (getDialog() != null && getDialog().isShowing()){
                    m_layoutCaption.resetData();
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        m_layoutCaption = (EditCaptionLayout) view.findViewById(R.id.caption_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().setCancelable(true);
        // Cancelable for Back, but a tap outside the window does not close it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    public void showDialog()
    {
        final Dialog dialog = this.getDialog();
        if(dialog == null){
            // The tag "captionDialog" identifies the fragment in the activity's fragment manager;
            // after the first show, getDialog is non-null and the else branch is taken.
            show(m_activity.getSupportFragmentManager(), "captionDialog");
        }else{
            dialog.show();
        }
    }

    public void closeDialog()
    {
        final Dialog dialog = this.getDialog();
        if (dialog != null)
            dialog.dismiss();
        // Cleared so the next onShow does not reapply an old caption, which would put the layout
        // back into edit mode.
        mEditTextInfo = null;
    }

    public void setEditText(EditTextInfo info){
        mEditTextInfo = info;
    }
}
