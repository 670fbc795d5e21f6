// Stand-in routes for the app shell's own requests, part of the stand-in server (StandInServer): the settings
// screen's privacy switches (/url/setPrivacy), stored per account and type in the table "privacy"; the topic
// check of the add-topic screen (/create/activity) and the topic search (/search/activity), answered from the table
// "activities" that publishing fills, and a topic's page (/base/service, /url/activityFeed: its creator and videos); the
// users a video can be forwarded to (/forward/attentionList): those the account follows, from the table "follows"
// (rows {uid, follow_uid}, as the follow routes keep it); the dance ranking (/ranking/list) counted from the table
// "dance_results" {uid, level S/A/B/C, time}; a host's contribution boards (/rank/urlType1..3: day, week, all time)
// summed from the table "gifts" {uid (giver), hostid, cnt, time}; the older task system's task done
// (/task/getTaskWorks): the reward of the task in the table "tasks" {id, gold}, each time kept in "task_works"
// {uid, tid, gold, time}; the same boards' all-time list for the room (/top/contribute) and the top fans' stars
// (/rank/urlType4, from "gifts_sent"); the discover page (/discovery/*: banners "banners", sections of videos, topics,
// categories "video_flags", H5 games "h5_games"), a topic's campaign page, a category's videos (the "flag" of a
// video), a tag's videos (their tag_name), the games' play counts; the rank icon's boards (/ranking/diamond*,
// coins*, fans*); the pages a shared topic's and tag's addresses open (/share/topic, /share/tag).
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
        // them; event {id, title, desc, num, share_url (the topic's address)}}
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
                    .put("num", String.valueOf(act.optInt("num"))).put("share_url", StandInServer.shareUrl("topic", id));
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
            StandInServer.Route board = request -> {
                String host = request.param("hostid", "");
                Map<String, Integer> given = new LinkedHashMap<>();
                for (JSONObject g : store.select("gifts", g -> host.equals(g.optString("hostid")) && g.optLong("time") >= since)) {
                    given.merge(g.optString("uid"), g.optInt("cnt"), Integer::sum);
                }
                return contributors(store, given, request);
            };
            server.route("/rank/urlType" + type, board);
            if (type == 3) {
                // RequestTopContributeList's default board (a host's top fans in the room and on the profile): all time
                server.route("/top/contribute", board);
            }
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
        registerDiscovery(server);
    }

    /** The discover page and what it opens, the rankings boards. */
    static void registerDiscovery(StandInServer server) {
        Store store = server.store;

        // DiscoveryBannerListMessage: page, pageSize -> data.list[] {sub_type, content, img}: the operator's banners
        // (table "banners", in their order)
        server.route("/discovery/bannerList", request -> {
            List<JSONObject> banners = store.select("banners", b -> true);
            JSONArray list = new JSONArray();
            for (JSONObject b : page(banners, request.param("page", "1"), request.param("pageSize", "5"))) {
                list.put(new JSONObject().put("sub_type", b.optString("sub_type")).put("content", b.optString("content"))
                        .put("img", b.optString("img")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list));
        });

        // DiscoveryListMessage: page, pageSize, filterIds -> data {list[] (the sections), filterIds}. The sections: the
        // most liked videos (type 0, id "top"), the newest (type 1, id "new"), the battles users published (type 3,
        // newest first, as /battle/list), each topic ("activities") with its videos, most used first (type 2), the
        // categories (type 7: the operator's "video_flags" {flag, name, img}) and the H5 games (type 12: "h5_games");
        // each shows up to SECTION_SIZE and only when it has something
        server.route("/discovery/list", request -> {
            List<JSONObject> sections = new ArrayList<>();
            List<JSONObject> top = publicVideos(store, null);
            top.sort((a, b) -> likes(store, b) - likes(store, a));
            List<JSONObject> newest = publicVideos(store, null);
            newest.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
            sections.add(section("top", 0, "Top 50", feedItems(store, top, SECTION_SIZE)));
            sections.add(section("new", 1, "New", feedItems(store, newest, SECTION_SIZE)));
            List<JSONObject> battles = store.select("battles", b -> true);
            java.util.Collections.reverse(battles);
            JSONArray battleList = new JSONArray();
            for (int i = 0; i < Math.min(SECTION_SIZE, battles.size()); i++) {
                battleList.put(GamesRoutes.battleItem(store, battles.get(i)));
            }
            sections.add(section("battles", 3, "Battles", battleList));
            List<JSONObject> acts = store.select("activities", a -> true);
            acts.sort((a, b) -> b.optInt("num") - a.optInt("num"));
            for (JSONObject act : acts) {
                List<JSONObject> videos = publicVideos(store, v -> act.optString("id").equals(v.optString("activity")));
                videos.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
                JSONArray list = new JSONArray();
                for (int i = 0; i < Math.min(SECTION_SIZE, videos.size()); i++) {
                    list.put(userVideo(store, videos.get(i)));
                }
                sections.add(section(act.optString("id"), 2, act.optString("title"), list));
            }
            JSONArray flags = new JSONArray();
            for (JSONObject f : store.select("video_flags", f -> true)) {
                flags.put(new JSONObject().put("name", f.optString("name")).put("img", f.optString("img")).put("content", f.optString("flag")));
            }
            sections.add(section("flags", 7, "Categories", flags));
            JSONArray games = new JSONArray();
            for (JSONObject g : store.select("h5_games", g -> true)) {
                games.put(gameJson(g));
            }
            sections.add(section("games", 12, "Games", games));
            sections.removeIf(c -> c.optJSONArray("list").length() == 0);
            JSONArray list = new JSONArray(page(sections, request.param("page", "1"), request.param("pageSize", "10")));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("filterIds", request.param("filterIds", "")));
        });

        // DiscoveryGameListMessage: page, pageSize -> data.list[] {id, introduction, content (the game's address), img,
        // play_num}: the operator's H5 games (table "h5_games", those fields, play_num kept by /play/numReport)
        server.route("/discovery/gameList", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject g : page(store.select("h5_games", g -> true), request.param("page", "1"), request.param("pageSize", "12"))) {
                list.put(gameJson(g));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list));
        });

        // PlayNumReportMessage: id (an H5 game), action (add: a player opened it, delete: one left) -> status; the
        // game's play_num goes up or down (not under 0)
        server.route("/play/numReport", request -> {
            String id = request.param("id", "");
            String action = request.param("action", "");
            synchronized (store) {
                JSONObject game = store.first("h5_games", g -> id.equals(g.optString("id")));
                if (game == null || !("add".equals(action) || "delete".equals(action))) {
                    return new JSONObject().put("status", 404);
                }
                game.put("play_num", Math.max(0, game.optInt("play_num") + ("add".equals(action) ? 1 : -1)));
            }
            return new JSONObject().put("status", 200);
        });

        // DiscoveryDetailsListMessage: type (0 the most liked, 1 the newest: the message sends the page's 49 and 50 so),
        // limit, last (how many were listed before) -> data {list[] {feed, like {count, list}}, last, hasnext}
        server.route("/discovery/detailsList", request -> {
            List<JSONObject> videos = publicVideos(store, null);
            if ("0".equals(request.param("type"))) {
                videos.sort((a, b) -> likes(store, b) - likes(store, a));
            } else if ("1".equals(request.param("type"))) {
                videos.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
            } else {
                return new JSONObject().put("status", 404);
            }
            int last = Math.max(0, Integer.parseInt(request.param("last", "0")));
            int limit = Math.max(1, Integer.parseInt(request.param("limit", "20")));
            List<JSONObject> rest = videos.subList(Math.min(last, videos.size()), videos.size());
            JSONArray list = feedItems(store, rest, limit);
            for (int i = 0; i < list.length(); i++) {
                list.getJSONObject(i).put("like", new JSONObject().put("count", likes(store, rest.get(i))).put("list", new JSONArray()));
            }
            JSONObject data = new JSONObject().put("list", list).put("last", String.valueOf(last + list.length()))
                    .put("hasnext", last + list.length() < videos.size() ? 1 : 0);
            return new JSONObject().put("status", 200).put("data", data);
        });

        // ShortVideoActivityMessage (a topic's campaign page): id (the topic), page, pageSize, tuid -> data {list[]
        // {user, video}, count, info {title, uid, url (the topic's address)}}: the topic's videos, the most liked first
        server.route("/short/videoActivity", request -> {
            String id = request.param("id", "");
            JSONObject act = store.first("activities", a -> id.equals(a.optString("id")));
            if (act == null) {
                return new JSONObject().put("status", 404);
            }
            List<JSONObject> videos = publicVideos(store, v -> id.equals(v.optString("activity")));
            videos.sort((a, b) -> likes(store, b) - likes(store, a));
            JSONArray list = new JSONArray();
            for (JSONObject v : page(videos, request.param("page", "1"), request.param("pageSize", "20"))) {
                list.put(userVideo(store, v));
            }
            JSONObject info = new JSONObject().put("title", act.optString("title")).put("uid", act.optString("uid"))
                    .put("url", StandInServer.shareUrl("topic", id));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list).put("count", videos.size())
                    .put("info", info));
        });

        // TagShortVideoMessage, flag mode (a category's page): flag, page, pageSize -> data {list[].feed, hasnext}: the
        // videos the operator put in that category (the "flag" of a "videos" row), newest first
        server.route("/short/videoFlagList", request -> {
            String flag = request.param("flag", "");
            List<JSONObject> videos = publicVideos(store, v -> !flag.isEmpty() && flag.equals(v.optString("flag")));
            videos.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
            List<JSONObject> shown = page(videos, request.param("page", "1"), request.param("pageSize", "20"));
            JSONArray list = feedItems(store, shown, shown.size());
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int size = Math.max(1, Integer.parseInt(request.param("pageSize", "20")));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("hasnext", page * size < videos.size() ? "1" : "0"));
        });

        // TagShortVideoMessage, title mode (a tag's page): title (the tag as the page URL-encodes it before the body
        // encodes it again, "#" or not), page, pageSize -> data {list[].feed, count, hasnext, info {share_url: the tag's
        // address}}: the public videos whose tags (tag_name, comma-joined) hold it, any case, newest first
        server.route("/short/videoTagList", request -> {
            String tag = java.net.URLDecoder.decode(request.param("title", ""), "UTF-8").replace("#", "").trim();
            List<JSONObject> videos = publicVideos(store, v -> !tag.isEmpty() && java.util.Arrays.stream(v.optString("tag_name")
                    .split(",")).anyMatch(t -> t.replace("#", "").trim().equalsIgnoreCase(tag)));
            JSONObject page = PagesRoutes.feedPage(store, videos, Math.max(1, Integer.parseInt(request.param("page", "1"))),
                    Math.max(1, Integer.parseInt(request.param("pageSize", "20"))));
            page.getJSONObject("data").put("info", new JSONObject().put("share_url", StandInServer.shareUrl("tag", tag)));
            return page;
        });

        // the addresses a shared topic (its id) and a shared tag go out with -> a page with the topic's title and how many
        // videos it holds, or the tag's name
        server.route("/share/topic", request -> {
            JSONObject act = store.first("activities", a -> a.optString("id").equals(request.param("id", "")));
            return act == null ? null : StandInServer.sharePage(act.optString("title"), act.optInt("num") + " videos");
        });
        server.route("/share/tag", request -> StandInServer.sharePage("#" + request.param("id", ""), "Videos with this tag"));

        // RequestHotList (the rank icon's boards): uid (the viewer) -> {status, count, data[] {uid, nickname, face,
        // is_verified, level, cnt, sex, relation ("1": the viewer follows them, "0": not yet)}}, top 50 of:
        // diamonds (what hosts got, the "gifts" rows {uid (giver), hostid, cnt, time} as the contribution boards
        // keep them), coins (what givers gave, the same rows) and fans (follows gained, "follows" rows' time); for
        // today, the last seven days or all time
        String[] dates = {"Day", "Week", "Total"};
        for (String board : new String[]{"diamond", "coins", "fans"}) {
            for (int d = 0; d < 3; d++) {
                int span = d;
                server.route("/ranking/" + board + dates[d], request -> {
                    long since = span == 0 ? startOfDay(0) : span == 1 ? startOfDay(-6) : 0;
                    Map<String, Integer> counts = new LinkedHashMap<>();
                    if ("fans".equals(board)) {
                        for (JSONObject f : store.select("follows", f -> f.optLong("time") >= since)) {
                            counts.merge(f.optString("follow_uid"), 1, Integer::sum);
                        }
                    } else {
                        for (JSONObject g : store.select("gifts", g -> g.has("hostid") && g.optLong("time") >= since)) {
                            counts.merge(g.optString("diamond".equals(board) ? "hostid" : "uid"), g.optInt("cnt"), Integer::sum);
                        }
                    }
                    List<String> uids = new ArrayList<>(counts.keySet());
                    uids.sort((x, y) -> counts.get(y) - counts.get(x));
                    String viewer = request.param("uid", "");
                    JSONArray data = new JSONArray();
                    for (String uid : uids.subList(0, Math.min(50, uids.size()))) {
                        JSONObject user = store.first("accounts", a -> uid.equals(a.optString("uid")));
                        data.put(new JSONObject().put("uid", uid).put("nickname", user != null ? user.optString("nickname") : "")
                                .put("face", user != null ? user.optString("face") : "")
                                .put("is_verified", user != null ? user.optString("is_verified", "0") : "0")
                                .put("level", user != null ? user.optString("level", "1") : "1").put("cnt", counts.get(uid))
                                .put("sex", user != null ? user.optString("sex") : "")
                                .put("relation", PagesRoutes.follows(store, viewer, uid) ? "1" : "0"));
                    }
                    return new JSONObject().put("status", 200).put("count", data.length()).put("data", data);
                });
            }
        }

        // RequestTopContributeList, the top fans' 4th tab: hostid, page, pagesize -> as /rank/urlType1..3, of the
        // stars given in the host's lives ("gifts_sent" rows with star, the live from "lives" by videoid), all time
        server.route("/rank/urlType4", request -> {
            String host = request.param("hostid", "");
            Map<String, Integer> given = new LinkedHashMap<>();
            for (JSONObject g : store.select("gifts_sent", g -> g.has("star"))) {
                String vid = g.optString("videoid");
                if (store.first("lives", l -> vid.equals(l.optString("vid")) && host.equals(l.optString("uid"))) != null) {
                    given.merge(g.optString("uid"), g.optInt("star"), Integer::sum);
                }
            }
            return contributors(store, given, request);
        });
    }

    /** A contribution board's answer (RequestTopContributeList): the givers by what they gave, most first, a page of them. */
    static JSONObject contributors(Store store, Map<String, Integer> given, StandInServer.Request request) throws Exception {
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
    }

    static final int SECTION_SIZE = 6;

    /** One page (from 1) of rows. */
    static <T> List<T> page(List<T> rows, String pageParam, String sizeParam) {
        int page = Math.max(1, Integer.parseInt(pageParam));
        int size = Math.max(1, Integer.parseInt(sizeParam));
        return new ArrayList<>(rows.subList(Math.min((page - 1) * size, rows.size()), Math.min(page * size, rows.size())));
    }

    static List<JSONObject> publicVideos(Store store, java.util.function.Predicate<JSONObject> where) {
        return store.select("videos", v -> !"1".equals(v.optString("privacy")) && (where == null || where.test(v)));
    }

    static int likes(Store store, JSONObject video) {
        return store.select("likes", l -> l.optString("feed_id").equals(video.optString("feed_id"))).size();
    }

    static JSONObject section(String id, int type, String name, JSONArray list) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("name", name).put("list", list);
    }

    static JSONObject gameJson(JSONObject game) throws Exception {
        return new JSONObject().put("id", game.optString("id")).put("introduction", game.optString("introduction"))
                .put("content", game.optString("content")).put("img", game.optString("img")).put("play_num", game.optString("play_num", "0"));
    }

    /** Up to max videos, in their order, as list[].feed (PagesRoutes.feedItem). */
    static JSONArray feedItems(Store store, List<JSONObject> videos, int max) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(max, videos.size()); i++) {
            list.put(PagesRoutes.feedItem(store, videos.get(i)));
        }
        return list;
    }

    /** A video as {user {uid, nickname, face, sex, is_verified, level}, video {vid, feed_id, title, image_url, ...}}. */
    static JSONObject userVideo(Store store, JSONObject video) throws Exception {
        JSONObject owner = store.first("accounts", a -> a.optString("uid").equals(video.optString("uid")));
        JSONObject user = new JSONObject().put("uid", video.optString("uid"))
                .put("nickname", owner != null ? owner.optString("nickname") : "").put("face", owner != null ? owner.optString("face") : "")
                .put("sex", owner != null ? owner.optString("sex") : "").put("is_verified", owner != null ? owner.optInt("is_verified") : 0)
                .put("level", owner != null ? owner.optInt("level") : 0);
        JSONObject v = new JSONObject().put("vid", video.optString("vid")).put("feed_id", video.optString("feed_id"))
                .put("title", video.optString("title")).put("image_url", video.optString("image_url"))
                .put("width", video.optInt("width")).put("height", video.optInt("height")).put("like_num", likes(store, video))
                .put("duration", video.optInt("duration"))
                .put("comment_num", store.select("comments", c -> c.optString("feed_id").equals(video.optString("feed_id"))).size())
                .put("replay_url", video.optString("video_url"));
        return new JSONObject().put("user", user).put("video", v);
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
