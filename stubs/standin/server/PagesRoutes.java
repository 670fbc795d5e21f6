// Stand-in routes for the user pages, part of the stand-in server (StandInServer): follow and unfollow, and the
// follower / following / friend lists, from the table "follows" (rows {uid, follow_uid}: uid follows follow_uid)
// and the accounts of "accounts"; the server-maintenance notice from the table "server_status".
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class PagesRoutes {

    static final int RELATION_FOLLOWING = 50001;
    static final int RELATION_FRIENDS = 50008;
    static final int RELATION_NONE = 50009;

    static void register(StandInServer server) {
        Store store = server.store;

        // FollowMessage: tuid, token, open_id -> data {follow_status, relation}
        server.route("/follow", request -> follow(store, request, true));
        server.route("/unfollow", request -> follow(store, request, false));

        // FriendShipListMessage: access_token (whose list), page_index, page_size, tuid (viewer) -> data[] users
        // with ship (1 when the viewer follows them) and relation
        server.route("/follow/getFollowerListShip", request -> friendShip(store, request, 1));
        server.route("/follow/getFollowingListShip", request -> friendShip(store, request, 2));
        server.route("/follow/getFriendListShip", request -> friendShip(store, request, 3));

        // ServerStatusRequest: -> data {server_status (1 up, 2 under maintenance), prompt}, from the last row of
        // "server_status" (none: up)
        server.route("/index.php", request -> {
            List<JSONObject> rows = store.select("server_status", r -> true);
            JSONObject last = rows.isEmpty() ? new JSONObject().put("server_status", 1) : rows.get(rows.size() - 1);
            JSONObject data = new JSONObject().put("server_status", last.getInt("server_status"))
                    .put("prompt", last.optString("prompt"));
            return new JSONObject().put("status", 200).put("data", data);
        });
    }

    static boolean follows(Store store, String uid, String followUid) {
        return store.first("follows", f -> f.optString("uid").equals(uid) && f.optString("follow_uid").equals(followUid)) != null;
    }

    static int relation(Store store, String viewer, String uid) {
        if (!follows(store, viewer, uid)) {
            return RELATION_NONE;
        }
        return follows(store, uid, viewer) ? RELATION_FRIENDS : RELATION_FOLLOWING;
    }

    /** The account whose uid and token the request sends (tuid, token), or null. */
    static JSONObject accountOf(Store store, StandInServer.Request request) {
        String uid = request.param("tuid", "");
        String token = request.param("token", "");
        return uid.isEmpty() || token.isEmpty() ? null
                : store.first("accounts", a -> uid.equals(a.optString("uid")) && token.equals(a.optString("token")));
    }

    static Object follow(Store store, StandInServer.Request request, boolean follow) throws Exception {
        JSONObject account = accountOf(store, request);
        if (account == null) {
            return new JSONObject().put("status", 402);
        }
        String uid = account.getString("uid");
        String target = request.param("open_id", "");
        if (target.equals(uid) || store.first("accounts", a -> target.equals(a.optString("uid"))) == null) {
            return new JSONObject().put("status", 500);
        }
        synchronized (store) {
            if (follow && !follows(store, uid, target)) {
                store.insert("follows", new JSONObject().put("uid", uid).put("follow_uid", target));
            } else if (!follow) {
                store.table("follows").removeIf(f -> f.optString("uid").equals(uid) && f.optString("follow_uid").equals(target));
            }
        }
        JSONObject data = new JSONObject().put("follow_status", 0).put("relation", relation(store, uid, target));
        return new JSONObject().put("status", 200).put("data", data);
    }

    static Object friendShip(Store store, StandInServer.Request request, int type) throws Exception {
        String owner = request.param("access_token", "");
        String viewer = request.param("tuid", "");
        int page = Math.max(1, Integer.parseInt(request.param("page_index", "1")));
        int pageSize = Math.max(1, Integer.parseInt(request.param("page_size", "20")));
        List<JSONObject> accounts = store.select("accounts", a -> {
            String uid = a.optString("uid");
            boolean follower = follows(store, uid, owner);
            boolean following = follows(store, owner, uid);
            return type == 1 ? follower : type == 2 ? following : follower && following;
        });
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, accounts.size()); i++) {
            JSONObject a = accounts.get(i);
            String uid = a.getString("uid");
            list.put(new JSONObject().put("uid", uid).put("nickname", a.optString("nickname"))
                    .put("face", a.optString("face")).put("sex", a.optString("sex"))
                    .put("ship", follows(store, viewer, uid) ? 1 : 0).put("relation", relation(store, viewer, uid)));
        }
        return new JSONObject().put("status", 200).put("data", list);
    }
}
