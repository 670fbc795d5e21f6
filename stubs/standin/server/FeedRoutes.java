// Stand-in routes for the home feed and short-video publishing, part of the stand-in server (StandInServer): the
// home list (/home/shortVideo), the upload tokens (/get/tokenV2) with the file paths they hand out, and the publish
// request (/vid/info) that puts a row in "videos", which the home list then shows. Likes on a video (/add/like,
// /like/list: table "likes" {feed_id, uid, time}). The dance page: the operator's songs (/service/resource: table
// "dance_musics" {type, index, name, author, url, image, link, length, level, is_lock, video_num}) and props
// (/dance/props: table "dance_props" {gid, name, allsec, coc, lastsec, link}, with the caller's COS balance, the sum of
// its "incomes"; /dance/propsBuy: a bought prop in "dance_props_bought" {uid, gid}, its price a negative "incomes"
// row). The operator's uploaded files (a song's sound and dance) at /file?name= (table "files" {name, data (base64)}).
// Gifts on a short video: the catalogue (/short/giftList: the table "short_gifts", rows {id, name, gold (price), img, type: 3 coin, 6 star} that
// the operators set), a send (/short/sendGift in coins, /short/sendStarGift in stars: the "gold" or "star" of the
// sender's row in "accounts", as LiveRoutes spends it) kept in "short_gift_sends" {uid, svid, fid, gid, cnt, cost, time (s)},
// and the video's top senders from those rows (/short/giftTopInfo).
// A published video's row keeps its tags (tag_id, tag_name: the hashtags, comma-joined), mentions (at_user: the JSON
// array text [{uid, name}] as sent) and sound (music_id; the sound in "musics"). The publish tag picker (/short/tagList),
// a dance's score (/body/danceResult: "dance_results"), the dance page's contest count (/million/musicList), the
// upload reports (/feature/report: "upload_reports") and the watch and share counts (/short/videoReport: "video_reports").
// The pages a shared video's and the dance page's addresses open (/share/video, /share/dance; StandInServer.shareUrl).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeedRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // ShortGiftListMessage: ptver, svid, fid -> data[] (the catalogue's rows, in their order)
        server.route("/short/giftList", request -> {
            JSONArray gifts = new JSONArray();
            for (JSONObject gift : store.table("short_gifts")) {
                gifts.put(gift);
            }
            return new JSONObject().put("status", 200).put("data", gifts).toString();
        });

        // ShortSendGiftMessage: tuid, token, cnt, svid, gid, fid -> data {pre_gold, status 1 sent / 0 too few, remain_gold}
        for (String currency : new String[]{"gold", "star"}) {
            server.route(currency.equals("gold") ? "/short/sendGift" : "/short/sendStarGift", request -> {
                JSONObject account = AccountRoutes.caller(store, request);
                JSONObject gift = store.first("short_gifts", g -> g.optString("id").equals(request.param("gid", "")));
                if (account == null || gift == null) {
                    return AccountRoutes.status(account == null ? 403 : 404);
                }
                int cnt = Integer.parseInt(request.param("cnt", "1"));
                long cost = gift.optLong("gold") * cnt;
                synchronized (store) {
                    long before = account.optLong(currency);
                    if (before >= cost) {
                        account.put(currency, before - cost);
                        store.insert("short_gift_sends", new JSONObject().put("uid", account.getString("uid"))
                                .put("svid", request.param("svid", "")).put("fid", request.param("fid", ""))
                                .put("gid", gift.getString("id")).put("cnt", cnt).put("cost", cost)
                                .put("time", System.currentTimeMillis() / 1000));
                    }
                    return new JSONObject().put("status", 200).put("data", new JSONObject().put("pre_gold", String.valueOf(before))
                            .put("status", before >= cost ? 1 : 0).put("remain_gold", account.optLong(currency))).toString();
                }
            });
        }

        // ShortGiftTosInfoMessage: vid, giftid, fid -> data {list[] {uid, nickname, face, rank, cost}, cost_up_third
        // (coins that put a new sender level with the third), current_rank}: the video's senders by what they spent
        server.route("/short/giftTopInfo", request -> {
            Map<String, Long> spent = new java.util.LinkedHashMap<>();
            for (JSONObject send : store.select("short_gift_sends", r -> r.optString("svid").equals(request.param("vid", "")))) {
                spent.merge(send.getString("uid"), send.getLong("cost"), Long::sum);
            }
            List<Map.Entry<String, Long>> ranked = new ArrayList<>(spent.entrySet());
            ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            JSONArray list = new JSONArray();
            for (int i = 0; i < Math.min(3, ranked.size()); i++) {
                String uid = ranked.get(i).getKey();
                JSONObject user = store.first("accounts", a -> a.optString("uid").equals(uid));
                list.put(new JSONObject().put("uid", uid).put("nickname", user.optString("nickname")).put("face", user.optString("face"))
                        .put("rank", i + 1).put("cost", ranked.get(i).getValue()));
            }
            long third = ranked.size() < 3 ? 0 : ranked.get(2).getValue();
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("cost_up_third", String.valueOf(third)).put("current_rank", "")).toString();
        });
        // bytes of the uploaded files, by path; their rows are in the table "uploads"
        Map<String, byte[]> files = new ConcurrentHashMap<>();

        // HomeShortVideoMessage: page, pageSize (tuid, token if logged in) -> data.list[].feed, data.hasnext
        server.route("/home/shortVideo", request -> {
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pageSize", "20")));
            String viewer = request.param("tuid", "");
            List<JSONObject> rows = store.select("videos",
                    row -> !"1".equals(row.optString("privacy")) || row.optString("uid").equals(viewer));
            List<JSONObject> newestFirst = new ArrayList<>(rows);
            java.util.Collections.reverse(newestFirst);
            JSONArray list = new JSONArray();
            String rid = store.nextId();
            int from = (page - 1) * pageSize;
            for (int i = from; i < Math.min(from + pageSize, newestFirst.size()); i++) {
                JSONObject video = newestFirst.get(i);
                JSONObject owner = store.first("accounts", a -> a.optString("uid").equals(video.optString("uid")));
                JSONObject feed = new JSONObject()
                        .put("type", "SHORT_VIDEO")
                        .put("style", "video")
                        .put("feed_id", video.getString("feed_id"))
                        .put("sid", video.getString("vid"))
                        .put("uid", video.getString("uid"))
                        .put("nickname", owner != null ? owner.optString("nickname") : "")
                        .put("face", owner != null ? owner.optString("face") : "")
                        .put("text", video.optString("title"))
                        .put("path", video.getString("video_url"))
                        .put("videocapture", video.getString("image_url"))
                        .put("width", video.optInt("width"))
                        .put("height", video.optInt("height"))
                        .put("videolength", video.optInt("duration"))
                        .put("add_time", System.currentTimeMillis() / 1000 - video.getLong("add_time")) // seconds ago, as the cards show it
                        .put("privacy", video.optInt("privacy"))
                        .put("tag_name", video.optString("tag_name"))
                        .put("at_user", video.optString("at_user"))
                        .put("shareurl", StandInServer.shareUrl("video", video.getString("feed_id")));
                JSONObject music = store.first("musics", m -> m.optString("id").equals(video.optString("music_id", null)));
                if (music != null) {
                    feed.put("music", music);
                }
                // the feed tracer's tags (MessageUtil.parseFeed: rid, c, d): this answer's id, the list, the feed
                list.put(new JSONObject().put("feed", feed).put("rid", rid).put("c", "home").put("d", video.getString("feed_id")));
            }
            JSONObject data = new JSONObject().put("list", list)
                    .put("hasnext", from + pageSize < newestFirst.size() ? "1" : "0");
            return new JSONObject().put("status", 200).put("data", data);
        });

        // a shared video's address (its feed_id; its feeds carry it as shareurl) -> a page with its title and uploader
        server.route("/share/video", request -> {
            JSONObject video = store.first("videos", row -> row.optString("feed_id").equals(request.param("id", "")));
            JSONObject owner = video == null ? null : store.first("accounts", a -> a.optString("uid").equals(video.optString("uid")));
            return video == null ? null : StandInServer.sharePage(video.optString("title"),
                    "A video by " + (owner != null ? owner.optString("nickname") : ""));
        });

        // GetTokenV2Msg: tuid, token, service, type, filetype, vid -> data.video/image {token, vid, url},
        // titlecover, musiccover, newvideo, newimage (the uploader PUTs to newvideo/newimage/titlecover and keeps
        // each address up to its last "?" as the file's URL)
        server.route("/get/tokenV2", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String vid = request.param("vid", "");
            if (vid.isEmpty()) {
                vid = store.nextId();
            }
            String base = System.getProperty("shorts.server.url");
            String videoPath = "/upload/file/" + vid + ".mp4";
            String coverPath = "/upload/file/" + vid + ".jpg";
            String titlePath = "/upload/file/" + vid + "_title.jpg";
            for (String path : new String[]{videoPath, coverPath, titlePath}) {
                server.route(path, put -> {
                    if ("PUT".equals(put.method)) {
                        files.put(put.path, put.body);
                        store.insert("uploads", new JSONObject().put("path", put.path)
                                .put("uid", account.getString("uid")).put("size", put.body.length));
                        return "{}";
                    }
                    return files.get(put.path);
                });
            }
            String sig = "?t=" + System.currentTimeMillis();
            JSONObject data = new JSONObject()
                    .put("video", new JSONObject().put("token", "v" + vid).put("vid", vid).put("url", base + videoPath))
                    .put("image", new JSONObject().put("token", "i" + vid).put("vid", vid).put("url", base + coverPath))
                    .put("titlecover", base + titlePath + sig)
                    .put("musiccover", base + "/upload/file/" + vid + "_music.jpg" + sig)
                    .put("newvideo", base + videoPath + sig)
                    .put("newimage", base + coverPath + sig);
            return new JSONObject().put("status", 200).put("data", data);
        });

        // ShortVidMsg.VidInfoMsg: tuid, token, vid, title, video_url, image_url, width, height, duration, privacy...
        // -> data {feed_id, url (cover), video_source}; the video must have been uploaded to its path first
        server.route("/vid/info", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String vid = request.param("vid", "");
            String videoPath = "/upload/file/" + vid + ".mp4";
            if (vid.isEmpty() || !files.containsKey(videoPath)
                    || !request.param("video_url", "").endsWith(videoPath)) {
                return new JSONObject().put("status", 500);
            }
            JSONObject row = new JSONObject()
                    .put("feed_id", store.nextId())
                    .put("vid", vid)
                    .put("uid", account.getString("uid"))
                    .put("title", request.param("title", ""))
                    .put("video_url", request.param("video_url"))
                    .put("image_url", request.param("image_url", ""))
                    .put("width", Integer.parseInt(request.param("width", "0")))
                    .put("height", Integer.parseInt(request.param("height", "0")))
                    .put("duration", Integer.parseInt(request.param("duration", "1")))
                    .put("privacy", request.param("privacy", "0"))
                    .put("tag_id", request.param("tag_id", ""))
                    .put("tag_name", request.param("tag_name", ""))
                    .put("at_user", request.param("at_user", ""))
                    .put("add_time", System.currentTimeMillis() / 1000);
            row.put("tid", request.param("tid", "")).put("option_id", request.param("option_id", "")); // a battle's side (GamesRoutes)
            // the sound it was shot with (music: the JSON the publish screen sends, musicId its id) is kept on the row
            // (music_id), and the sound kept in "musics" (its creator: the first uploader) when none holds it yet
            JSONObject music = new JSONObject(request.param("music", "").isEmpty() ? "{}" : request.param("music"));
            String musicId = music.optString("musicId");
            if (!musicId.isEmpty()) {
                row.put("music_id", musicId);
                // an operator's song (MediaRoutes' "songs") gives the sound its file
                JSONObject song = store.first("songs", m -> m.optString("musicId").equals(musicId));
                synchronized (store) {
                    if (store.first("musics", m -> m.optString("id").equals(musicId)) == null) {
                        store.insert("musics", new JSONObject().put("id", musicId).put("type", music.optString("type"))
                                .put("name", music.optString("name")).put("author", music.optString("author"))
                                .put("image", music.optString("image")).put("url", song != null ? song.optString("voice") : music.optString("url"))
                                .put("uid", account.getString("uid")).put("uname", account.optString("nickname")));
                    }
                }
            }
            store.insert("videos", row);
            // a topic sent with the video (community: the AddActRes JSON) is kept (its creator: the first uploader), its
            // video count raised, and the video marked with its id
            JSONObject topic = new JSONObject(request.param("community", "").isEmpty() ? "{}" : request.param("community"));
            if (!topic.optString("title").isEmpty()) {
                JSONObject act = store.first("activities", a -> a.optString("title").equalsIgnoreCase(topic.optString("title")));
                if (act == null) {
                    act = store.insert("activities", new JSONObject().put("id", store.nextId()).put("title", topic.optString("title"))
                            .put("desc", topic.optString("desc")).put("num", 0).put("uid", account.getString("uid")));
                }
                act.put("num", act.optInt("num") + 1);
                row.put("activity", act.getString("id"));
            }
            JSONObject data = new JSONObject().put("feed_id", row.getString("feed_id"))
                    .put("url", row.getString("image_url")).put("video_source", row.getString("video_url"));
            return new JSONObject().put("status", 200).put("data", data);
        });

        // LikeMessage.AddLikeMessage: tuid, token, sid, did, feed_id, otype (1 like, 2 take back), type, t, sign ->
        // data {task_status}; a second like of the same video answers isrepeat 1
        server.route("/add/like", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String feedId = request.param("feed_id", "");
            JSONObject like = store.first("likes", l -> l.optString("feed_id").equals(feedId) && l.optString("uid").equals(uid));
            if ("2".equals(request.param("otype", "1"))) {
                store.table("likes").remove(like);
            } else if (like != null) {
                return new JSONObject().put("status", 200).put("isrepeat", 1).put("data", new JSONObject().put("task_status", 0));
            } else {
                store.insert("likes", new JSONObject().put("feed_id", feedId).put("uid", uid)
                        .put("time", System.currentTimeMillis() / 1000));
            }
            return new JSONObject().put("status", 200).put("isrepeat", 0).put("data", new JSONObject().put("task_status", 0));
        });

        // LikeMessage.LikeListMsg: tuid, token, sid, feed_id, time (the newest like the caller holds, 0 for none), type,
        // page -> data {total, list[] {uid, nickname, face, time}}: the likes newer than time, newest first
        server.route("/like/list", request -> {
            String feedId = request.param("feed_id", "");
            long after = Long.parseLong(request.param("time", "0"));
            List<JSONObject> likes = store.select("likes", l -> l.optString("feed_id").equals(feedId));
            JSONArray list = new JSONArray();
            for (int i = likes.size() - 1; i >= 0; i--) {
                JSONObject like = likes.get(i);
                if (like.optLong("time") > after) {
                    JSONObject user = store.first("accounts", a -> a.optString("uid").equals(like.optString("uid")));
                    list.put(new JSONObject().put("uid", like.optString("uid")).put("time", like.optLong("time"))
                            .put("nickname", user != null ? user.optString("nickname") : "")
                            .put("face", user != null ? user.optString("face") : ""));
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("total", likes.size()).put("list", list));
        });

        // ServiceResourceMessage: tuid, token, page, type ("bodydance", or "bodydanceguide" before the guide), pagesize ->
        // data {list[] of DanceMusicBean, total, page, pageSize, hasnext, share_url}
        server.route("/service/resource", request -> {
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pagesize", "20")));
            List<JSONObject> songs = store.select("dance_musics", m -> m.optString("type").equals(request.param("type", "")));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, songs.size()); i++) {
                list.put(songs.get(i));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list).put("total", songs.size())
                    .put("page", page).put("pageSize", pageSize).put("hasnext", page * pageSize < songs.size() ? 1 : 0)
                    .put("share_url", StandInServer.shareUrl("dance", request.param("type", ""))));
        });
        // the dance page's address (its share_url, which a locked song's share sends) -> a page with its songs' count
        server.route("/share/dance", request -> StandInServer.sharePage("Dance to music",
                store.select("dance_musics", m -> m.optString("type").equals(request.param("id", ""))).size() + " songs"));

        // the operator's uploaded files (songs' sounds, dances, covers): GET /file?name=N -> the bytes of the "files" row
        // {name, data (base64)}
        server.route("/file", request -> {
            JSONObject file = store.first("files", f -> f.optString("name").equals(request.param("name", "")));
            return file == null ? null : java.util.Base64.getDecoder().decode(file.getString("data"));
        });

        // DancePropsMsg: tuid, token -> data {balance, list[] of DancePropsBean, status 1 for those the caller bought}
        server.route("/dance/props", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            JSONArray list = new JSONArray();
            for (JSONObject props : store.table("dance_props")) {
                boolean owned = store.first("dance_props_bought", b -> b.optString("uid").equals(uid)
                        && b.optString("gid").equals(props.optString("gid"))) != null;
                list.put(new JSONObject(props.toString()).put("status", owned ? 1 : 0));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("balance", GamesRoutes.balanceOf(store, uid).doubleValue())
                    .put("list", list));
        });

        // DancePropsBuyMsg: tuid, token, gid (signed) -> data {allsec, coc, lastsec, balance}: the price (coc) is taken
        // from the caller's COS (a negative "incomes" row) and the prop kept in "dance_props_bought"; status 402 when
        // the balance is short of it
        server.route("/dance/propsBuy", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject props = store.first("dance_props", p -> p.optString("gid").equals(request.param("gid", "")));
            if (account == null || props == null) {
                return new JSONObject().put("status", account == null ? 402 : 404);
            }
            String uid = account.getString("uid");
            synchronized (store) {
                if (GamesRoutes.balanceOf(store, uid).doubleValue() < props.optInt("coc")) {
                    return new JSONObject().put("status", 402);
                }
                store.insert("incomes", new JSONObject().put("uid", uid).put("money", String.valueOf(-props.optInt("coc")))
                        .put("description", "dance props: " + props.optString("name")).put("time", System.currentTimeMillis() / 1000));
                store.insert("dance_props_bought", new JSONObject().put("uid", uid).put("gid", props.optString("gid")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("allsec", props.optLong("allsec"))
                    .put("coc", props.optInt("coc")).put("lastsec", props.optLong("allsec")).put("balance", GamesRoutes.balanceOf(store, uid).doubleValue()));
        });

        // ShortTagListMessage: page, pageSize, type ("1" all, "2" a search), title (the search's word, "#" or "#word")
        // -> data {list[] {title, num (the public videos carrying it)}, hasnext}: the operator's tags ("short_tags"
        // {title}) and those the published videos carry (their tag_name), most used first
        server.route("/short/tagList", request -> {
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pageSize", "20")));
            String word = "2".equals(request.param("type")) ? request.param("title", "").replace("#", "").trim().toLowerCase() : "";
            Map<String, Integer> used = new java.util.LinkedHashMap<>();
            for (JSONObject tag : store.table("short_tags")) {
                used.putIfAbsent(tag.optString("title").replace("#", "").trim(), 0);
            }
            for (JSONObject video : store.select("videos", v -> !"1".equals(v.optString("privacy")))) {
                for (String tag : video.optString("tag_name").split(",")) {
                    if (!tag.replace("#", "").trim().isEmpty()) {
                        used.merge(tag.replace("#", "").trim(), 1, Integer::sum);
                    }
                }
            }
            List<Map.Entry<String, Integer>> tags = new ArrayList<>();
            for (Map.Entry<String, Integer> tag : used.entrySet()) {
                if (tag.getKey().toLowerCase().contains(word)) {
                    tags.add(tag);
                }
            }
            tags.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, tags.size()); i++) {
                list.put(new JSONObject().put("title", "#" + tags.get(i).getKey()).put("num", String.valueOf(tags.get(i).getValue())));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("hasnext", page * pageSize < tags.size() ? 1 : 0));
        });

        // BodyDanceResultMsg: tuid, token, belongto_id (the song's index), score, level, calorie, combo, sign -> data {}:
        // the dance's score kept in "dance_results" {uid, belongto_id, score, level, calorie, combo, time (ms, as the
        // dance ranking, ShellRoutes' /ranking/list, counts them from the start of the day)}
        server.route("/body/danceResult", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            store.insert("dance_results", new JSONObject().put("uid", account.getString("uid"))
                    .put("belongto_id", request.param("belongto_id", "")).put("score", request.param("score", "0"))
                    .put("level", request.param("level", "")).put("calorie", request.param("calorie", ""))
                    .put("combo", request.param("combo", "0")).put("time", System.currentTimeMillis()));
            return new JSONObject().put("status", 200).put("data", new JSONObject());
        });

        // MillionDanceMusicListMsg (the dance page) -> data {onlineNum (who is in the hall of the next contest of
        // GamesRoutes' "million_games"), countDown (seconds to its start)}; both 0 when none is scheduled
        server.route("/million/musicList", request -> {
            long now = System.currentTimeMillis() / 1000;
            JSONObject next = GamesRoutes.nextMillionGame(store);
            String gid = next == null ? null : next.optString("game_id");
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("onlineNum", next == null ? 0 : store.select("million_hall", row -> row.optString("gid").equals(gid)).size())
                    .put("countDown", next == null ? 0 : next.optLong("start_time") - now));
        });

        // FeatureReportMessage (after each upload): tuid, token, vid, type, code, msg, platform, sizes and times ->
        // status 200; the report kept in "upload_reports" (the sent fields, with the caller's uid)
        server.route("/feature/report", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            JSONObject report = new JSONObject().put("uid", account.getString("uid"));
            for (String key : new String[]{"vid", "type", "code", "msg", "platform", "vidsize", "coversize", "duration", "width",
                    "height", "totaltime", "vidtime", "covertime"}) {
                report.put(key, request.param(key, ""));
            }
            store.insert("upload_reports", report);
            return new JSONObject().put("status", 200);
        });

        // ShortVideoReportMessage (the home list's cards shown, a video watched, shared): follow, share, watchall,
        // exposure (the shown videos' ids, comma-joined), watchtime (id#seconds), did -> status 200, data {}; the report
        // kept in "video_reports" (the sent fields, with the caller's uid, "" for a guest)
        server.route("/short/videoReport", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject report = new JSONObject().put("uid", account == null ? "" : account.getString("uid"));
            for (String key : new String[]{"follow", "share", "watchall", "exposure", "watchtime", "did"}) {
                report.put(key, request.param(key, ""));
            }
            store.insert("video_reports", report);
            return new JSONObject().put("status", 200).put("data", new JSONObject());
        });
    }
}
