/*
 * Builds and caches a recharge screen that shows the current account's gold balance and a set of
 * payment channel buttons. On the first call it inflates the layout into rootView, hides each
 * channel whose remote config flag is not 1, and wires the click handlers; later calls reuse that
 * same view. The back button asks the hosting RechargActivity to finish with a false result, and
 * the googlePay button hands off to googlePayListener. The other four buttons each build a pay URL
 * ending in a type parameter and open it with an ACTION_VIEW intent.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

public class NewRechargeFragment extends BaseFragment {
    /**
     * Type codes sent as the type query parameter of the pay URL, one for each of the four
     * URL-based channel buttons: phone, ATM, alfamartPay and pay711.
     */
    static String PAY_TYPE_PHONE = "31";
    static String PAY_TYPE_ATM = "32";
    static String PAY_TYPE_ALFAMART = "33";
    static String PAY_TYPE_711 = "34";
    private ImageView titleBack;
    private TextView coinsText;
    private FrameLayout googlePay, phone, pay711, alfamartPay, atmPay;
    /**
     * The cached inflated layout. Once it is non-null, later onCreateView calls skip inflation,
     * balance text and listener setup, and return the same view.
     */
    private View rootView;
    /**
     * Set from outside the fragment. While it is null, tapping googlePay does nothing.
     */
    public OnGoogleClick googlePayListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything inside this block runs once per fragment instance, so the balance shown is
        // the value read at first creation and is not refreshed on later calls.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.fragment_new_recharge, null);
            titleBack = (ImageView) rootView.findViewById(R.id.title_back);
            coinsText = (TextView) rootView.findViewById(R.id.coins_text);
            phone = (FrameLayout) rootView.findViewById(R.id.phone);
            googlePay = (FrameLayout) rootView.findViewById(R.id.google_pay);
            pay711 = (FrameLayout) rootView.findViewById(R.id.pay_711);
            alfamartPay = (FrameLayout) rootView.findViewById(R.id.alfamart_pay);
            atmPay = (FrameLayout) rootView.findViewById(R.id.ATM_pay);
            // Precondition: AccountManager must have a current account, because its gold field is
            // read directly. Concatenating with an empty string turns the number into the
            // displayed text.
            coinsText.setText(AccountManager.getInstance().getCurrentAccount().gold + "");
            // hide every pay channel that the cloud config does not enable
            if (1 != CloudConfigExtra.getIntValue(Integer.valueOf(2), "recharge_channels", "recharge_channels_android", 0)) {
                // Only a config value of exactly 1 keeps the button visible. Any other value, such
                // as 0 or 2, leaves googlePay gone, and the four checks below follow the same rule
                // with their own keys.
                googlePay.setVisibility(View.GONE);
            }
            if (1 != CloudConfigExtra.getIntValue(Integer.valueOf(2), "recharge_channels", "recharge_channels_phone", 0)) {
                phone.setVisibility(View.GONE);
            }
            if (1 != CloudConfigExtra.getIntValue(Integer.valueOf(2), "recharge_channels", "recharge_channels_711", 0)) {
                pay711.setVisibility(View.GONE);
            }
            // The key for this channel is spelled recharge_channels_afamart, so the config must
            // use that exact name for alfamartPay to stay visible.
            if (1 != CloudConfigExtra.getIntValue(Integer.valueOf(2), "recharge_channels", "recharge_channels_afamart", 0)) {
                alfamartPay.setVisibility(View.GONE);
            }
            if (1 != CloudConfigExtra.getIntValue(Integer.valueOf(2), "recharge_channels", "recharge_channels_bank", 0)) {
                atmPay.setVisibility(View.GONE);
            }

            titleBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity returns null once the fragment is detached, and the check skips
                    // the call then. The cast requires the host to be a RechargActivity, or it
                    // throws ClassCastException.
                    if (getActivity() != null) {
                        ((RechargActivity) getActivity()).finishWithResult(false);
                    }
                }
            });
            googlePay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (googlePayListener != null) {
                        googlePayListener.onGooglePayClick();
                    }
                }
            });
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type is fixed for each handler. The chain below compares it with the
                    // four codes, so for this button the URL ends with &type= followed by
                    // PAY_TYPE_PHONE.
                    String type = PAY_TYPE_PHONE;
                    // The base is ServerAddressUtils.PAY_URL with the common parameters appended.
                    // When CommonConflict.useQaServer is true, a fixed QA address with the same
                    // common parameters is used instead. The type is joined with & rather than ?,
                    // so the base must already hold a query part for the result to be well formed.
                    String baseUrl = Commons.appendCommonParams(ServerAddressUtils.PAY_URL);
                    if (CommonConflict.useQaServer) {
                        baseUrl = Commons.appendCommonParams("http://qa.pay.example/app/pay");
                    }

                    String url =null;

                    if (PAY_TYPE_PHONE.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_PHONE;
                    } else if (PAY_TYPE_711.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_711;
                    } else if (PAY_TYPE_ALFAMART.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ALFAMART;
                    } else if (PAY_TYPE_ATM.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ATM;
                    }
                    // Makes sure Uri.parse gets a non-null string, since Uri.parse throws on null.
                    if (url == null) {
                        url = "";
                    }
                    // getContext returns null when the fragment is not attached, and then the tap
                    // does nothing.
                    Context context = getContext();
                    if (context != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // Starting an activity from a non-Activity context needs
                        // FLAG_ACTIVITY_NEW_TASK. With an Activity context the viewer opens in the
                        // current task.
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        // resolveActivity returns null when no installed app can handle the URL.
                        // In that case the tap silently does nothing instead of throwing
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(context.getPackageManager()) != null){
                            context.startActivity(intent);
                        }
                    }
                }
            });
            pay711.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the phone handler, but the type is fixed to PAY_TYPE_711, so
                    // the second branch matches and the URL ends with &type= plus that code.
                    String type = PAY_TYPE_711;
                    String baseUrl = Commons.appendCommonParams(ServerAddressUtils.PAY_URL);
                    if (CommonConflict.useQaServer) {
                        baseUrl = Commons.appendCommonParams("http://qa.pay.example/app/pay");
                    }

                    String url =null;

                    if (PAY_TYPE_PHONE.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_PHONE;
                    } else if (PAY_TYPE_711.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_711;
                    } else if (PAY_TYPE_ALFAMART.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ALFAMART;
                    } else if (PAY_TYPE_ATM.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ATM;
                    }
                    if (url == null) {
                        url = "";
                    }

                    Context context = getContext();
                    if (context != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        // Same resolve check as the phone handler: with no handler app, nothing is
                        // started.
                        if (intent.resolveActivity(context.getPackageManager()) != null){
                            context.startActivity(intent);
                        }
                    }
                }
            });
            alfamartPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the phone handler, but with PAY_TYPE_ALFAMART, so the third
                    // branch builds the URL.
                    String type = PAY_TYPE_ALFAMART;
                    String baseUrl = Commons.appendCommonParams(ServerAddressUtils.PAY_URL);
                    if (CommonConflict.useQaServer) {
                        baseUrl = Commons.appendCommonParams("http://qa.pay.example/app/pay");
                    }

                    String url =null;

                    if (PAY_TYPE_PHONE.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_PHONE;
                    } else if (PAY_TYPE_711.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_711;
                    } else if (PAY_TYPE_ALFAMART.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ALFAMART;
                    } else if (PAY_TYPE_ATM.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ATM;
                    }
                    if (url == null) {
                        url = "";
                    }

                    Context context = getContext();
                    if (context != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        if (intent.resolveActivity(context.getPackageManager()) != null){
                            context.startActivity(intent);
                        }
                    }
                }
            });
            atmPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the phone handler, but with PAY_TYPE_ATM, so only the last
                    // branch matches and builds the URL.
                    String type = PAY_TYPE_ATM;
                    String baseUrl = Commons.appendCommonParams(ServerAddressUtils.PAY_URL);
                    if (CommonConflict.useQaServer) {
                        baseUrl = Commons.appendCommonParams("http://qa.pay.example/app/pay");
                    }

                    String url =null;

                    if (PAY_TYPE_PHONE.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_PHONE;
                    } else if (PAY_TYPE_711.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_711;
                    } else if (PAY_TYPE_ALFAMART.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ALFAMART;
                    } else if (PAY_TYPE_ATM.equals(type)){
                        url = baseUrl+"&type="+PAY_TYPE_ATM;
                    }
                    if (url == null) {
                        url = "";
                    }

                    Context context = getContext();
                    if (context != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        if (intent.resolveActivity(context.getPackageManager()) != null){
                            context.startActivity(intent);
                        }
                    }
                }
            });

        }
        // Returns the cached view on every call, so the view's state and listeners carry over
        // between calls.
        return rootView;
    }
    /**
     * Lets the host handle the googlePay tap itself, because that channel has no URL flow in this
     * fragment.
     */
    public interface OnGoogleClick{
        void onGooglePayClick();
    }
}
