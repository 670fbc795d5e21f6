/*
 * Handles the reply that lists the chat-history segments of the current video. A status-2 JSON
 * string is parsed into segments, and their count and the video id are recorded on the segment
 * manager. The first segment is loaded at once through loadChatRecord; the rest stay queued for
 * the state machine's history-result handler, which fetches them one at a time.
 */
package com.torrovex.cmvideo.chat.activity;

import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.request.result.ChatHistorySegmentResult;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentManager;

import java.util.ArrayList;

import org.json.JSONArray;

public final class IMStateMachine$6 implements AsyncActionCallback {
   final IMStateMachine machine;

   public IMStateMachine$6(IMStateMachine machine) {
      this.machine = machine;
   }

   @Override
   public final void onResult(int status, Object obj) {
      if(status == 2 && obj instanceof String) {

         try {
            ArrayList segmentList = ChatHistorySegmentResult.parseSegments(new JSONArray((String)obj));
            ChatMsgSegmentManager.getInstance().segmentCount = segmentList.size();
            ChatMsgSegmentManager.getInstance().currentFileName = machine.videoId;
            if(segmentList.size() > 0) {
               ChatHistorySegmentResult.ChatHistorySegment segment = (ChatHistorySegmentResult.ChatHistorySegment)segmentList.get(0);
               segmentList.remove(0);
               // segments gets its own copy, so later removals from unsentSegments do not shrink
               // it; e.g. three parsed segments give segmentCount 3, with two left in each list.
               ChatMsgSegmentManager.getInstance().segments = new ArrayList(segmentList);
               ChatMsgSegmentManager.getInstance().unsentSegments = segmentList;
               machine.loadChatRecord(machine.videoId, segment.url);
               return;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

}
