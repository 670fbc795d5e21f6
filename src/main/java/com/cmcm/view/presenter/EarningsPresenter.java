/*
 * Checks for a network, then queues one earnings request through HttpManager and turns its result
 * into calls on an EarningsView. The callback's work is posted to a main-looper handler, so the
 * view is changed on the main thread whatever thread the callback runs on. EarningsMessage parses
 * the JSON reply into an EarningsBean and returns 1 on success, or 2 for an empty, malformed or
 * failed reply. The presenter shows the numbers only for result code 1 with an EarningsBean
 * object.
 */
package com.cmcm.view.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.bean.EarningsBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the user's cheez earnings (usable, today, total) and drives the earnings page: progress
 * while loading, then the numbers, or the error panel (2: no network, 3: the request failed).
 */
public class EarningsPresenter {

    public interface EarningsView {
        void showError(int error);

        void hideNoNetView();

        void showEarnings(EarningsBean bean);

        void showProgress();

        void hideProgress();

        void showContent();

        void hideContent();

        Context getHostContext();
    }

    private final EarningsView view;
    /**
     * Main-looper handler that carries request results to the view's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EarningsPresenter(EarningsView view) {
        this.view = view;
    }

    public void loadEarnings() {
        // Without a network no request is sent: the content is hidden and error 2 is shown.
        if (!NetworkUtil.isNetworkAvailable(view.getHostContext())) {
            view.hideContent();
            view.showError(2);
            return;
        }
        view.hideNoNetView();
        view.showProgress();
        HttpManager.getInstance().add(new EarningsMessage(new AsyncActionCallback() {
            @Override
            public void onResult(final int resultCode, final Object obj) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.hideProgress();
                        // Any other code, or a missing or different result object, hides the
                        // content and shows error 3.
                        if (resultCode == 1 && obj instanceof EarningsBean) {
                            view.showContent();
                            view.showEarnings((EarningsBean) obj);
                        } else {
                            view.hideContent();
                            view.showError(3);
                        }
                    }
                });
            }
        }));
    }

    /** The earnings summary: data.usable, data.today and data.total in cheez. */
    static class EarningsMessage extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * The callback is attached before build() assembles the request.
         */
        EarningsMessage(AsyncActionCallback callback) {
            super(false);
            setCallback(callback);
            build();
        }

        @Override
        protected String getBaseUrl() {
            return ServerAddressUtils.SERVER + "/income/info";
        }

        @Override
        protected String getPostTextParam() {
            // Supplies no POST text and, below, no query parameters of its own.
            return null;
        }

        @Override
        protected Map<String, String> getGetTextParam() {
            return new HashMap<String, String>();
        }

        @Override
        protected int onRawResultContent(String result) {
            // An empty reply, a status other than 200, a missing data object and unparsable JSON
            // all return 2.
            if (TextUtils.isEmpty(result)) {
                return 2;
            }
            try {
                JSONObject object = new JSONObject(result);
                if (object.optInt("status") != 200) {
                    return 2;
                }
                JSONObject data = object.optJSONObject("data");
                if (data == null) {
                    return 2;
                }
                // Missing fields read as 0 through optLong. Example:
                // {"status":200,"data":{"usable":5}} gives usable 5, today 0 and total 0.
                EarningsBean bean = new EarningsBean();
                bean.setUsableCheez(data.optLong("usable"));
                bean.setTodayCheez(data.optLong("today"));
                bean.setTotalCheez(data.optLong("total"));
                // Returns 1 with the bean stored as the result object; loadEarnings shows earnings
                // only for code 1 with an EarningsBean.
                setResultObject(bean);
                return 1;
            } catch (JSONException e) {
                return 2;
            }
        }
    }
}
