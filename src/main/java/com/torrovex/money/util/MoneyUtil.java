/*
 * Binds a bank account. bindBankAccount builds a BindAccountMessage with the area, phone, bank
 * number and bank type, then queues it on the shared HttpManager. The message's constructor stores
 * those values and the callback before it calls build(). The four values go to the bind URL as
 * query parameters. onRawResultContent turns the reply's status into 1 or 2. AreaRes pairs
 * two-letter region codes with image resources.
 */
package com.torrovex.money.util;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MoneyUtil {
    /**
     * Each constant pairs a two-letter region code, such as "CA", with a drawable from R.mipmap.
     * Both fields are private and only the constructor sets them.
     */
    public enum AreaRes {
        Canada("CA", R.mipmap.area_canada),
        China("CN", R.mipmap.area_china),
        HongKong("HK", R.mipmap.area_hongkong),
        Taiwan("TW", R.mipmap.area_taiwan),
        UnitedKingdom("GB", R.mipmap.area_ukingdom),
        UnitedStates("US", R.mipmap.area_ustates);
        private String code;
        private int resId;
        AreaRes(String areaCode,int res) {
            this.code = areaCode;
            this.resId = res;
        }
    }

    static final class BindAccountMessage extends SessionManager.BaseSessionHttpMsg2 {

        private String phone;
        private String area;
        private String bankType;
        private String bankNumber;

        public BindAccountMessage(String area, String phone,String bankNumber, String bankType, AsyncActionCallback callback) {
            super(false);
            this.area = area;
            this.phone = phone;
            this.bankNumber = bankNumber;
            this.bankType = bankType;
            setCallback(callback);
            // build() runs last, so every field that getGetTextParam reads is already assigned.
            build();
        }

        @Override
        public final String getPostTextParam() {
            // There is no POST body; every value travels in the query map.
            return null;
        }

        @Override
        public final String getBaseUrl() {
            return ServerAddressUtils.bindBankAccountUrl;
        }

        @Override
        public final Map<String, String> getGetTextParam() {
            // Null arguments are stored as null entries, because HashMap accepts null values.
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("area", area);
            paramMap.put("phone", phone);
            paramMap.put("bank_number", bankNumber);
            paramMap.put("bank_type", bankType);

            return paramMap;
        }

        /**
         * The body is passed to show(); only status 200 returns 1, any other status returns 2. No
         * result object is ever set.
         */
        @Override
        public final int onRawResultContent(String content) {
            show(content);
            try {
                // optInt gives 0 when "status" is absent, so a body without a status returns 2.
                return new JSONObject(content).optInt("status") == 200 ? 1 : 2;
            } catch (JSONException e) {
                return 2;
            }
        }
    }

    /**
     * An empty type; the shown code never creates one.
     */
    public static class BindingAccountResult {
    }

    public static void bindBankAccount(String area,String phone,String bankNumber,String bankType,
                                        final AsyncActionCallback callback) {
        BindAccountMessage message = new BindAccountMessage(area,phone,bankNumber,
                bankType,callback);
        // The built message is handed to the shared HttpManager. The outcome reaches the caller
        // only through the callback the message holds.
        HttpManager.getInstance().add(message);
    }

}
