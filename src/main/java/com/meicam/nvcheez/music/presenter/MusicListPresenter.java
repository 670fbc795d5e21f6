/*
 * Loads pages of music for one category. requestData builds the query map and hands it to
 * BaseListPresenter along with the refresh flag. The base class then calls buildMessage with an
 * api code and callback to get the MusicListMessage that performs the request.
 */
package com.meicam.nvcheez.music.presenter;

import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.meicam.nvcheez.music.message.MusicListMessage;

import java.util.HashMap;
import java.util.Map;

public class MusicListPresenter extends BaseListPresenter {
    public MusicListPresenter(IListDisplay listDisplay) {
        super(listDisplay);
    }


    public void requestData(boolean isRefresh, final String id) {
        // The anonymous HashMap fills its entries in an instance initializer that captures id. The
        // page size is fixed at 20.
        super.requestData(isRefresh, new HashMap<String, String>() {
            {
                put("categoryId",id);
                put("pageSize","20");
            }
        });
    }


    @Override
    public SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> param, int api, AsyncActionCallback callback) {
        return new MusicListMessage(api,callback,param);
    }
}
