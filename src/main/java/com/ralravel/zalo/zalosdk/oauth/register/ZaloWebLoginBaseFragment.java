/*
 * Base fragment that binds to its host Activity as a listener and forwards UI events and login
 * results to it. onAttach casts the context to the listener interface and stores it; if the cast
 * fails, only an error is logged and the field keeps its earlier value. For that reason every
 * forwarding method checks for null first. onDetach clears the field, so calls made after
 * detaching are dropped silently. setKeyboardDismissOnTouch lets a subclass make one view of its
 * layout hide the soft keyboard when touched.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

public class ZaloWebLoginBaseFragment extends Fragment {

    /**
     * Host set in onAttach and cleared in onDetach; null while detached or when a host that does
     * not implement the interface is attached first.
     */
    protected ZaloWebLoginBaseFragmentListener listener;

    public static interface ZaloWebLoginBaseFragmentListener {
        void onClose();
        void onBack();
        void setTitle(String title);
        void onRegister();
        void onForgotPassword();
        void onLoginSuccess(String message, String uid);
        void onLoginResult(int errorCode, long uid, String code,  int zprotect, String displayName, boolean backAction);
        void showDialog(Activity activity, WebLoginActivity.OnDialogClickListener listener, String title, String message, String yesLabel,String noLabel, String neutralLabel);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ZaloWebLoginBaseFragmentListener) context;
        } catch (ClassCastException e) {
            Log.logError(context.getClass().getSimpleName() + " must implement " + ZaloWebLoginBaseFragmentListener.class.getSimpleName());
        }

    }

    /**
     * relativeId is looked up as an "id" resource, and a result of 0 or less attaches nothing. The
     * touch listener returns false, so the touch is not consumed and still reaches the view's
     * normal handling after the keyboard is hidden.
     */
    public final void setKeyboardDismissOnTouch(View view, String relativeId) {
        int mainViewId = Utils.getResourceId(getActivity(), relativeId, "id");
        if (mainViewId > 0) {
            View v = view.findViewById(mainViewId);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View p_v, MotionEvent p_event) {
                    Utils.hideKeyboard(ZaloWebLoginBaseFragment.this.getActivity());
                    return false;
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    protected final void onBackPressed() {
        if (listener != null) {
            listener.onBack();
        }
    }

    protected final void onClosePressed() {
        if (listener != null) {
            listener.onClose();
        }
    }

    protected final void onLoginSuccess(String uid, String code) {
        if (listener != null) {
            listener.onLoginSuccess(uid, code);
        }
    }

    protected final void onRegisterPressed() {
        if (listener != null) {
            listener.onRegister();
        }
    }

    protected final void onForgotPasswordPressed() {
        if (listener != null) {
            listener.onForgotPassword();
        }
    }

    protected final void setTitle(String title) {
        if (listener != null) {
            listener.setTitle(title);
        }
    }

    /**
     * The register flow's results all pass through here: -1 for a page load error, 203 from the
     * pre-check request, and the values parsed from the redirect URL.
     */
    protected final void notifyLoginResult(int error_code, long uid, String code, int zprotect, String displayName, boolean back) {
        if (this.listener != null) {
            this.listener.onLoginResult(error_code, uid, code, zprotect, displayName, back);
        }
    }

}
