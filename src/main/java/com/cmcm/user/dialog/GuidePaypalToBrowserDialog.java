/*
 * Cash-style dialog whose confirm action sends the user to the recharge link in an external
 * browser. That link is built from cloud config plus the common parameters. Both confirm and
 * dismiss close the dialog. Closing it also drops the context reference.
 */
package com.cmcm.user.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.util.CloudConfigDefine;

public class GuidePaypalToBrowserDialog extends CashDialog {
    private static String logTag = "GuidePaypal";

    class GuideCallBack implements CashDialogCallBack {
        GuideCallBack() {
        }

        @Override
        public final void onConfirm() {
            // open the recharge page in an external browser
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(Commons.appendCommonParams(CloudConfigDefine.getRechargeLink())));
            // FLAG_ACTIVITY_NEW_TASK is what startActivity needs when called from a
            // context that is not an Activity.
            if (!(GuidePaypalToBrowserDialog.this.context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // If no app can handle the link, nothing is launched, but the dialog is still closed.
            if (intent.resolveActivity(GuidePaypalToBrowserDialog.this.context.getPackageManager()) != null) {
                GuidePaypalToBrowserDialog.this.context.startActivity(intent);
            }
            // It has to come after startActivity, because dismiss clears the context this method
            // uses.
            GuidePaypalToBrowserDialog.this.dismiss();
        }

        @Override
        public final void onDismissed() {
            GuidePaypalToBrowserDialog.this.dismiss();
        }
    }

    public GuidePaypalToBrowserDialog(Context context) {
        super(context);
        inflateContent(R.layout.dialog_guild_paypal);
        setConfirmText();
        this.callBack = new GuideCallBack();
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // After dismissal the dialog holds no context, so nothing may use it once it is closed.
        this.context = null;
    }
}
