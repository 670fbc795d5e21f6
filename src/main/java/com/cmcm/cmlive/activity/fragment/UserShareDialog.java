/*
 * Shows the user share panel as an untitled dialog docked full-width along the bottom of the
 * screen. It hosts a UserShareFragment in its content container and removes that fragment when the
 * dialog is dismissed.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

public class UserShareDialog extends DialogFragment {
    UserShareFragment shareFragment;

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, and that
        // happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialog_user_share, null);
        rootView.setPadding(0, 0, 0, 0);

        // fromType is set before the transaction is committed, so the child already has it when
        // its own onCreateView runs.
        shareFragment = new UserShareFragment();
        shareFragment.fromType = UserShareFragment.FromType.FROM_USER_PAGE;
        getChildFragmentManager().beginTransaction().replace(R.id.user_share_content,shareFragment).commit();

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Context context = getContext();
        // The loading indicator is hidden and the child removed only when the host is a
        // BaseActivity; otherwise the child stays attached.
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).hideLoading();
            getChildFragmentManager().beginTransaction().remove(shareFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window attributes are applied in onStart, once the dialog exists; BOTTOM gravity with
        // MATCH_PARENT width docks it across the bottom edge.
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setBackgroundDrawableResource(R.drawable.bg_dialog_user_share_mypage);
            dialogWindow.setAttributes(lp);
        }
    }
}
