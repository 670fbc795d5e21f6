// Stand-in routes for the app shell's own requests, part of the stand-in server (StandInServer): the settings
// screen's privacy switches (/url/setPrivacy), stored per account and type in the table "privacy"; the topic
// check of the add-topic screen (/create/activity) and the topic search (/search/activity), answered from the table
// "activities" that publishing fills, and a topic's page (/base/service, /url/activityFeed: its creator and videos); the
// users a video can be forwarded to (/forward/attentionList): those the account follows, from the table "follows"
// (rows {uid, follow_uid}, as the follow routes keep it); the dance ranking (/ranking/list) counted from the table
// "dance_results" {uid, level S/A/B/C, time}; a host's contribution boards (/rank/urlType1..3: day, week, all time)
// summed from the table "gifts" {uid (giver), hostid, cnt, time}; the older task system's task done
// (/task/getTaskWorks): the reward of the task in the table "tasks" {id, gold}, each time kept in "task_works"
// {uid, tid, gold, time}.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            // RequestConsumeTask: uid, tid -> TaskConsumeResult {status, msg, data {gold, task (times the account did it)}}
        server.route("/task/getTaskWorks", request -> {
            String uid = request.param("uid", "");
            String tid = request.param("tid", "");
            JSONObject task = store.first("tasks", t -> tid.equals(t.optString("id")));
            if (AccountRoutes.caller(store, request) == null || task == null) {
                return new JSONObject().put("status", 404).put("msg", "");
            }
            store.insert("task_works", new JSONObject().put("uid", uid).put("tid", tid).put("gold", task.optInt("gold"))
                    .put("time", System.currentTimeMillis()));
            int done = store.select("task_works", w -> uid.equals(w.optString("uid")) && tid.equals(w.optString("tid"))).size();
            return new JSONObject().put("status", 200).put("msg", "")
                    .put("data", new JSONObject().put("gold", task.optInt("gold")).put("task", done));
        });

        // RankingListMessage: type (1 today, 2 all time), page, pageSize -> data {total, page, pageSize, hasnext,
        // list [{uid, nickname, face, rank, score {s, a, b, c}}], myRank (the caller's row, rank 0 when unranked)}:
        // each dancer's count of S, A, B and C results, most S first, then A, B, C
        server.route("/ranking/list", request -> {
            long since = "1".equals(request.param("type")) ? startOfDay(0) : 0;
            Map<String, int[]> counts = new LinkedHashMap<>();
            for (JSONObject r : store.select("dance_results", r -> r.optLong("time") >= since)) {
                int level = "SABC".indexOf(r.optString("level"));
                if (level >= 0) {
                    counts.computeIfAbsent(r.optString("uid"), k -> new int[4])[level]++;
                }
            }
            List<String> uids = new ArrayList<>(counts.keySet());
            uids.sort((x, y) -> {
                for (int i = 0; i < 4; i++) {
                    if (counts.get(x)[i] != counts.get(y)[i]) {
                        return counts.get(y)[i] - counts.get(x)[i];
                    }
                }
                return 0;
            });
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int size = Integer.parseInt(request.param("pageSize", "30"));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, uids.size()); i++) {
                list.put(rankRow(store, uids.get(i), i + 1, counts.get(uids.get(i))));
            }
            String me = request.param("tuid", "");
            JSONObject myRank = rankRow(store, me, uids.indexOf(me) + 1, counts.getOrDefault(me, new int[4]));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("total", uids.size())
                    .put("page", page).put("pageSize", size).put("hasnext", page * size < uids.size() ? 1 : 0)
                    .put("list", list).put("myRank", myRank));
        });

        // RequestTopContributeList: hostid, page, pagesize -> {status, msg, timezone, data [{uid, nickname, face, cnt,
        // level}]}: who gave the host the most, today (urlType1), in the last seven days (2) or ever (3)
        for (int type = 1; type <= 3; type++) {
            long since = type == 1 ? startOfDay(0) : type == 2 ? startOfDay(-6) : 0;
            server.route("/rank/urlType" + type, request -> {
                String host = request.param("hostid", "");
                Map<String, Integer> given = new LinkedHashMap<>();
                for (JSONObject g : store.select("gifts", g -> host.equals(g.optString("hostid")) && g.optLong("time") >= since)) {
                    given.merge(g.optString("uid"), g.optInt("cnt"), Integer::sum);
                }
                List<String> uids = new ArrayList<>(given.keySet());
                uids.sort((x, y) -> given.get(y) - given.get(x));
                int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
                int size = Integer.parseInt(request.param("pagesize", "20"));
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(page * size, uids.size()); i++) {
                    String uid = uids.get(i);
                    JSONObject user = store.first("accounts", a -> uid.equals(a.optString("uid")));
                    data.put(new JSONObject().put("uid", uid).put("nickname", user != null ? user.optString("nickname") : "")
                            .put("face", user != null ? user.optString("face") : "").put("cnt", given.get(uid))
                            .put("level", user != null ? user.optString("level", "1") : "1"));
                }
                return new JSONObject().put("status", 200).put("msg", "").put("timezone", "UTC").put("data", data);
            });
        }

        // SettingGetPrivicyMessage (the profile, each time it shows: CommentSettingsCallback keeps what it reads for the
        // settings): tuid, token, userid -> data {offon_comment_onlyfollow, offon_follow_apply, offon_anonymous_visit
        // (the "privacy" switches of types 1, 2, 3), offon_disturb (close friends only, "im_disturb" type 1), coc_value
        // (the chat price, "im_prices"), coc_max, coc_min (the operators' "im_price_range", "" when unset)}: 1 on, 0 off
        server.route("/url/getPrivacy", request -> {
            String uid = request.param("tuid", "");
            if (AccountRoutes.caller(store, request) == null || !uid.equals(request.param("userid"))) {
                return new JSONObject().put("status", 402);
            }
            JSONObject data = new JSONObject();
            String[] keys = {"offon_comment_onlyfollow", "offon_follow_apply", "offon_anonymous_visit"};
            for (int type = 1; type <= 3; type++) {
                String t = String.valueOf(type);
                JSONObject row = store.first("privacy", p -> uid.equals(p.optString("uid")) && t.equals(p.optString("type")));
                data.put(keys[type - 1], row != null && row.optBoolean("on") ? 1 : 0);
            }
            JSONObject range = store.first("im_price_range", r -> true);
            return new JSONObject().put("status", 200).put("data", data
                    .put("offon_disturb", LetterRoutes.disturb(store, uid, "1", "") ? 1 : 0)
                    .put("coc_value", LetterRoutes.price(store, uid))
                    .put("coc_max", range != null ? range.optString("max") : "")
                    .put("coc_min", range != null ? range.optString("min") : ""));
        });
    }

    private static JSONObject rankRow(Store store, String uid, int rank, int[] levels) throws Exception {
        JSONObject user = store.first("accounts", a -> uid.equals(a.optString("uid")));
        String name = user != null ? user.optString("nickname") : "";
        return new JSONObject().put("uid", uid).put("uname", name).put("nickname", name)
                .put("face", user != null ? user.optString("face") : "").put("rank", rank)
                .put("score", new JSONObject().put("s", levels[0]).put("a", levels[1]).put("b", levels[2]).put("c", levels[3]));
    }

    /** Midnight of today plus the given days, in milliseconds. */
    private static long startOfDay(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis();
    }
}
