/*
 * Runs paged music searches by keyword. requestData builds the query map for BaseListPresenter,
 * which calls buildMessage to create a MusicSearchMessage with no extra map.
 */
package com.meicam.nvcheez.music.presenter;

import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.meicam.nvcheez.music.message.MusicSearchMessage;

import java.util.HashMap;
import java.util.Map;

public class MusicSearchPresenter extends BaseListPresenter {
    public MusicSearchPresenter(IListDisplay listDisplay) {
        super(listDisplay);
    }

    public void requestData(boolean isRefresh, final String keyword) {
        // The keyword goes into the map as given, with the page size fixed at 20. isRefresh is
        // passed to the base class unchanged.
        super.requestData(isRefresh, new HashMap<String, String>() {
            {
                put("keyword",keyword);
                put("pageSize","20");
            }
        });
    }

    @Override
    public SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> param, int api, AsyncActionCallback callback) {
        return new MusicSearchMessage(api,callback,param,null);
    }
}
