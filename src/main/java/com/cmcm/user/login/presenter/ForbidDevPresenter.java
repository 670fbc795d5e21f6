/*
 * Asks the server whether this device is banned and records the answer in the device_forbidden
 * boolean preference.
 */
package com.cmcm.user.login.presenter;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.model.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ForbidDevPresenter {

    /**
     * Holds the most recent request; each call replaces it.
     */
    private LoginManager.DeviceForbiddenMessage mInnerReportMessage = null;

    public final void checkDeviceForbidden() {
        mInnerReportMessage = new LoginManager.DeviceForbiddenMessage(new AsyncActionCallback() {
            @Override
            public final void onResult(final int status, final Object data) {
                // Only status 200 is handled, and data must be the JSON response text. A
                // devicesstatus of 1 sets the preference true and 0 sets it false. Any other
                // value, or a parse error, leaves the preference unchanged.
                if (status == 200) {
                    try {
                        JSONObject result = new JSONObject((String) data);
                        JSONObject dataObj = result.getJSONObject("data");
                        String devicesstatus = dataObj.getString("devicesstatus");
                        if (devicesstatus.equals("1")) {
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("device_forbidden", true);
                        } else if (devicesstatus.equals("0")) {
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref("device_forbidden", false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (mInnerReportMessage != null) {
            // Hands the request to HttpManager's queue.
            HttpManager.getInstance().add(mInnerReportMessage);
        }
    }
}
