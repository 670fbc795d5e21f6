/*
 * Parses a chat-room lookup response with Gson into a status, a message and a nested Data with
 * room name, id and time. isSuccess means status 200.
 */
package com.torrovex.cmvideo.chat.request.result;

import com.google.gson.Gson;
import com.torrovex.db.Keepbase;

public class GetChatroomResultResult implements Keepbase {
    private String msg;
    private int status;
    public Data data;

    public static GetChatroomResultResult parse(String json) {
        GetChatroomResultResult result = null;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(json,
                    GetChatroomResultResult.class);
            // Gson returns null for empty input, so reading status throws; the catch turns that
            // and any parse error into a null return.
            AccessTokenResult.checkToken(result.status);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public boolean isSuccess() {
        return this.status == 200;
    }

    public class Data implements Keepbase {
        public String roomName;
        public String roomId;
        public String time;
    }
}
