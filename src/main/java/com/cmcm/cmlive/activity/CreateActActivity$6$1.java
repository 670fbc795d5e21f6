/*
 * Main-thread handler for a challenge search reply. It first ends every loading indicator. It then
 * stores hasnext and adds the items only for result code 1 with an ActInfo whose data is non-null
 * and whose status parses to 200. Every other outcome shows the no-result text.
 */
package com.cmcm.cmlive.activity;

final class CreateActActivity$6$1 implements Runnable {
    final CreateActActivity$6 callback;
    final int errorCode;
    final Object result;

    CreateActActivity$6$1(CreateActActivity$6 callback, int errorCode, Object result) {
        this.callback = callback;
        this.errorCode = errorCode;
        this.result = result;
    }

    @Override
    public final void run() {
        this.callback.activity.finishLoadMore();
        this.callback.activity.setLoadingMore(false);
        this.callback.activity.setLoadingVisible(false);
        if (this.errorCode == 1 && this.result != null) {
            // The cast assumes the result is an ActInfo; any other type throws ClassCastException.
            ActInfo info = (ActInfo) this.result;
            // status and hasnext are strings read with Integer.parseInt, so a non-numeric value
            // throws NumberFormatException out of run.
            if (info.data != null && Integer.parseInt(info.status) == 200) {
                this.callback.activity.hasNext = Integer.parseInt(info.hasnext);
                // A changed keyword takes a new-search path: setCreateOnly on the adapter, then
                // either the no-result text for empty data or the items. A load-more reply is only
                // appended.
                if (this.callback.activity.keywordChanged) {
                    new StringBuilder().append(this.callback.activity.keyword).append("-----改变关键词");
                    this.callback.activity.adapter.setCreateOnly();
                    if (info.data == null || info.data.size() == 0) {
                        this.callback.activity.setNoResultVisible(true);
                    } else {
                        this.callback.activity.setNoResultVisible(false);
                        this.callback.activity.adapter.addItems(info.data);
                    }
                } else {
                    new StringBuilder().append(this.callback.activity.keyword).append("-----加载更多");
                    this.callback.activity.adapter.addItems(info.data);
                }
                return;
            }
        }
        // Reached on an error code, a null result, null data or a status other than 200. hasNext
        // is left as it was.
        this.callback.activity.setNoResultVisible(true);
    }
}
