// Stand-in routes for the app shell's own requests, part of the stand-in server (StandInServer): the settings
// screen's privacy switches (/url/setPrivacy), stored per account and type in the table "privacy"; the topic
// check of the add-topic screen (/create/activity) and the topic search (/search/activity), answered from the table
// "activities" that publishing fills, and a topic's page (/base/service, /url/activityFeed: its creator and videos); the
// users a video can be forwarded to (/forward/attentionList): those the account follows, from the table "follows"
// (rows {uid, follow_uid}, as the follow routes keep it).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class ShellRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // SettingSwitchMsg / SettingSetPrivicyUserMessage: tuid, token, userid, type (1 privacy, 2 private account,
        // 3 hidden visitor), op (1 on, 2 off) -> status, data 1 when the switch is set
        server.route("/url/setPrivacy", request -> {
            String uid = request.param("tuid", "");
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            if (!uid.equals(request.param("userid"))) {
                return new JSONObject().put("status", 200).put("data", 0);
            }
            String type = request.param("type", "");
            JSONObject row = store.first("privacy", p -> uid.equals(p.optString("uid")) && type.equals(p.optString("type")));
            if (row == null) {
                row = store.insert("privacy", new JSONObject().put("uid", uid).put("type", type));
            }
            row.put("on", "1".equals(request.param("op")));
            return new JSONObject().put("status", 200).put("data", 1);
        });

        // AddActActivity.CreateActivityMsg: tuid, token, title -> data {id, title, desc, num} of the topic that
        // already has this title, or an empty data when none has (the new topic is then sent with the video)
        server.route("/create/activity", request -> {
            String title = request.param("title", "").trim();
            JSONObject act = store.first("activities", a -> a.optString("title").equalsIgnoreCase(title));
            return new JSONObject().put("status", 200).put("data", act != null ? act : new JSONObject());
        });

        // ActivitySearchMsg: page, title (a keyword, empty for all) -> data {list [{id, title, desc, num}], hasnext},
        // 20 a page, the most used topics first
        server.route("/search/activity", request -> {
            String keyword = request.param("title", "").trim().toLowerCase();
            List<JSONObject> acts = store.select("activities", a -> a.optString("title").toLowerCase().contains(keyword));
            acts.sort((a, b) -> b.optInt("num") - a.optInt("num"));
            int from = (Math.max(1, Integer.parseInt(request.param("page", "1"))) - 1) * 20;
            JSONArray list = new JSONArray();
            for (int i = from; i < Math.min(from + 20, acts.size()); i++) {
                list.put(acts.get(i));
            }
            return new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("list", list).put("hasnext", from + 20 < acts.size() ? "1" : "0"));
        });

        // ActivityDetailUserInfoMsg: id -> data {user {uid, nickname, face, relation}: the topic's creator, as tuid sees
        // them; event {id, title, desc, num}} (no share page here: share_url stays out, the share button does nothing)
        server.route("/base/service", request -> {
            String id = request.param("id", "");
            JSONObject act = store.first("activities", a -> id.equals(a.optString("id")));
            if (act == null) {
                return new JSONObject().put("status", 404);
            }
            JSONObject creator = store.first("accounts", a -> a.optString("uid").equals(act.optString("uid")));
            JSONObject user = new JSONObject().put("uid", act.optString("uid"))
                    .put("nickname", creator != null ? creator.optString("nickname") : "")
                    .put("face", creator != null ? creator.optString("face") : "")
                    .put("relation", String.valueOf(PagesRoutes.relation(store, request.param("tuid", ""), act.optString("uid"))));
            JSONObject event = new JSONObject().put("id", id).put("title", act.optString("title")).put("desc", act.optString("desc"))
                    .put("num", String.valueOf(act.optInt("num")));
            return new JSONObject().put("status", "200").put("data", new JSONObject().put("user", user).put("event", event));
        });

        // ActivityFeedMsg: id (the topic), page -> data {list[].feed, count, hasnext}: the topic's videos, newest first,
        // 21 a page; private ones stay out
        server.route("/url/activityFeed", request -> {
            String id = request.param("id", "");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            return PagesRoutes.feedPage(store, store.select("videos",
                    v -> id.equals(v.optString("activity")) && !"1".equals(v.optString("privacy"))), page, 21);
        });

        // VideoForwardAttentionMsg: tuid, token, page -> data {list [{uid, nickname, face}], hasnext}, 20 a page
        server.route("/forward/attentionList", request -> {
            String uid = request.param("tuid", "");
            if (AccountRoutes.caller(store, request) == null) {
                return new JSONObject().put("status", 402);
            }
            List<JSONObject> follows = store.select("follows", f -> uid.equals(f.optString("uid")));
            int from = (Math.max(1, Integer.parseInt(request.param("page", "1"))) - 1) * 20;
            JSONArray list = new JSONArray();
            for (int i = from; i < Math.min(from + 20, follows.size()); i++) {
                String followed = follows.get(i).optString("follow_uid");
                JSONObject user = store.first("accounts", a -> followed.equals(a.optString("uid")));
                list.put(new JSONObject().put("uid", followed).put("nickname", user != null ? user.optString("nickname") : "")
                        .put("face", user != null ? user.optString("face") : ""));
            }
            return new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("list", list).put("hasnext", from + 20 < follows.size() ? 1 : 0));
        });
    }
}
