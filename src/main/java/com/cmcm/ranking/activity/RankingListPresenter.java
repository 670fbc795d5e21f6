/*
 * Plugs the ranking list into the shared list presenter: RankingListMessage fetches each page, and
 * a response with no list data is still passed to the display when it carries a named ranking
 * entry.
 */
package com.cmcm.ranking.activity;

import android.os.Message;
import android.text.TextUtils;

import com.cmcm.bean.WrapListBean;
import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

public class RankingListPresenter extends BaseListPresenter {

    public RankingListPresenter(IListDisplay listDisplay) {
        super(listDisplay);
    }

    @Override
    public SessionManager.BaseSessionHttpMsg2 buildMessage(Map<String, String> args, int pageNum, AsyncActionCallback callback) {
        return new RankingListMessage(pageNum, callback, args);
    }

    @Override
    public void onNoDataResult(WrapListBean result) {
        // Only a RankingListResult whose ranking bean has a non-empty uname is passed on, as
        // handler message 5 with the result attached; anything else is dropped without notice.
        if (result instanceof RankingListResult) {
            RankingBean rankingBean = ((RankingListResult) result).rankingBean;
            if (rankingBean == null || TextUtils.isEmpty(rankingBean.uname)) {
                return;
            }
            Message msg = mHandler.obtainMessage();
            msg.obj = result;
            msg.what = 5;
            mHandler.sendMessage(msg);
        }
    }
}
