/*
 * Receives the icon-list reply and replays the listed viewers into the chat fragment as join
 * entries. The state machine is reached through a weak reference, so once it has been collected
 * the reply is dropped. The work is posted to the main thread, where it sets the viewer count and
 * raises the shared joinedCount once per listed entry.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;
import com.torrovex.cmvideo.chat.request.result.IconListResult;

import java.lang.ref.WeakReference;

public final class IMStateMachine$5 implements AsyncActionCallback {
    final IMStateMachine machine;
    final WeakReference reference;

    public IMStateMachine$5(IMStateMachine machine, WeakReference ref) {
        this.machine = machine;
        this.reference = ref;
    }

    @Override
    public final void onResult(int status, final Object extra) {
        final IMStateMachine stateMachine = (IMStateMachine)reference.get();
        if (stateMachine == null) {
            return;
        }
        // Only status 1 carrying an IconListResult is handled; any other status or payload is
        // dropped without a trace.
        if (status == 1 && null != extra && (extra instanceof IconListResult)) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    IconListResult result = (IconListResult) extra;
                    if (result.isSuccess() && result.data != null) {
                        // The shown count is one less than the reported count, e.g. a count of 12
                        // displays 11.
                        stateMachine.chatFragment.setViewerCountsInternal(result.getCount() - 1);
                        for (IconListResult.Data data : result.data) {
                            JoinChatroomMsgContent content = new JoinChatroomMsgContent(data.nickname, data.face, data.uid, data.type, data.verify_type, data.contribute, 0);
                            // This counter is the same one the join-event handler compares against
                            // 100 to decide between full and compact join entries.
                            stateMachine.joinedCount++;
                            stateMachine.chatFragment.onJoinChatroomState(content, true);
                        }
                    }
                }
            });
        }
    }
}
