/*
 * Parses stored chat history records, one JSON record per line, into ChatData objects, and finds
 * ranges of records around a timestamp for paging. parse takes text and splits it on CRLF, while
 * parse2 takes lines that are already split; both scale each timestamp down by 1000 and mark the
 * result with status 200. getPosInArray works on a growing list. It first appends more records,
 * from the shared ChatRecordManager or from a given segment record, when fewer than 50 remain
 * ahead of the current position. It then moves that position to match the wanted timestamp and
 * writes the range back through its array argument.
 */
package com.torrovex.cmvideo.chat.request.result;

import com.google.gson.Gson;
import com.torrovex.cmvideo.chat.util.CRLog;
import com.torrovex.cmvideo.chat.util.ChatMsgSegmentRecordData;
import com.torrovex.cmvideo.chat.util.ChatRecordManager;
import com.torrovex.db.Keepbase;

import java.util.ArrayList;

public class ChatHistoryListResult implements Keepbase {
    public int status;
    /**
     * Starts empty so that parse and parse2 can append to it directly.
     */
    public ArrayList<ChatData> arrayList = new ArrayList<>();

    public static ChatHistoryListResult parse(String result) {
        try {
            // Each CRLF-separated line must be one ChatData JSON object.
            String[] recordStr = result.split("\r\n");
            new StringBuilder("the chat list size = ").append(recordStr.length);
            CRLog.log();

            if (recordStr == null) {
                return null;
            }

            Gson gson = new Gson();
            ChatHistoryListResult res = new ChatHistoryListResult();

            for (String record : recordStr) {
                ChatData data = gson.fromJson(record, ChatData.class);
                // Integer division truncates, so 1999 becomes 1; any timestamp compared against
                // these must use the same divided scale.
                data.msgTimestamp /= 1000l;
                res.arrayList.add(data);
            }
            // Set only after every line has parsed; a single bad line makes the whole call return
            // null.
            res.status = 200;

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isSuccess() {
        return status == 200;
    }


    /**
     * Works like parse but takes lines that are already split, such as those returned by
     * readLines.
     */
    public static ChatHistoryListResult parse2(ArrayList<String> recordStr) {
        try {

            Gson gson = new Gson();
            ChatHistoryListResult res = new ChatHistoryListResult();

            for (String record : recordStr) {
                ChatData data = gson.fromJson(record, ChatData.class);
                data.msgTimestamp /= 1000l;
                res.arrayList.add(data);
            }
            res.status = 200;

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * outs is both read and written: on entry outs[2] holds the current index, and on return
     * outs[0] and outs[1] bound the range found while outs[2] holds the new position. Example with
     * timestamps 10, 20, 20, 30, v 20 and outs[2] 3: the entry 30 is above v, so the index steps
     * back over the two 20s to 1, then widens forward over equal entries to 2, giving outs 1, 2,
     * 2.
     */
    public static void getPosInArray(int[] outs, ArrayList<ChatData> arrays, long v,
                                     ChatMsgSegmentRecordData data) {
        int mid = outs[2];
        // Zeroed first, so an early return or a null list leaves a range of 0 to 0.
        outs[0] = outs[1] = 0;
        ChatRecordManager chatManager = ChatRecordManager.getInstance();
        if (arrays != null) {
            // If the index is at or past the end and there is nothing left to load, stop here.
            if (arrays.size() <= mid) {
                if (!chatManager.hasMore) {
                    return;
                }
            }
            // Load more records when fewer than 50 remain after the current position
            if (data == null) {
                // With no segment data, the shared manager's flag and reader are used; otherwise
                // the segment's own are used.
                if (ChatRecordManager.getInstance().hasMore) {
                    if (arrays.size() - mid < 50) {
                        ArrayList<String> readLines = chatManager.readLines();
                        if (readLines != null) {
                            ChatHistoryListResult result = ChatHistoryListResult.parse2(readLines);
                            if (result != null && result.isSuccess()) {
                                arrays.addAll(result.arrayList);
                            }
                        }
                    }
                }
            } else {
                if (data.hasMore) {
                    if (arrays.size() - mid < 50) {
                        ArrayList<String> readLines = data.readLines();
                        if (readLines != null) {
                            ChatHistoryListResult result = ChatHistoryListResult.parse2(readLines);
                            if (result != null && result.isSuccess()) {
                                arrays.addAll(result.arrayList);
                            }
                        }
                    }
                }
            }


            // When the entry is above v, step back only across earlier entries equal to v.
            if (mid < arrays.size() && arrays.get(mid).msgTimestamp > v) {
                for (; mid > 0; mid--) {
                    if (arrays.get(mid - 1).msgTimestamp != v) {
                        break;
                    }
                }
            } else if (mid < arrays.size() && arrays.get(mid).msgTimestamp < v) {
                while (mid + 1 < arrays.size()) {
                    if (arrays.get(mid + 1).msgTimestamp >= v) {
                        break;
                    }
                    mid++;
                }

            }

            // At the last entry the range starts from the index passed in, because outs[2] has not
            // been overwritten yet.
            if (mid == arrays.size() - 1) {
                outs[0] = outs[2];
                outs[1] = mid;
                outs[2] = mid;
            } else {
                outs[0] = mid;
                // Widen the range forward over following entries whose timestamp equals v.
                while (mid + 1 < arrays.size() && arrays.get(mid + 1).msgTimestamp == v) {
                    mid++;
                }
                outs[1] = mid;
                outs[2] = mid;
            }
        }
    }

    public class ChatData implements Keepbase {
        public Content content;
        /**
         * Already divided by 1000 during parsing.
         */
        public long msgTimestamp;
        public String fromUserId;
        public String objectName;
        public String timestamp;
        public String toUserId;
        public String channelType;
    }

    public class Content implements Keepbase {
        public String content;
        public String animationType;
        public int bozhume;
        public String commonData;
        public int count;
        public int color;
        public int type;
        public String downloaduri;
        public String fname;
        public String fuid;
        public int giftcount;
        public String uid;
        public User user;
        public String logo;
        public String message;
        public String mmfile;
        public String name;
        public String orderstamp;
        public String param1;
        public String param2;
        public String vid;
        public String extra;
    }

    public class User implements Keepbase {
        public String icon;
        public String id;
        public String name;
    }
}
