/*
 * Gives BaseListPresenter one IncomeListMessage per page, for the uid AccountManager holds at the
 * moment that page is built. IncomeListMessage sets the income endpoint and turns each JSON list
 * item into an IncomeBean.
 */
package com.cmcm.view.presenter;

import android.os.Parcelable;

import com.cmcm.bean.IncomeBean;
import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * Pages of the logged-in user's income records, one request per page.
 */
public class IncomePresenter extends BaseListPresenter {

    public IncomePresenter(IListDisplay display) {
        super(display);
    }

    @Override
    protected SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> headers, int page,
                                                              AsyncActionCallback callback) {
        // The headers argument is not passed on; the uid is read again for every page.
        return new IncomeListMessage(AccountManager.getInstance().getUid(), page, callback);
    }

    /** The income list, paged like the spending list; each item is a title, a cheez amount and a time. */
    static class IncomeListMessage extends ListBaseMessage {

        IncomeListMessage(String uid, int page, AsyncActionCallback callback) {
            super(uid, page, callback);
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.SERVER + "/income/list";
        }

        @Override
        public Parcelable buildBean(JSONObject object) {
            // Missing fields give 0 for the time and an empty string for the amount and title; the
            // amount is kept as the text of gold.
            IncomeBean bean = new IncomeBean();
            bean.setTime(object.optLong("time"));
            bean.setCheezNum(object.optString("gold"));
            bean.setTitle(object.optString("title"));
            return bean;
        }
    }
}
