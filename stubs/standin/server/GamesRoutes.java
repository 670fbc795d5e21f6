// Stand-in routes for the games and rewards pages, part of the stand-in server (StandInServer): battles (a user
// publishes a question with two answers, /battle/publish; the detail page reads it back, /battle/info) and invite
// codes (each account's own code, handed out by /invite/codeGet; another user enters it, /pull/newGameVertifyInvite).
// Tables: "battles" (id, uid, title, a, b, add_time), "invite_codes" (uid, code).
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

public class GamesRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // BattlePuablishMsg: tuid, token, uid, title, a, b -> data {status, tid} (inner status 400 + msg: refused)
        server.route("/battle/publish", request -> {
            JSONObject account = accountOf(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String title = request.param("title", "").trim();
            String a = request.param("a", "").trim();
            String b = request.param("b", "").trim();
            if (title.isEmpty() || a.isEmpty() || b.isEmpty()) {
                return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", 400)
                        .put("msg", "A battle needs a question and two answers"));
            }
            JSONObject battle = store.insert("battles", new JSONObject().put("id", store.nextId())
                    .put("uid", account.getString("uid")).put("title", title).put("a", a).put("b", b)
                    .put("add_time", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", 200)
                    .put("tid", battle.getString("id")));
        });

        // BattleInfoMsg: id, uid -> data {id, uid, nickname, title, is_over, group {a, b: {id, title}}}
        server.route("/battle/info", request -> {
            String id = request.param("id", "");
            JSONObject battle = store.first("battles", row -> row.optString("id").equals(id));
            if (battle == null) {
                return new JSONObject().put("status", 404);
            }
            JSONObject owner = store.first("accounts", row -> row.optString("uid").equals(battle.optString("uid")));
            JSONObject groups = new JSONObject()
                    .put("a", new JSONObject().put("id", id + "a").put("title", battle.getString("a")))
                    .put("b", new JSONObject().put("id", id + "b").put("title", battle.getString("b")));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("id", id)
                    .put("uid", battle.getString("uid")).put("nickname", owner != null ? owner.optString("nickname") : "")
                    .put("title", battle.getString("title")).put("is_over", "0").put("group", groups));
        });

        // InviteCodeGetMsg: tuid, token -> data {qq, wechat, telegram, invite_code, fina}: the caller's own code (made
        // on the first ask); the stand-in has no contact accounts to hand out, so qq/wechat/telegram are empty
        server.route("/invite/codeGet", request -> {
            JSONObject account = accountOf(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String code = inviteCodeOf(store, account.getString("uid"));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("qq", "").put("wechat", "")
                    .put("telegram", "").put("invite_code", code).put("fina", code));
        });

        // VerifyInviteCodeMessage: tuid, token, code, sign -> data {owner, owner_name, money_avg}; status 2005 for
        // one's own code, 2004 for a code nobody holds
        server.route("/pull/newGameVertifyInvite", request -> {
            JSONObject account = accountOf(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String code = request.param("code", "");
            JSONObject holder = store.first("invite_codes", row -> row.optString("code").equals(code));
            if (holder == null) {
                return new JSONObject().put("status", 2004).put("message", "no such code");
            }
            if (holder.getString("uid").equals(account.getString("uid"))) {
                return new JSONObject().put("status", 2005).put("message", "own code");
            }
            JSONObject owner = store.first("accounts", row -> row.optString("uid").equals(holder.optString("uid")));
            return new JSONObject().put("status", 200).put("message", "").put("data", new JSONObject()
                    .put("owner", holder.getString("uid")).put("owner_name", owner != null ? owner.optString("nickname") : "")
                    .put("money_avg", "0"));
        });
    }

    private static synchronized String inviteCodeOf(Store store, String uid) throws JSONException {
        JSONObject row = store.first("invite_codes", r -> r.optString("uid").equals(uid));
        if (row == null) {
            row = store.insert("invite_codes", new JSONObject().put("uid", uid).put("code", "K" + store.nextId()));
        }
        return row.getString("code");
    }

    /** The account whose uid and token the request sends (tuid, token), or null. */
    private static JSONObject accountOf(Store store, StandInServer.Request request) {
        String uid = request.param("tuid", "");
        String token = request.param("token", "");
        if (uid.isEmpty() || token.isEmpty()) {
            return null;
        }
        return store.first("accounts", a -> uid.equals(a.optString("uid")) && token.equals(a.optString("token")));
    }
}
