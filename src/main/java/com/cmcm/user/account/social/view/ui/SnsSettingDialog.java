/*
 * Builds and shows a bottom-anchored, full-width settings sheet for one linked social account,
 * with up to three rows: disconnect, toggle visibility and cancel. The constructor sets up the
 * window and attaches one shared click listener to every row. It then picks which rows are visible
 * from the account and the current login, and shows itself. A click on the disconnect or
 * visibility row sends the change to the SnsBindPresenter singleton with the caller's callback, so
 * results reach the caller through that callback. Every row then closes the sheet.
 */
package com.cmcm.user.account.social.view.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.IBindPresenter;
import com.cmcm.user.account.social.presenter.SnsBindPresenter;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;
import com.cmcm.user.account.social.presenter.phone.PhoneBindPresenter;
import com.cmcm.user.account.social.presenter.twitter.TwitterBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.presenter.util.TransferUtil;
import com.cmcm.user.account.social.presenter.youtube.YoutubeBindPresenter;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;

public class SnsSettingDialog extends Dialog {
    private Context context = null;
    private SnsAccountBO accountBO = null;
    private IBindPresenter bindPresenter = null;
    private AsyncActionCallback asyncCallback = null;

    private ViewGroup disconnectLayout = null;
    private ViewGroup privateLayout = null;
    private ViewGroup cancelLayout = null;
    private TextView privateText = null;
    private boolean hideDisconnect;

    /**
     * With a null context, account or presenter the constructor returns right after super. The
     * fields stay null, no content view is set and the dialog is never shown. The callback alone
     * may be null.
     */
    public SnsSettingDialog(Context ctx, SnsAccountBO snsAccount, IBindPresenter presenter, AsyncActionCallback callback, boolean hideDisconnect) {
        super(ctx, R.style.PhoneEmailDialog);
        if (null == ctx) {
            return;
        }
        if (null == snsAccount) {
            return;
        }
        if (null == presenter) {
            return;
        }
        this.context = ctx;
        this.accountBO = snsAccount;
        this.bindPresenter = presenter;
        this.asyncCallback = callback;
        this.hideDisconnect = hideDisconnect;

        // Android requires this before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_sns_setting);

        setCanceledOnTouchOutside(true);

        // Anchors the window to the bottom edge with no offset, spanning the full width and only
        // as tall as its rows.
        Window localWindow = getWindow();

        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();

        localWindow.setGravity(Gravity.BOTTOM);

        localLayoutParams.x = 0;
        localLayoutParams.y = 0;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        localWindow.setAttributes(localLayoutParams);

        // One listener serves all three rows, switching on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                switch (view.getId()) {
                    case R.id.layout_disconnect: {
                        if (null != bindPresenter) {
                            // The presenter field is only checked for null here. The unbind itself
                            // goes through the SnsBindPresenter singleton, and the field's
                            // concrete type only picks the report below.
                            SnsBindPresenter.getInstance().editBind(accountBO.isPublic, "2", accountBO, asyncCallback);
                            // The presenter's class picks the first report argument: Twitter 1,
                            // YouTube 2, Instagram 3, Facebook 4, Phone 5, each with status type
                            // 2. Any other presenter sends no report.
                            if (SnsSettingDialog.this.bindPresenter instanceof TwitterBindPresenter) {
                                int statusType = 2;
                                IBindPresenter.reportShortsConnected(1, statusType);
                            } else if (SnsSettingDialog.this.bindPresenter instanceof YoutubeBindPresenter) {
                                int statusType = 2;
                                IBindPresenter.reportShortsConnected(2, statusType);
                            } else if (SnsSettingDialog.this.bindPresenter instanceof InstagramBindPresenter) {
                                int statusType = 2;
                                IBindPresenter.reportShortsConnected(3, statusType);
                            } else if (SnsSettingDialog.this.bindPresenter instanceof FacebookBindPresenter) {
                                int statusType = 2;
                                IBindPresenter.reportShortsConnected(4, statusType);
                            } else if (SnsSettingDialog.this.bindPresenter instanceof PhoneBindPresenter) {
                                int statusType = 2;
                                IBindPresenter.reportShortsConnected(5, statusType);
                            }
                        }
                        // Dismisses only while the host is an Activity that is not finishing and
                        // the sheet is still showing. The same guard ends every branch.
                        if ((SnsSettingDialog.this.context != null) && (SnsSettingDialog.this.context instanceof Activity) && (!((Activity) SnsSettingDialog.this.context).isFinishing()) && (SnsSettingDialog.this.isShowing())) {
                            SnsSettingDialog.this.dismiss();
                        }
                        break;
                    }
                    case R.id.layout_private: {
                        // Toggles visibility: an account whose isPublic is "1" is sent "2", and
                        // any other value is sent "1". For example, isPublic "0" takes the else
                        // branch and requests "1".
                        if (accountBO.isPublic.equals("1")) {
                            SnsBindPresenter.getInstance().editBind("2", accountBO.snsUid, accountBO, asyncCallback);
                        } else {
                            // Only this branch updates the row label before the request; the sheet
                            // is dismissed right after in either case.
                            privateText.setText(R.string.set_as_public);
                            SnsBindPresenter.getInstance().editBind("1", accountBO.snsUid, accountBO, asyncCallback);
                        }
                        if ((SnsSettingDialog.this.context != null) && (SnsSettingDialog.this.context instanceof Activity) && (!((Activity) SnsSettingDialog.this.context).isFinishing()) && (SnsSettingDialog.this.isShowing())) {
                            SnsSettingDialog.this.dismiss();
                        }
                        break;
                    }
                    case R.id.layout_select_cancel: {
                        if ((SnsSettingDialog.this.context != null) && (SnsSettingDialog.this.context instanceof Activity) && (!((Activity) SnsSettingDialog.this.context).isFinishing()) && (SnsSettingDialog.this.isShowing())) {
                            SnsSettingDialog.this.dismiss();
                        }
                        break;
                    }
                }
            }
        };

        disconnectLayout = ((ViewGroup) findViewById(R.id.layout_disconnect));
        disconnectLayout.setOnClickListener(listener);

        // hideDisconnect wins over everything. Otherwise the row is made visible when the current
        // login type value is 108, or when this account's snsName differs from the name
        // TransferUtil gives for the login type code. If neither holds, the row keeps whatever
        // visibility the layout declares.
        if (hideDisconnect) {
            disconnectLayout.setVisibility(View.GONE);
        } else if (AccountManager.getInstance().getCurrentAccount().loginType.value == 108) {
            disconnectLayout.setVisibility(View.VISIBLE);
        } else if (!accountBO.snsName.equals(TransferUtil.codeToSnsName(AccountManager.getInstance().getCurrentAccount().loginType.value + ""))) {
            disconnectLayout.setVisibility(View.VISIBLE);
        }

        privateLayout = ((ViewGroup) findViewById(R.id.layout_private));
        privateLayout.setOnClickListener(listener);
        privateText = ((TextView) findViewById(R.id.txt_private));

        // Phone and Email accounts never get the visibility row made visible here. For other
        // accounts the label offers the opposite of the current state: "only you can see" when
        // isPublic is "1", otherwise "public".
        if (!accountBO.snsName.equals(SocialConst.SnsName.Phone.name) && !accountBO.snsName.equals(SocialConst.SnsName.Email.name)) {
            privateLayout.setVisibility(View.VISIBLE);
            if (accountBO.isPublic.equals("1"))
                privateText.setText(R.string.set_as_only_you_can_see);
            else
                privateText.setText(R.string.set_as_public);
        }

        cancelLayout = ((ViewGroup) findViewById(R.id.layout_select_cancel));
        cancelLayout.setOnClickListener(listener);

        // Shows itself only when the context is a live Activity and the sheet is not already up,
        // so constructing the dialog is enough to display it.
        if (null != this.context &&
                (this.context instanceof Activity) &&
                (!(((Activity) this.context).isFinishing())) &&
                (!isShowing())) {
            show();
        }
    }
}
