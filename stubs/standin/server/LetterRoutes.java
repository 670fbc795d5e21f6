// Stand-in, part of the stand-in server (see StandInServer): the private letter routes. A letter sent by one account
// (SendLetterMessage, POST /url/sendLetter) is stored in the table "letters"; it goes back to its receiver the way the
// app reads letters, as pushed IM messages (Rong "app:lettermsgcontent", LetterTxtMsgContent's JSON), which the IM
// stand-in fetches for the token that /serverapi/getServerToken gave out.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class LetterRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // SendLetterMessage: body tuid, token (session) + sid, rid, type, content, extra1, version, miniversion.
        // onRawResultContent reads status (200), data.code ("200" = sent, LetterDispatcher.sendLetter), data.time.
        server.route("/url/sendLetter", request -> {
            JSONObject sender = account(store, request);
            if (sender == null || !sender.optString("uid").equals(request.param("sid"))) {
                return new JSONObject().put("status", 402).toString();
            }
            long time = System.currentTimeMillis();
            JSONObject letter = new JSONObject()
                    .put("id", store.nextId())
                    .put("sid", request.param("sid"))
                    .put("rid", request.param("rid"))
                    .put("type", Integer.parseInt(request.param("type", "1")))
                    .put("content", request.param("content", ""))
                    .put("extra1", request.param("extra1", ""))
                    .put("version", Integer.parseInt(request.param("version", "1")))
                    .put("miniversion", Integer.parseInt(request.param("miniversion", "1")))
                    .put("time", time)
                    .put("delivered", false);
            store.insert("letters", letter);
            return new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("code", "200").put("time", time)).toString();
        });

        // PingLetterServerMessage (LETTER_SERVER_URL + "/ping", sent when a private chat opens): the body is not read past
        // BaseSessionHttpMsg2's status check.
        server.route("/ping", request -> new JSONObject().put("status", 200).toString());

        // RequestAccessToken (ChatRequestManager.requestAccessToken): body tuid, token + userId, name, portraitUri.
        // AccessTokenResult reads status (200) and data.userId / data.token: the token ConnectionManager connects with.
        server.route("/serverapi/getServerToken", request -> {
            JSONObject account = account(store, request);
            if (account == null || !account.optString("uid").equals(request.param("userId"))) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            JSONObject row = store.first("im_tokens", r -> r.optString("uid").equals(uid));
            if (row == null) {
                row = store.insert("im_tokens", new JSONObject().put("uid", uid).put("token", "im" + store.nextId()));
            }
            return new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("userId", uid).put("token", row.optString("token"))).toString();
        });

        // The IM delivery, asked by the IM stand-in with the token above: the letters to that uid not yet delivered, each
        // as the pushed message the app's receive path reads (RongIMDelegate.onReceived -> ChatRoomClient parsers ->
        // LetterTxtMsgContent(byte[]) -> MessageTools.parseBaseMsg: sid, rid, uname, face, level, type, content, time,
        // extra1, version, miniversion).
        server.route("/im/pull", request -> {
            JSONObject token = store.first("im_tokens", r -> r.optString("token").equals(request.param("token")));
            if (token == null) {
                return null;
            }
            String uid = token.optString("uid");
            JSONArray messages = new JSONArray();
            List<JSONObject> letters = store.select("letters",
                    r -> r.optString("rid").equals(uid) && !r.optBoolean("delivered"));
            for (JSONObject letter : letters) {
                letter.put("delivered", true);
                JSONObject sender = store.first("accounts", r -> r.optString("uid").equals(letter.optString("sid")));
                JSONObject content = new JSONObject()
                        .put("sid", letter.optString("sid"))
                        .put("rid", uid)
                        .put("uname", sender != null ? sender.optString("nickname") : "")
                        .put("face", sender != null ? sender.optString("face") : "")
                        .put("type", letter.optInt("type"))
                        .put("content", letter.optString("content"))
                        .put("time", String.valueOf(letter.optLong("time")))
                        .put("extra1", letter.optString("extra1"))
                        .put("version", letter.optInt("version"))
                        .put("miniversion", letter.optInt("miniversion"));
                messages.put(new JSONObject()
                        .put("conversationType", "PRIVATE")
                        .put("targetId", letter.optString("sid"))
                        .put("senderUserId", letter.optString("sid"))
                        .put("objectName", "app:lettermsgcontent")
                        .put("sentTime", letter.optLong("time"))
                        .put("content", content.toString()));
            }
            return new JSONObject().put("status", 200).put("data", messages).toString();
        });
    }

    /** The account whose session (tuid + token, sent by every BaseSessionHttpMsg2 body) the request carries. */
    private static JSONObject account(Store store, StandInServer.Request request) {
        String uid = request.param("tuid");
        String token = request.param("token");
        if (uid == null || token == null) {
            return null;
        }
        return store.first("accounts", r -> r.optString("uid").equals(uid) && r.optString("token").equals(token));
    }
}
