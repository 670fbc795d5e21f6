/*
 * Collects a bank account and phone in a dialog step, marks each field as filled or missing, and
 * sends a bind request with a 60-second resend countdown. onClick handles only the get-code
 * button. Outside the code step it validates both fields and updates their status icons, then
 * reports a trace event. When both fields are filled or the code step is active, it calls
 * MoneyUtil.bindBankAccount and starts CodeCountDownTimer, and the bind result is relayed to
 * handler as message 104. AreaAdapter shows each area as a short dial-code label in the collapsed
 * view and as a full row in the drop-down.
 */
package com.cmcm.user.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.money.util.BindingAccount;
import com.torrovex.money.util.MoneyUtil;

import java.util.List;

public class BindingAccountDialog extends CashDialog implements View.OnClickListener {
    /**
     * Receives the bind result as what 104, with the result code in arg1 and the payload in obj.
     */
    Handler handler;
    private TextView getCodeButton;
    private boolean isCodeStep;
    private ImageView firstStatusIcon;
    private ImageView secondStatusIcon;
    private boolean firstFilled;
    private boolean secondFilled;
    /**
     * Created on first use and reused, so a repeated click restarts the same countdown rather than
     * stacking timers.
     */
    private CodeCountDownTimer codeTimer;
    private BindingAccount account = new BindingAccount();

    public interface BindingAccountCallBack {
    }

    final class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer() {
            // 60000 ms in total, with a tick every 1000 ms.
            super(60000, 1000);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // The close button and outside taps dismiss the dialog directly, so the countdown
            // stops at its next tick once the dialog is gone.
            if (!isShowing()) {
                cancel();
                return;
            }
            BindingAccountDialog.this.getCodeButton.setEnabled(false);
            // Shows whole seconds left by integer division, e.g. 45500 ms shows 45; the button
            // stays disabled for the whole countdown.
            BindingAccountDialog.this.getCodeButton.setText(BindingAccountDialog.this.context.getString(R.string.code_time, millisUntilFinished / 1000));
        }

        @Override
        public final void onFinish() {
            // Once the 60 seconds run out, the button is re-enabled with the re-verification text.
            BindingAccountDialog.this.getCodeButton.setText(R.string.reverification);
            BindingAccountDialog.this.getCodeButton.setEnabled(true);
        }
    }

    public static class AreaAdapter extends ArrayAdapter {
        private Context context;
        private List<AreaInfo> areas;

        static final class ViewHolder {
            ImageView areaIcon;
            TextView areaName;
            TextView areaDetail;
            View divider;
            View areaChoose;

            private ViewHolder() {
            }
        }

        protected AreaAdapter() {
            super(null, 0);
        }

        public int getCount() {
            return this.areas.size();
        }

        public Object getItem(int position) {
            return this.areas.get(position);
        }

        public long getItemId(int position) {
            // The item id is the area's hashCode, so it follows AreaInfo's hashCode rather than
            // the position.
            return this.areas.get(position).hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            AreaInfo area = this.areas.get(position);
            // Inflates a new view on each call without reusing convertView; the layout root is
            // cast to TextView and shows only the dial code.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.cash_area_list_text, null);
            if (area != null) {
                ((TextView) convertView).setText(this.context.getString(R.string.add_area, area.dialCode));
            }
            return convertView;

        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            AreaInfo area = this.areas.get(position);
            ViewHolder holder;


            // Drop-down rows reuse convertView and keep their child views in a ViewHolder tag, so
            // findViewById runs only when a row is first built.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.cash_area_list, null);
                holder = new ViewHolder();
                holder.areaChoose = convertView.findViewById(R.id.area_choose);
                holder.areaIcon = (ImageView) convertView.findViewById(R.id.area_icon);
                holder.areaName = (TextView) convertView.findViewById(R.id.area_name);
                holder.areaDetail = (TextView) convertView.findViewById(R.id.area_area);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (area != null) {
                holder.areaIcon.setImageResource(area.iconResId);
                holder.areaName.setText(area.name);
                holder.areaDetail.setText(this.context.getString(R.string.add_area, area.dialCode));
                // INVISIBLE rather than GONE keeps the check mark's space, so selected and
                // unselected rows line up.
                if (area.selected) {
                    holder.areaChoose.setVisibility(View.VISIBLE);
                } else {
                    holder.areaChoose.setVisibility(View.INVISIBLE);
                }
                // The last row hides its divider; e.g. with 5 areas, position 4 returns early with
                // the divider hidden.
                if (position == this.getCount() - 1) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    return convertView;
                }
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    public void onClick(View v) {
        // Only the get-code button is handled; clicks on other views are ignored.
        if (v.getId() != R.id.account_binding_get_code) {
            return;
        }
        // Outside the code step both fields are rechecked on every click. A non-empty value shows
        // the next icon on its badge background, and an empty one shows the fail icon with no
        // background.
        if (!this.isCodeStep) {
            boolean secondFlag = true;
            this.firstFilled = !TextUtils.isEmpty(this.account.accountNumber);
            boolean isFirstFilled = this.firstFilled;
            if (this.firstStatusIcon != null) {
                if (isFirstFilled) {
                    this.firstStatusIcon.setVisibility(View.VISIBLE);
                    this.firstStatusIcon.setImageResource(R.mipmap.mine_next);
                    this.firstStatusIcon.setBackgroundResource(R.drawable.cash_notice_iv_bg);
                } else {
                    this.firstStatusIcon.setVisibility(View.VISIBLE);
                    this.firstStatusIcon.setImageResource(R.mipmap.cash_fail);
                    this.firstStatusIcon.setBackground(null);
                }
            }

            if (TextUtils.isEmpty(this.account.phone)) {
                secondFlag = false;
            }

            this.secondFilled = secondFlag;
            boolean isSecondFilled = this.secondFilled;
            if (this.secondStatusIcon != null) {
                if (isSecondFilled) {
                    this.secondStatusIcon.setVisibility(View.VISIBLE);
                    this.secondStatusIcon.setImageResource(R.mipmap.mine_next);
                    this.secondStatusIcon.setBackgroundResource(R.drawable.cash_notice_iv_bg);
                } else {
                    this.secondStatusIcon.setVisibility(View.VISIBLE);
                    this.secondStatusIcon.setImageResource(R.mipmap.cash_fail);
                    this.secondStatusIcon.setBackground(null);
                }
            }
        }
        // The code step reports one event. Otherwise an event carrying the area code joined
        // directly to the phone is reported, and only when a phone is present.
        if (this.isCodeStep) {
            new BaseTracerImpl("shorts_170007").report();
        } else if (!TextUtils.isEmpty(this.account.phone)) {
            new BaseTracerImpl("shorts_170004").set("kid", this.account.areaCode + this.account.phone).report();
        }
        // && binds tighter than ||, so this reads as both fields filled, or the code step; in the
        // code step the fill flags are not rechecked.
        if (this.secondFilled && this.firstFilled || this.isCodeStep) {
            MoneyUtil.bindBankAccount(this.account.areaCode, this.account.phone, this.account.accountNumber, this.account.accountName, new AsyncActionCallback() {
                @Override
                public final void onResult(int code, Object result) {
                    Message msg = Message.obtain();
                    msg.what = 104;
                    msg.obj = result;
                    msg.arg1 = code;
                    handler.sendMessage(msg);
                }
            });
            // The countdown starts as soon as the request is sent, before its result arrives.
            if (this.codeTimer == null) {
                this.codeTimer = new CodeCountDownTimer();
            }
            this.codeTimer.start();
        }
    }

    protected BindingAccountDialog(Context context) {
        super(context);
    }

}
