/*
 * Fetches the wheel list from ServerAddressUtils.wheelListUrl without parameters of its own and
 * turns the JSON reply into a WheelListBean. The constructor sets the callback and then calls
 * build(). onRawResultContent is where the reply comes back. When the top-level status is 200, it
 * fills the bean's scalar fields and its three lists from the data object, stores the bean with
 * setResultObject and returns 1. Any other status, an empty reply or malformed JSON returns 2.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.pullnew.bean.BitWheelInfo;
import com.cmcm.pullnew.bean.FinaInfo;
import com.cmcm.pullnew.bean.PickUpBean;
import com.cmcm.pullnew.bean.WheelListBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelListMsg extends SessionManager.BaseSessionHttpMsg2 {

    public WheelListMsg(AsyncActionCallback callback) {
        super(false);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.wheelListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // Returning null adds no query parameters for this request.
        return null;
    }

    @Override
    public String getPostTextParam() {
        // Returning null as well: the list is requested without a body.
        return null;
    }

    @Override
    public int onRawResultContent(String resultContent) {
        // A null or empty reply skips parsing and falls through to return 2.
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int status = jsonObject.optInt("status");
                // Only a top-level status of 200 produces a bean. A missing status reads as 0
                // through optInt and, like any other value, ends in 2.
                if (status == 200) {
                    WheelListBean wheelListBean = new WheelListBean();
                    JSONObject object = jsonObject.optJSONObject("data");
                    // If data is absent, the empty bean is still stored and the call still reports
                    // 1.
                    if (object != null) {
                        // optString turns a missing key into an empty string and turns a number
                        // into its text, so a numeric 5 is stored as "5".
                        wheelListBean.day_max = object.optString("day_max");
                        wheelListBean.day_count = object.optString("day_count");
                        wheelListBean.fina = object.optString("fina");
                        wheelListBean.cos_need = object.optString("cos_need");
                        wheelListBean.box_count = object.optString("box_count");
                        wheelListBean.isFree = object.optString("is_free");
                        JSONArray arrayList = object.optJSONArray("list");
                        if (arrayList != null) {
                            for (int i = 0; i < arrayList.length(); i++) {
                                // getJSONObject throws JSONException when an element is not an
                                // object. That aborts the whole parse and returns 2, and the bean
                                // with the items already added is never stored.
                                JSONObject obj = arrayList.getJSONObject(i);
                                if (obj != null) {
                                    // Each wheel slot keeps id, name, image and value as strings
                                    // and type as an int, which is 0 when absent. Slots are added
                                    // in array order.
                                    BitWheelInfo info = new BitWheelInfo(obj.optString("id"),
                                            obj.optString("name"),
                                            obj.optString("image"),
                                            obj.optString("value"),
                                            obj.optInt("type"));
                                    wheelListBean.list.add(info);
                                }
                            }
                        }
                        JSONArray arrayBox = object.optJSONArray("box");
                        if (arrayBox != null) {
                            for (int j = 0; j < arrayBox.length(); j++) {
                                JSONObject obj = arrayBox.getJSONObject(j);
                                if (obj != null) {
                                    // Entries of box become PickUpBean objects in pickList, in the
                                    // same order as the array.
                                    PickUpBean pickUpBean = new PickUpBean(obj.optString("id"),
                                            obj.optString("threshold"),
                                            obj.optString("money"),
                                            obj.optString("status"),
                                            obj.optString("money_unit"),
                                            obj.optString("money_unit_text")
                                    );
                                    wheelListBean.pickList.add(pickUpBean);
                                }
                            }
                        }
                        JSONArray arrayFina = object.optJSONArray("fina_info");
                        if (arrayFina != null) {
                            for (int j = 0; j < arrayFina.length(); j++) {
                                JSONObject obj = arrayFina.getJSONObject(j);
                                if (obj != null) {
                                    // Entries of fina_info become FinaInfo objects carrying the
                                    // money, money_unit, money_unit_text and logo strings.
                                    FinaInfo finaInfo = new FinaInfo(obj.optString("money"),
                                            obj.optString("money_unit"),
                                            obj.optString("money_unit_text"),
                                            obj.optString("logo")
                                    );
                                    wheelListBean.finaInfoList.add(finaInfo);
                                }
                            }
                        }
                    }
                    setResultObject(wheelListBean);
                    return 1;
                }
            } catch (JSONException e) {
                // A parse failure is only logged, and control reaches the final return 2.
                e.printStackTrace();
            }
        }
        return 2;
    }
}
