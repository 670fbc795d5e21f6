/*
 * Entry point for the match HTTP calls. Each static method builds one message object, which
 * captures its parameters and callback, and queues it on HttpManager. The results then arrive
 * through the AsyncActionCallback given to that method.
 */
package com.cmcm.match.message;

import com.cm.common.http.HttpManager;
import com.cmcm.user.account.AsyncActionCallback;

public class MatchNetControl {
    /**
     * Created eagerly, so getInstance's null branch only matters if the field is ever cleared.
     */
    private static MatchNetControl instance = new MatchNetControl();

    public static MatchNetControl getInstance() {
        if (instance == null) {
            instance = new MatchNetControl();
        }
        return instance;
    }

    /**
     * Sends the current timestamp as the version and returns it.
     */
    public static String setTend(AsyncActionCallback cb) {
        // The version is the current epoch milliseconds as a decimal string. The same string is
        // returned so the caller can pass it on, e.g. as sendAction's version argument.
        String version = System.currentTimeMillis() + "";
        MatchSetTendMessage msg = new MatchSetTendMessage(version, cb);
        HttpManager.getInstance().add(msg);
        return version;
    }

    public static void sendAction(MatchInfo matchInfo, String matchTime, int action, String version, int matchType, AsyncActionCallback cb) {
        MatchActionMessage msg;
        // Without a MatchInfo the room id and uid are sent as empty strings rather than "null";
        // matchType is turned into its decimal string in both branches.
        if (matchInfo == null) {
            msg = new MatchActionMessage("", "", matchTime, action, version, matchType + "", cb);
        } else {
            msg = new MatchActionMessage(matchInfo.roomId, matchInfo.uid, matchTime, action, version, matchType + "", cb);
        }
        HttpManager.getInstance().add(msg);
    }

    private MatchNetControl() {
    }

    public static void deleteHistory(String uid, AsyncActionCallback cb) {
        DeleteMatchHistoryMessage msg2 = new DeleteMatchHistoryMessage(uid, cb);
        HttpManager.getInstance().add(msg2);
    }

    public static void getHistory(String keyword, int page, AsyncActionCallback cb) {
        GetMatchHistoryMessage msg2 = new GetMatchHistoryMessage(keyword, page, cb);
        HttpManager.getInstance().add(msg2);
    }

    public static void getHotNumber(AsyncActionCallback cb) {
        MatchHotNumberMessage msg2 = new MatchHotNumberMessage(cb);
        HttpManager.getInstance().add(msg2);
    }
}
