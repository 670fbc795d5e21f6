/*
 * Turns a group-list result into the detail of its first group. On status 1 with a non-empty List,
 * it calls GroupPresenter.getGroupInfo with the first entry's userId and passes the returned
 * GroupDetailBo to the wrapped callback with status 1. Every other outcome reaches the wrapped
 * callback as status 2 with null.
 */
package com.cmcm.letter.Presenter;

import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.List;

final public class FirstGroupCallback implements AsyncActionCallback {
    final GroupPresenter gp;
    final AsyncActionCallback callback;

    public FirstGroupCallback(GroupPresenter gp, AsyncActionCallback callback) {
        this.gp = gp;
        this.callback = callback;
    }

    @Override
    public void onResult(int acitonId, Object result) {
        // Any status other than 1, or a non-List result, ends here without a second request.
        if (acitonId != 1 || ! (result instanceof List)) {
            callback.onResult(2, null);
            return ;
        }
        List<GroupDetailBo> groups = (List<GroupDetailBo>)result;
        if ( groups == null || groups.size() <= 0) {
            callback.onResult(2, null);
            return ;
        }

        String firstGroupId = groups.get(0).mGroupUserInfo.userId;
        GroupPresenter.getGroupInfo(firstGroupId, new AsyncActionCallback() {
            @Override
            public void onResult(int acitonId, Object result) {
                if (acitonId != 1 || result == null || ! (result instanceof GroupDetailBo)) {
                    callback.onResult(2,null);
                } else {
                    callback.onResult(1, result);
                }
            }
        });
    }
}
