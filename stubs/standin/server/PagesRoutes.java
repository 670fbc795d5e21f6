// Stand-in routes for the user pages, part of the stand-in server (StandInServer): follow and unfollow, and the
// follower / following / friend lists, from the table "follows" (rows {uid, follow_uid}: uid follows follow_uid)
// and the accounts of "accounts"; the following feed and a user's videos from "videos"; the server-maintenance
// notice from the table "server_status"; profile edits and the interests offered, on the "accounts" rows; profile
// visits (footprints) in "visits"; earnings from "income" and "cashouts"; search of users, topics ("activities")
// and sounds ("musics"); recommended users and who to follow over "accounts"; phone contacts ("contacts") matched to accounts; the live lists (featured, new, nearby, by gender, talent,
// by country) and a user's live records from "lives"; the game tabs' lives ("lives" rows with a gtype); who to follow
// (/url/recommendFollow) and my followers I don't follow back (/url/reverseRelation); the pages a shared live's and
// user's addresses open (/share/live, /share/user).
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

        // FollowFeedMsg: tuid, token, uid, start (page, from 1), limit -> data.list[].feed: the videos ("videos" rows,
        // as FeedRoutes reads them) of the users uid follows, newest first; private ones stay out
        server.route("/url/followFeed", request -> {
            if (AccountRoutes.caller(store, request) == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = request.param("uid", "");
            int page = Math.max(1, Integer.parseInt(request.param("start", "1")));
            int limit = Math.max(1, Integer.parseInt(request.param("limit", "20")));
            List<JSONObject> videos = store.select("videos",
                    v -> !"1".equals(v.optString("privacy")) && follows(store, uid, v.optString("uid")));
            return feedPage(store, videos, page, limit);
        });

        // ProfileFeedMsg: tuid, token, uid, start (page, from 1), limit -> data {list[].feed, count, hasnext}: uid's
        // videos, newest first; private ones only for their owner
        server.route("/url/profileFeed", request -> {
            String uid = request.param("uid", "");
            String viewer = request.param("tuid", "");
            int page = Math.max(1, Integer.parseInt(request.param("start", "1")));
            int limit = Math.max(1, Integer.parseInt(request.param("limit", "21")));
            List<JSONObject> videos = store.select("videos", v -> v.optString("uid").equals(uid)
                    && (!"1".equals(v.optString("privacy")) || uid.equals(viewer)));
            return feedPage(store, videos, page, limit);
        });

        // IsNickNameExistMessage: nickname -> status 200 (free), 400 (empty), 603 (another account has it)
        server.route("/is/nickNameExist", request -> {
            String name = request.param("nickname", "").trim();
            String uid = request.param("tuid", "");
            int status = name.isEmpty() ? 400 : store.first("accounts",
                    a -> name.equals(a.optString("nickname")) && !uid.equals(a.optString("uid"))) != null ? 603 : 200;
            return new JSONObject().put("status", status);
        });

        // EditProfileMessage: tuid, token, nickname, sex, birthday, usign, work, school, interest, show_* -> status;
        // the fields go on the account's row
        server.route("/edit/profile", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            for (String field : new String[]{"nickname", "sex", "birthday", "usign", "work", "school", "interest",
                    "show_birthday", "show_interest", "show_work", "show_school", "show_distance"}) {
                if (request.param(field) != null) {
                    account.put(field, request.param(field));
                }
            }
            return new JSONObject().put("status", 200);
        });

        // VisitorReportMsg: tuid, token, uid (the profile opened) -> the visit goes in "visits" {uid, visited, time},
        // one row per visitor and profile, with the last time
        server.route("/visitor/report", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String visited = request.param("uid", "");
            if (account == null || visited.isEmpty() || visited.equals(account.getString("uid"))) {
                return new JSONObject().put("status", account == null ? 402 : 200);
            }
            String uid = account.getString("uid");
            synchronized (store) {
                JSONObject visit = store.first("visits", v -> v.optString("uid").equals(uid) && v.optString("visited").equals(visited));
                if (visit == null) {
                    visit = store.insert("visits", new JSONObject().put("uid", uid).put("visited", visited));
                }
                visit.put("time", System.currentTimeMillis());
            }
            return new JSONObject().put("status", 200);
        });

        // GetFootprintMessage: tuid, token, page_index, page_size -> data[] {uid, name, logo, sex, relation, time}: the
        // profiles I opened, last first
        server.route("/footprint", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page_index", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("page_size", "30")));
            List<JSONObject> visits = store.select("visits", v -> v.optString("uid").equals(uid));
            visits.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, visits.size()); i++) {
                String visited = visits.get(i).getString("visited");
                JSONObject a = store.first("accounts", r -> r.optString("uid").equals(visited));
                list.put(new JSONObject().put("uid", visited).put("name", a != null ? a.optString("nickname") : "")
                        .put("logo", a != null ? a.optString("face") : "").put("sex", a != null ? a.optString("sex") : "")
                        .put("relation", relation(store, uid, visited)).put("time", visits.get(i).getLong("time") / 1000));
            }
            return new JSONObject().put("status", 200).put("data", list);
        });

        // GetInterestListMessage: tuid -> data.list[]: the interests users have saved on their profiles ("interest" on
        // the accounts rows, comma-separated), each once
        server.route("/get/interestList", request -> {
            java.util.Set<String> interests = new java.util.LinkedHashSet<>();
            for (JSONObject account : store.select("accounts", a -> !a.optString("interest").isEmpty())) {
                for (String interest : account.getString("interest").split(",")) {
                    interests.add(interest.trim());
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", new JSONArray(interests)));
        });

        // DiscoverySearchMessage type=user: keyword, page, pageSize (tuid) -> data {list[] {uid, nickname, face, sex,
        // fans, videoNum, is_relation, short_id (the account's, else its uid), is_verified}, total, hasnext, keyword}:
        // accounts whose name holds the keyword, any case;
        // type=title: list[] {id, title, video_num} of the topics ("activities") publishing made; type=music: list[]
        // {id, music_id, name, image, author, length, is_create, video_num} of the sounds ("musics") by name
        server.route("/discovery/search", request -> {
            String keyword = request.param("keyword", "").trim().toLowerCase();
            String viewer = request.param("tuid", "");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pageSize", "20")));
            String type = request.param("type", "");
            String table = "title".equals(type) ? "activities" : "music".equals(type) ? "musics" : "user".equals(type) ? "accounts" : "";
            String field = "accounts".equals(table) ? "nickname" : "musics".equals(table) ? "name" : "title";
            List<JSONObject> found = table.isEmpty() || keyword.isEmpty() ? new java.util.ArrayList<>()
                    : store.select(table, a -> a.optString(field).toLowerCase().contains(keyword));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, found.size()); i++) {
                JSONObject a = found.get(i);
                if ("activities".equals(table)) {
                    list.put(new JSONObject().put("id", a.optString("id")).put("title", a.optString("title"))
                            .put("video_num", a.optInt("num")));
                    continue;
                }
                if ("musics".equals(table)) {
                    String id = a.optString("id");
                    list.put(new JSONObject().put("id", id).put("music_id", id).put("name", a.optString("name"))
                            .put("image", a.optString("image")).put("author", a.optString("author"))
                            .put("length", a.optString("length")).put("is_create", "origin".equals(a.optString("type")) ? "1" : "0")
                            .put("video_num", String.valueOf(store.select("videos", v -> v.optString("music_id").equals(id)).size())));
                    continue;
                }
                String uid = a.getString("uid");
                list.put(new JSONObject().put("uid", uid).put("nickname", a.optString("nickname"))
                        .put("face", a.optString("face")).put("sex", a.optString("sex"))
                        .put("fans", store.select("follows", f -> f.optString("follow_uid").equals(uid)).size())
                        .put("videoNum", store.select("videos", v -> v.optString("uid").equals(uid)).size())
                        .put("is_relation", relation(store, viewer, uid))
                        .put("short_id", a.optString("short_id", uid)).put("is_verified", a.optString("is_verified", "0")));
            }
            JSONObject data = new JSONObject().put("list", list).put("total", found.size())
                    .put("hasnext", page * pageSize < found.size() ? 1 : 0).put("keyword", request.param("keyword", ""));
            return new JSONObject().put("status", 200).put("data", data);
        });

        // RecFriendsMsg: tuid, token, page, source -> data {list[] {uid, nickname, face, is_verified}, hasnext, cursor (the
        // next page), page, total, contacts_total}: users I don't follow yet, the most followed first, 30 a page
        server.route("/rec/friends", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = 30;
            List<JSONObject> users = store.select("accounts",
                    a -> !a.optString("uid").equals(uid) && !follows(store, uid, a.optString("uid")));
            users.sort((a, b) -> Integer.compare(followers(store, b.optString("uid")), followers(store, a.optString("uid"))));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, users.size()); i++) {
                JSONObject a = users.get(i);
                list.put(new JSONObject().put("uid", a.getString("uid")).put("nickname", a.optString("nickname"))
                        .put("face", a.optString("face")).put("is_verified", a.optString("is_verified")));
            }
            JSONObject data = new JSONObject().put("list", list).put("hasnext", page * pageSize < users.size() ? "1" : "0")
                    .put("cursor", String.valueOf(page + 1)).put("page", String.valueOf(page))
                    .put("total", String.valueOf(users.size())).put("contacts_total", "0");
            return new JSONObject().put("status", 200).put("data", data);
        });

        // RecFbFriendMsg: tuid, token, page, pagesize -> data {content[] {fbid, fbname, uid, nickname, face, relation},
        // more}: my Facebook friends who use the app, from "fb_friends" {uid, fbid, fbname, friend_uid}; only the
        // Facebook upload after a Facebook sign-in would fill it, and that sign-in refuses here
        server.route("/rec/fbFriends", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int size = Math.max(1, Integer.parseInt(request.param("pagesize", "30")));
            List<JSONObject> friends = store.select("fb_friends", f -> uid.equals(f.optString("uid")));
            JSONArray content = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, friends.size()); i++) {
                JSONObject f = friends.get(i);
                JSONObject a = store.first("accounts", r -> r.optString("uid").equals(f.optString("friend_uid")));
                content.put(new JSONObject().put("fbid", f.optString("fbid")).put("fbname", f.optString("fbname"))
                        .put("uid", f.optString("friend_uid")).put("nickname", a != null ? a.optString("nickname") : "")
                        .put("face", a != null ? a.optString("face") : "").put("relation", relation(store, uid, f.optString("friend_uid"))));
            }
            JSONObject data = new JSONObject().put("content", content).put("more", page * size < friends.size() ? "1" : "0");
            return new JSONObject().put("status", 200).put("data", data);
        });

        // UploadContactsMsg: tuid, token, ccc, sync ("1": all the phone's contacts), contacts (JSON [{name, countryCode,
        // phone}]) -> the contacts go in "contacts" {uid, name, ccc, phone} (a full sync replaces mine); data.list: my
        // contacts who have an account (its phone is calling code + number), as /rec/contacts
        server.route("/upload/contacts", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            JSONArray contacts = new JSONArray(request.param("contacts", "[]"));
            synchronized (store) {
                if ("1".equals(request.param("sync"))) {
                    store.table("contacts").removeIf(c -> uid.equals(c.optString("uid")));
                }
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject c = contacts.getJSONObject(i);
                    store.insert("contacts", new JSONObject().put("uid", uid).put("name", c.optString("name"))
                            .put("ccc", c.optString("countryCode")).put("phone", c.optString("phone")));
                }
            }
            return contactsOnApp(store, uid);
        });
        // RecContactsMsg: tuid, token -> data.list[] {uid, ccc, phone, name (as in my contacts), nickname, face,
        // is_verified, level, relation}: my uploaded contacts who have an account
        server.route("/rec/contacts", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            return account == null ? new JSONObject().put("status", 402) : contactsOnApp(store, account.getString("uid"));
        });

        // EarningsMessage: tuid, token -> data {usable, today, total} in cheez, from the user's "income" rows
        // {uid, gold, title, time (seconds)} less the "cashouts" rows {uid, gold}
        server.route("/income/info", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
            long total = 0;
            long today = 0;
            for (JSONObject row : store.select("income", r -> r.optString("uid").equals(uid))) {
                total += row.optLong("gold");
                today += row.optLong("time") >= dayStart ? row.optLong("gold") : 0;
            }
            long usable = total;
            for (JSONObject row : store.select("cashouts", r -> r.optString("uid").equals(uid))) {
                usable -= row.optLong("gold");
            }
            JSONObject data = new JSONObject().put("usable", usable).put("today", today).put("total", total);
            return new JSONObject().put("status", 200).put("data", data);
        });

        // IncomeListMessage: uid, page (from 1) -> data {list[{title, gold, time}], page, pageSize, total, hasnext},
        // newest first
        server.route("/income/list", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = 20;
            List<JSONObject> rows = store.select("income", r -> r.optString("uid").equals(uid));
            rows.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, rows.size()); i++) {
                JSONObject row = rows.get(i);
                list.put(new JSONObject().put("title", row.optString("title")).put("gold", row.optLong("gold"))
                        .put("time", row.optLong("time")));
            }
            JSONObject data = new JSONObject().put("list", list).put("page", page).put("pageSize", pageSize)
                    .put("total", rows.size()).put("hasnext", page * pageSize < rows.size() ? 1 : 0);
            return new JSONObject().put("status", 200).put("data", data);
        });
        // The live lists, from the table "lives": rows {vid, uid (the host), title, status (1 on air, 2 ended: a
        // replay), videosource, videocapture, vtime (start, seconds), length, watchnumber, countryCode, countryName,
        // lat, lnt}, with the host's name, face and sex from "accounts". Each answers data {video_info[] (as
        // VideoDataInfo.fromJson reads them), next_page (0: the last page), time}.
        // QueryMainPageMessage (featured), and HotNewLiveMessage (the nearby tab without a place): page_index,
        // page_size -> the lives on air, most watched first
        StandInServer.Route hot = request -> {
            List<JSONObject> lives = onAir(store, l -> true);
            lives.sort((a, b) -> Integer.compare(b.optInt("watchnumber"), a.optInt("watchnumber")));
            return livePage(store, lives, request.param("page_index", "1"), request.param("page_size", "30"), null);
        };
        server.route("/url/mainPage", hot);
        server.route("/hot/newLive", hot);
        // NewVideoMessage: page_index, page_size, gender ("1" all, "2" male hosts, "3" female) -> on air, newest first
        server.route("/url/newVideo", request -> {
            String gender = request.param("gender", "1");
            String sex = "2".equals(gender) ? "1" : "3".equals(gender) ? "0" : null;
            List<JSONObject> lives = onAir(store, l -> sex == null || sex.equals(hostField(store, l, "sex")));
            lives.sort((a, b) -> Long.compare(b.optLong("vtime"), a.optLong("vtime")));
            return livePage(store, lives, request.param("page_index", "1"), request.param("page_size", "30"), null);
        });
        // NearbyVideoMessage: page, page_size, lon, lat (404: unknown), sex (10 all, 1 male, 0 female) -> the lives
        // on air that have a place, nearest first, each with its distance in km
        server.route("/url/nearbyVideo", request -> {
            double lat = Double.parseDouble(request.param("lat", "404"));
            double lon = Double.parseDouble(request.param("lon", "404"));
            String sex = request.param("sex", "10");
            List<JSONObject> lives = onAir(store, l -> l.has("lat")
                    && ("10".equals(sex) || sex.equals(hostField(store, l, "sex"))));
            if (lat != 404) {
                lives.sort((a, b) -> Double.compare(km(a, lat, lon), km(b, lat, lon)));
            }
            return livePage(store, lives, request.param("page", "1"), request.param("page_size", "30"),
                    lat == 404 ? null : l -> String.valueOf(Math.round(km(l, lat, lon))));
        });
        // QueryBoyVideoMessage / QueryGirlVideoMessage: page, pagesize -> on air, male ("1") or female ("0") hosts
        server.route("/query/boyVideo", request -> livePage(store, onAir(store, l -> "1".equals(hostField(store, l, "sex"))),
                request.param("page", "1"), request.param("pagesize", "30"), null));
        server.route("/query/girlVideo", request -> livePage(store, onAir(store, l -> "0".equals(hostField(store, l, "sex"))),
                request.param("page", "1"), request.param("pagesize", "30"), null));
        // QueryTalentVideoMessage: page, pagesize -> on air, hosts whose account is marked talent "1"
        server.route("/query/talentVideo", request -> livePage(store, onAir(store, l -> "1".equals(hostField(store, l, "talent"))),
                request.param("page", "1"), request.param("pagesize", "30"), null));
        // GlobalVideoMessage: country (code), page_index, page_size -> that country's lives on air
        server.route("/global/video", request -> {
            String country = request.param("country", "");
            return livePage(store, onAir(store, l -> country.equals(l.optString("countryCode"))),
                    request.param("page_index", "1"), request.param("page_size", "30"), null);
        });
        // GlobalCountry3Message: page_index, page_size -> data.video_info[] {countryName, countryCode, countryNum,
        // countryLat, countryLnt, list[] (its lives on air)}, countries with the most lives first; next_page
        server.route("/CountryLive/getCountryVideoThree", request -> {
            java.util.Map<String, List<JSONObject>> byCountry = new java.util.LinkedHashMap<>();
            for (JSONObject live : onAir(store, l -> !l.optString("countryCode").isEmpty())) {
                byCountry.computeIfAbsent(live.getString("countryCode"), k -> new java.util.ArrayList<>()).add(live);
            }
            List<List<JSONObject>> countries = new java.util.ArrayList<>(byCountry.values());
            countries.sort((a, b) -> Integer.compare(b.size(), a.size()));
            int page = Math.max(1, Integer.parseInt(request.param("page_index", "1")));
            int size = Math.max(1, Integer.parseInt(request.param("page_size", "10")));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(page * size, countries.size()); i++) {
                List<JSONObject> lives = countries.get(i);
                JSONArray videos = new JSONArray();
                for (JSONObject live : lives) {
                    videos.put(liveJson(store, live));
                }
                JSONObject first = lives.get(0);
                list.put(new JSONObject().put("countryName", first.optString("countryName"))
                        .put("countryCode", first.getString("countryCode")).put("countryNum", lives.size())
                        .put("countryLat", first.optDouble("lat", 0)).put("countryLnt", first.optDouble("lnt", 0))
                        .put("list", videos));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("video_info", list))
                    .put("next_page", page * size < countries.size() ? page + 1 : 0);
        });
        // UserVideoListMessage (a user's live records): userid, page_index, page_size -> data {video_info[], time}:
        // the user's lives, on air and ended, newest first
        server.route("/user/videoList", request -> {
            String uid = request.param("userid", "");
            List<JSONObject> lives = store.select("lives", l -> uid.equals(l.optString("uid")));
            lives.sort((a, b) -> Long.compare(b.optLong("vtime"), a.optLong("vtime")));
            return livePage(store, lives, request.param("page_index", "1"), request.param("page_size", "10"), null);
        });
        // the addresses a shared live (its vid, as shareurl) and a shared user (its uid, the account's share_url) go out
        // with -> a page with the live's title and host, or the user's name
        server.route("/share/live", request -> {
            JSONObject live = store.first("lives", l -> l.optString("vid").equals(request.param("id", "")));
            return live == null ? null : StandInServer.sharePage(live.optString("title"), "A live by " + hostField(store, live, "nickname"));
        });
        server.route("/share/user", request -> {
            JSONObject user = store.first("accounts", a -> a.optString("uid").equals(request.param("id", "")));
            return user == null ? null : StandInServer.sharePage(user.optString("nickname"), "On Shorts");
        });
        registerSuggestions(server);
    }

    /** The game tabs' lives and who to follow. */
    static void registerSuggestions(StandInServer server) {
        Store store = server.store;
        // GameVideoListMessage: userid, page_index, page_size, gtype (0: every game) -> the lives of games ("lives"
        // rows that carry a gtype, on air or replays), of that game kind, newest first
        server.route("/game/gVideoList", request -> {
            int gtype = Integer.parseInt(request.param("gtype", "0"));
            List<JSONObject> lives = store.select("lives", l -> l.optInt("gtype") > 0 && (gtype == 0 || l.optInt("gtype") == gtype));
            lives.sort((a, b) -> Long.compare(b.optLong("vtime"), a.optLong("vtime")));
            return livePage(store, lives, request.param("page_index", "1"), request.param("page_size", "30"), null);
        });

        // RecommendFollowMessage: tuid, type, lat, lon (when known) -> data {hotAnchor[] (hosts, the most followed
        // first), preeminentAnchor[] (hosts who signed up in the last 30 days, newest first), popularityAnchor[] (on air
        // now, the most watched first), nearbyAnchor[] (on air with a place, nearest first), operate[] (the operator's
        // picks, table "recommend_users" {uid}), facebook[] (my Facebook friends, "fb_friends"), followNums (how many
        // I follow), registerDay (days since I signed up)}; each {uid, nickname, face, fans, is_verified, status (0 on
        // air, 1 not)}, only users I don't follow yet
        server.route("/url/recommendFollow", request -> {
            String uid = request.param("tuid", "");
            JSONObject me = store.first("accounts", a -> uid.equals(a.optString("uid")));
            java.util.function.Predicate<String> candidate = u -> !u.isEmpty() && !u.equals(uid) && !follows(store, uid, u);
            java.util.Set<String> hosts = new java.util.LinkedHashSet<>();
            for (JSONObject live : store.select("lives", l -> candidate.test(l.optString("uid")))) {
                hosts.add(live.getString("uid"));
            }
            List<String> hot = new java.util.ArrayList<>(hosts);
            hot.sort((a, b) -> Integer.compare(followers(store, b), followers(store, a)));
            long monthAgo = System.currentTimeMillis() / 1000 - 30L * 24 * 3600;
            List<String> rising = new java.util.ArrayList<>();
            for (String host : hosts) {
                JSONObject a = store.first("accounts", r -> host.equals(r.optString("uid")));
                if (a != null && a.optLong("time") >= monthAgo) {
                    rising.add(host);
                }
            }
            rising.sort((a, b) -> Long.compare(accountTime(store, b), accountTime(store, a)));
            List<JSONObject> onAir = onAir(store, l -> candidate.test(l.optString("uid")));
            onAir.sort((a, b) -> Integer.compare(b.optInt("watchnumber"), a.optInt("watchnumber")));
            List<String> popular = new java.util.ArrayList<>();
            onAir.forEach(l -> popular.add(l.optString("uid")));
            List<String> nearby = new java.util.ArrayList<>();
            if (request.param("lat") != null && request.param("lon") != null) {
                double lat = Double.parseDouble(request.param("lat"));
                double lon = Double.parseDouble(request.param("lon"));
                List<JSONObject> placed = onAir(store, l -> l.has("lat") && candidate.test(l.optString("uid")));
                placed.sort((a, b) -> Double.compare(km(a, lat, lon), km(b, lat, lon)));
                placed.forEach(l -> nearby.add(l.optString("uid")));
            }
            List<String> operate = new java.util.ArrayList<>();
            store.select("recommend_users", r -> candidate.test(r.optString("uid"))).forEach(r -> operate.add(r.optString("uid")));
            List<String> facebook = new java.util.ArrayList<>();
            store.select("fb_friends", f -> uid.equals(f.optString("uid")) && candidate.test(f.optString("friend_uid")))
                    .forEach(f -> facebook.add(f.optString("friend_uid")));
            JSONObject data = new JSONObject().put("hotAnchor", suggested(store, hot)).put("preeminentAnchor", suggested(store, rising))
                    .put("popularityAnchor", suggested(store, popular)).put("nearbyAnchor", suggested(store, nearby))
                    .put("operate", suggested(store, operate)).put("facebook", suggested(store, facebook))
                    .put("followNums", store.select("follows", f -> uid.equals(f.optString("uid"))).size())
                    .put("registerDay", me == null || me.optLong("time") == 0 ? 0
                            : (System.currentTimeMillis() / 1000 - me.optLong("time")) / (24 * 3600));
            return new JSONObject().put("status", 200).put("data", data);
        });

        // ReverseRelationMessage: tuid -> data {registered[] (signed up in the last 7 days), played[] (have gone live),
        // login[] (the others)}: the users who follow me and whom I don't follow back; each {uid, nickname, face, fans,
        // is_verified, level, thirdname, bindtype}
        server.route("/url/reverseRelation", request -> {
            String uid = request.param("tuid", "");
            long weekAgo = System.currentTimeMillis() / 1000 - 7L * 24 * 3600;
            JSONArray registered = new JSONArray();
            JSONArray played = new JSONArray();
            JSONArray login = new JSONArray();
            for (JSONObject f : store.select("follows", f -> uid.equals(f.optString("follow_uid")))) {
                String fan = f.optString("uid");
                JSONObject a = store.first("accounts", r -> fan.equals(r.optString("uid")));
                if (a == null || follows(store, uid, fan)) {
                    continue;
                }
                JSONObject row = new JSONObject().put("uid", fan).put("nickname", a.optString("nickname"))
                        .put("face", a.optString("face")).put("fans", followers(store, fan))
                        .put("is_verified", a.optInt("is_verified")).put("level", a.optInt("level"))
                        .put("thirdname", "").put("bindtype", a.optInt("reg_type"));
                boolean hosted = store.first("lives", l -> fan.equals(l.optString("uid"))) != null;
                (hosted ? played : a.optLong("time") >= weekAgo ? registered : login).put(row);
            }
            JSONObject data = new JSONObject().put("registered", registered).put("login", login).put("played", played);
            return new JSONObject().put("status", 200).put("data", data);
        });
    }

    static long accountTime(Store store, String uid) {
        JSONObject a = store.first("accounts", r -> uid.equals(r.optString("uid")));
        return a != null ? a.optLong("time") : 0;
    }

    /** Suggested users as RecommendFollowMessage reads them; status 0 while they are on air. */
    static JSONArray suggested(Store store, List<String> uids) throws Exception {
        JSONArray list = new JSONArray();
        for (String uid : uids) {
            JSONObject a = store.first("accounts", r -> uid.equals(r.optString("uid")));
            if (a == null) {
                continue;
            }
            boolean live = !onAir(store, l -> uid.equals(l.optString("uid"))).isEmpty();
            list.put(new JSONObject().put("uid", uid).put("nickname", a.optString("nickname")).put("face", a.optString("face"))
                    .put("fans", followers(store, uid)).put("is_verified", a.optInt("is_verified")).put("status", live ? 0 : 1));
        }
        return list;
    }

    static JSONObject contactsOnApp(Store store, String uid) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : store.select("contacts", r -> uid.equals(r.optString("uid")))) {
            String phone = c.optString("ccc") + c.optString("phone");
            JSONObject a = store.first("accounts", r -> phone.equals(r.optString("phone")) && !uid.equals(r.optString("uid")));
            if (a != null) {
                list.put(new JSONObject().put("uid", a.getString("uid")).put("ccc", c.optString("ccc"))
                        .put("phone", c.optString("phone")).put("name", c.optString("name"))
                        .put("nickname", a.optString("nickname")).put("face", a.optString("face"))
                        .put("is_verified", a.optString("is_verified", "0")).put("level", a.optString("level", "0"))
                        .put("relation", relation(store, uid, a.getString("uid"))));
            }
        }
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list));
    }

    static List<JSONObject> onAir(Store store, java.util.function.Predicate<JSONObject> where) {
        return store.select("lives", l -> l.optInt("status") == 1 && where.test(l));
    }

    static String hostField(Store store, JSONObject live, String field) {
        JSONObject host = store.first("accounts", a -> a.optString("uid").equals(live.optString("uid")));
        return host != null ? host.optString(field) : "";
    }

    /** Kilometres from (lat, lon) to a live's place (equirectangular: fine at a city's scale and for ordering). */
    static double km(JSONObject live, double lat, double lon) {
        double x = Math.toRadians(live.optDouble("lnt") - lon) * Math.cos(Math.toRadians((live.optDouble("lat") + lat) / 2));
        double y = Math.toRadians(live.optDouble("lat") - lat);
        return Math.sqrt(x * x + y * y) * 6371;
    }

    /** A "lives" row as VideoDataInfo.fromJson reads it. */
    static JSONObject liveJson(Store store, JSONObject live) throws Exception {
        JSONObject host = store.first("accounts", a -> a.optString("uid").equals(live.optString("uid")));
        JSONObject json = new JSONObject().put("vid", live.getString("vid")).put("userid", live.getString("uid"))
                .put("title", live.optString("title")).put("vtime", live.optLong("vtime"))
                .put("videosource", live.optString("videosource")).put("videocapture", live.optString("videocapture"))
                .put("videolength", live.optInt("length")).put("gzip_msgfile", "").put("playnumber", live.optInt("watchnumber"))
                .put("watchnumber", live.optInt("watchnumber")).put("likenum", 0).put("addr", live.optString("countryName"))
                .put("shareurl", StandInServer.shareUrl("live", live.getString("vid")))
                .put("sharenum", 0).put("status", live.getInt("status")).put("istop", 0)
                .put("uname", host != null ? host.optString("nickname") : "").put("uface", host != null ? host.optString("face") : "")
                .put("sex", host != null ? host.optString("sex") : "").put("countryCode", live.optString("countryCode"))
                .put("area", live.optString("countryName"));
        if (live.has("lat")) {
            json.put("lat", live.getDouble("lat")).put("lnt", live.getDouble("lnt"));
        }
        return json;
    }

    /** One page of "lives" rows as data {video_info[], next_page, time}; distance, when given, names each one's. */
    static JSONObject livePage(Store store, List<JSONObject> lives, String pageParam, String sizeParam,
                               java.util.function.Function<JSONObject, String> distance) throws Exception {
        int page = Math.max(1, Integer.parseInt(pageParam));
        int size = Math.max(1, Integer.parseInt(sizeParam));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, lives.size()); i++) {
            JSONObject json = liveJson(store, lives.get(i));
            if (distance != null) {
                json.put("distance", distance.apply(lives.get(i)));
            }
            list.put(json);
        }
        JSONObject data = new JSONObject().put("video_info", list).put("time", System.currentTimeMillis() / 1000)
                .put("next_page", page * size < lives.size() ? page + 1 : 0);
        return new JSONObject().put("status", 200).put("data", data);
    }

    /** One page of "videos" rows, newest first, as data.list[].feed with count and hasnext. */
    static JSONObject feedPage(Store store, List<JSONObject> videos, int page, int limit) throws Exception {
        videos.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(page * limit, videos.size()); i++) {
            list.put(feedItem(store, videos.get(i)));
        }
        JSONObject data = new JSONObject().put("list", list).put("count", videos.size())
                .put("hasnext", page * limit < videos.size() ? 1 : 0);
        return new JSONObject().put("status", 200).put("data", data);
    }

    /** A video as a feed list's item: {feed {type, feed_id, sid, uid, nickname, face, text, path, ...}}. */
    static JSONObject feedItem(Store store, JSONObject video) throws Exception {
        JSONObject owner = store.first("accounts", a -> a.optString("uid").equals(video.optString("uid")));
        return new JSONObject().put("feed", new JSONObject().put("type", "SHORT_VIDEO").put("style", "video")
                .put("feed_id", video.getString("feed_id")).put("sid", video.getString("vid"))
                .put("uid", video.getString("uid")).put("nickname", owner != null ? owner.optString("nickname") : "")
                .put("face", owner != null ? owner.optString("face") : "").put("text", video.optString("title"))
                .put("path", video.getString("video_url")).put("videocapture", video.optString("image_url"))
                .put("width", video.optInt("width")).put("height", video.optInt("height"))
                .put("videolength", video.optInt("duration")).put("add_time", System.currentTimeMillis() / 1000 - video.optLong("add_time"))
                .put("privacy", video.optInt("privacy")).put("shareurl", StandInServer.shareUrl("video", video.getString("feed_id"))));
    }

    static boolean follows(Store store, String uid, String followUid) {
        return store.first("follows", f -> f.optString("uid").equals(uid) && f.optString("follow_uid").equals(followUid)) != null;
    }

    static int followers(Store store, String uid) {
        return store.select("follows", f -> f.optString("follow_uid").equals(uid)).size();
    }

    static int relation(Store store, String viewer, String uid) {
        if (!follows(store, viewer, uid)) {
            return RELATION_NONE;
        }
        return follows(store, uid, viewer) ? RELATION_FRIENDS : RELATION_FOLLOWING;
    }

    static Object follow(Store store, StandInServer.Request request, boolean follow) throws Exception {
        JSONObject account = AccountRoutes.caller(store, request);
        if (account == null) {
            return new JSONObject().put("status", 402);
        }
        String uid = account.getString("uid");
        // one uid, or several comma-separated (the recommended follows follow them at once)
        String[] targets = request.param("open_id", "").split(",");
        for (String target : targets) {
            if (target.equals(uid) || store.first("accounts", a -> target.equals(a.optString("uid"))) == null) {
                return new JSONObject().put("status", 500);
            }
        }
        synchronized (store) {
            for (String target : targets) {
                if (follow && !follows(store, uid, target)) {
                    store.insert("follows", new JSONObject().put("uid", uid).put("follow_uid", target)
                            .put("time", System.currentTimeMillis()));
                    // the follow greeting (a type-2 letter, BaseMsg.TYPE_PRIVATE_GREET) that /im/pull hands to target
                    store.insert("letters", new JSONObject().put("id", store.nextId()).put("sid", uid).put("rid", target)
                            .put("type", 2).put("content", "").put("time", System.currentTimeMillis()).put("delivered", false));
                } else if (!follow) {
                    store.table("follows").removeIf(f -> f.optString("uid").equals(uid) && f.optString("follow_uid").equals(target));
                }
            }
        }
        JSONObject data = new JSONObject().put("follow_status", 0).put("relation", relation(store, uid, targets[0]));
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
