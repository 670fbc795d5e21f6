// Stand-in routes for the live room and coins, part of the stand-in server (StandInServer): the coin packs on sale
// (/query/commodities, rows of the table "commodities") with the caller's coin balance (the "gold" of the caller's row
// in "accounts", which only a confirmed purchase or a spend changes); the time-limited privileges (table
// "prerogative_goods": gid, coc = price in coins, allsec = seconds one purchase gives), bought with coins into
// "prerogatives" (uid, gid, expires in ms); the gifts of a live room (table "gifts": id, name, gold = price in coins,
// img, sticker, animationType, vip, type; type 4 is paid in stars: the "star" of the caller's account row), sent into
// "gifts_sent" (uid, videoid, gid, gold or star, giftcount, orderstamp); red packets: the gift of animationType 3000 is the packet, its gold what sending one costs, sent into
// "bonuses" (id, liveId, uid, gold); a host's guards (table "guards": hostid, uid, price, since in ms): the latest
// guard holds the post for GUARD_MS; the next must bid at least GUARD_STEP more (GUARD_MIN while nobody guards);
// reports and comments on a video or a room's user (table "video_messages"); a paid bullet comment costs BULLET_GOLD
// (the app's default price, GiftsListManager.limit), kept in "bullet_comments" (uid, vid, gold). A room's top givers
// (from "gifts_sent"), the operator's festivals ("festivals") and announcements ("announcements"), a replay's chat
// files ("chat_segments").
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class LiveRoutes {
    static final long GUARD_MS = 7L * 24 * 3600 * 1000;
    static final int GUARD_MIN = 1000;
    static final int GUARD_STEP = 1000;
    static final int BULLET_GOLD = 10;

    static void register(StandInServer server) {
        Store store = server.store;

        // QueryCommoditysMessage: tuid, token, live -> data.gold (the balance), list[] (product_id, money, gold, contain_free, moneydesc)
        server.route("/query/commodities", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return AccountRoutes.status(403);
            }
            JSONArray list = new JSONArray();
            for (JSONObject pack : store.table("commodities")) {
                list.put(pack);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("gold", account.optLong("gold"))
                    .put("list", list)).toString();
        });

        // PrerogativeStateMsg: tuid, token, gid -> status 200 (time left) or 602 (none), data.lastsec, allsec, coc
        server.route("/prerogative/state", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String gid = request.param("gid", "");
            JSONObject goods = store.first("prerogative_goods", g -> g.optString("gid").equals(gid));
            if (account == null || goods == null) {
                return AccountRoutes.status(account == null ? 403 : 404);
            }
            long left = secondsLeft(store, account.getString("uid"), gid);
            return prerogativeAnswer(left > 0 ? 200 : 602, left, goods);
        });

        // PrerogativeBuyMsg: tuid, token, gid, coc (the price the app shows) -> 200 bought, 608 the price is not
        // coc (the app then shows the state's price), 603 too few coins; data as /prerogative/state's. A purchase adds
        // allsec to the time left.
        server.route("/prerogative/buy", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String gid = request.param("gid", "");
            JSONObject goods = store.first("prerogative_goods", g -> g.optString("gid").equals(gid));
            if (account == null || goods == null) {
                return AccountRoutes.status(account == null ? 403 : 404);
            }
            String uid = account.getString("uid");
            long price = Long.parseLong(goods.getString("coc"));
            if (!String.valueOf(price).equals(request.param("coc"))) {
                return prerogativeAnswer(608, secondsLeft(store, uid, gid), goods);
            }
            synchronized (store) {
                if (account.optLong("gold") < price) {
                    return prerogativeAnswer(603, secondsLeft(store, uid, gid), goods);
                }
                account.put("gold", account.optLong("gold") - price);
                JSONObject row = store.first("prerogatives", p -> p.optString("uid").equals(uid) && p.optString("gid").equals(gid));
                if (row == null) {
                    row = store.insert("prerogatives", new JSONObject().put("uid", uid).put("gid", gid));
                }
                long from = Math.max(System.currentTimeMillis(), row.optLong("expires"));
                row.put("expires", from + goods.getLong("allsec") * 1000);
            }
            return prerogativeAnswer(200, secondsLeft(store, uid, gid), goods);
        });

        // QueryAreaGiftListMessage: vid, ptver -> data[] (the gifts on offer)
        server.route("/gift/lists", request -> {
            JSONArray gifts = new JSONArray();
            for (JSONObject gift : store.table("gifts")) {
                gifts.put(gift);
            }
            return new JSONObject().put("status", 200).put("data", gifts).toString();
        });

        // SpendGiftMessage: tuid, token, videoid, gid, orderstamp, giftcount (the combo's count), watchsource ->
        // data.status 1 sent (one gift's price taken), 0 too few coins; pre_gold (the balance before), remain_gold,
        // curLife. 50004 (the top-level status) the gift is not on offer.
        server.route("/gift/send", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String gid = request.param("gid", "");
            JSONObject gift = store.first("gifts", g -> g.optString("id").equals(gid));
            if (account == null || gift == null) {
                return AccountRoutes.status(account == null ? 403 : 50004);
            }
            long price = Long.parseLong(gift.getString("gold"));
            JSONObject data = new JSONObject();
            synchronized (store) {
                long before = account.optLong("gold");
                data.put("pre_gold", before).put("curLife", -1);
                if (before < price) {
                    data.put("status", 0).put("remain_gold", before);
                } else {
                    account.put("gold", before - price);
                    store.insert("gifts_sent", new JSONObject().put("uid", account.getString("uid"))
                            .put("videoid", request.param("videoid", "")).put("gid", gid).put("gold", price)
                            .put("giftcount", request.param("giftcount", "")).put("orderstamp", request.param("orderstamp", "")));
                    data.put("status", 1).put("remain_gold", before - price);
                }
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        });

        // SpendStarMessage: as /gift/send, for a gift of type 4 paid in stars -> data.status 1 sent (remain_star) or 0 too
        // few stars; pre_star
        server.route("/gift/send_star_live", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String gid = request.param("gid", "");
            JSONObject gift = store.first("gifts", g -> g.optString("id").equals(gid) && g.optInt("type") == 4);
            if (account == null || gift == null) {
                return AccountRoutes.status(account == null ? 403 : 404);
            }
            long price = Long.parseLong(gift.getString("gold"));
            JSONObject data = new JSONObject();
            synchronized (store) {
                long before = account.optLong("star");
                data.put("pre_star", before).put("status", 0);
                if (before >= price) {
                    account.put("star", before - price);
                    store.insert("gifts_sent", new JSONObject().put("uid", account.getString("uid"))
                            .put("videoid", request.param("videoid", "")).put("gid", gid).put("star", price)
                            .put("giftcount", request.param("giftcount", "")).put("orderstamp", request.param("orderstamp", "")));
                    data.put("status", 1).put("remain_star", before - price);
                }
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        });

        // SendBonusMessage: tuid, token, liveId, ptver -> data.cstatus 1 sent (the packet's price taken; redPacketId,
        // remainGold, permill), 0 too few coins or no packet on offer
        server.route("/send/bonus", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return AccountRoutes.status(403);
            }
            JSONObject packet = store.first("gifts", g -> g.optInt("animationType") == 3000);
            JSONObject data = new JSONObject().put("cstatus", 0);
            synchronized (store) {
                long gold = account.optLong("gold");
                if (packet != null && gold >= Long.parseLong(packet.getString("gold"))) {
                    long price = Long.parseLong(packet.getString("gold"));
                    account.put("gold", gold - price);
                    String id = store.nextId();
                    store.insert("bonuses", new JSONObject().put("id", id).put("liveId", request.param("liveId", ""))
                            .put("uid", account.getString("uid")).put("gold", price));
                    data.put("cstatus", 1).put("redPacketId", id).put("remainGold", gold - price).put("permill", 1000);
                }
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        });

        // GuardinInfoMessage: tuid, token, hostid, videoid -> data: guardMinPrice, priceInterval, guardDuration (ms
        // left), hasGuard 1 with the guard's uid, name, avatar, sex; guard_list[] (every guard of the host, newest first)
        server.route("/guard/guardinfo", request -> {
            if (AccountRoutes.caller(store, request) == null) {
                return AccountRoutes.status(403);
            }
            return new JSONObject().put("status", 200).put("data", guardInfo(store, request.param("hostid", ""))).toString();
        });

        // GuardinBuyMessage: tuid, token, hostid, price, videoid -> data.status 1 bought (the price taken from the
        // buyer, who guards from now; leftCoin) or 0 (a bid under guardMinPrice, too few coins); and the guard info
        server.route("/guard/purchase", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return AccountRoutes.status(403);
            }
            String hostId = request.param("hostid", "");
            long price = Long.parseLong(request.param("price", "0"));
            int status = 0;
            synchronized (store) {
                long gold = account.optLong("gold");
                if (price >= guardInfo(store, hostId).getLong("guardMinPrice") && gold >= price) {
                    account.put("gold", gold - price);
                    store.insert("guards", new JSONObject().put("hostid", hostId).put("uid", account.getString("uid"))
                            .put("price", price).put("since", System.currentTimeMillis()));
                    status = 1;
                }
            }
            return new JSONObject().put("status", 200).put("data", guardInfo(store, hostId).put("status", status)
                    .put("leftCoin", account.optLong("gold"))).toString();
        });

        // NetVideoStatUtils.postVideoMessage (a report from a user card, a comment): tuid, token, from_uid, uid, vid,
        // type, content, desctext, extend -> kept in "video_messages" from the caller; the app reads no answer
        server.route("/post/videoMessage", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return AccountRoutes.status(403);
            }
            JSONObject row = new JSONObject().put("from_uid", account.getString("uid"));
            for (String key : new String[]{"uid", "vid", "type", "content", "desctext", "extend"}) {
                row.put(key, request.param(key, ""));
            }
            store.insert("video_messages", row);
            return AccountRoutes.status(200);
        });

        // SpendDanmakuMessage: tuid, token, vid -> data.status 1 (BULLET_GOLD taken from the caller's coins: pre_gold,
        // remain_gold; kept in "bullet_comments") or 0 (too few coins)
        server.route("/gift/bsToVideo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return AccountRoutes.status(403);
            }
            JSONObject data = new JSONObject().put("status", 0);
            synchronized (store) {
                long gold = account.optLong("gold");
                if (gold >= BULLET_GOLD) {
                    account.put("gold", gold - BULLET_GOLD);
                    store.insert("bullet_comments", new JSONObject().put("uid", account.getString("uid"))
                            .put("vid", request.param("vid", "")).put("gold", BULLET_GOLD));
                    data.put("status", 1).put("pre_gold", gold).put("remain_gold", gold - BULLET_GOLD);
                }
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        });
        registerRoom(server);
    }

    /** What a live or replay room asks for besides gifts. */
    static void registerRoom(StandInServer server) {
        Store store = server.store;

        // RequestIconList (the room's top givers' heads): hostid, vid -> {status, msg, count, data[] {uid, nickname,
        // face, contribution, level, verify_type}}: who sent gifts in this live ("gifts_sent" rows of the vid, coins
        // and stars), the most given first
        server.route("/contribution/getVideoSortUsers", request -> {
            String vid = request.param("vid", "");
            java.util.Map<String, Long> given = new java.util.LinkedHashMap<>();
            for (JSONObject g : store.select("gifts_sent", g -> vid.equals(g.optString("videoid")))) {
                given.merge(g.optString("uid"), g.optLong("gold") + g.optLong("star"), Long::sum);
            }
            List<String> uids = new java.util.ArrayList<>(given.keySet());
            uids.sort((x, y) -> Long.compare(given.get(y), given.get(x)));
            JSONArray data = new JSONArray();
            for (String uid : uids) {
                JSONObject account = store.first("accounts", a -> uid.equals(a.optString("uid")));
                data.put(new JSONObject().put("uid", uid).put("nickname", account == null ? "" : account.optString("nickname"))
                        .put("face", account == null ? "" : account.optString("face")).put("contribution", given.get(uid))
                        .put("level", account == null ? "1" : account.optString("level", "1"))
                        .put("verify_type", account == null ? 0 : account.optInt("is_verified")));
            }
            return new JSONObject().put("status", 200).put("msg", "").put("count", data.length()).put("data", data).toString();
        });

        // FestivalInfoMessage: tuid, activity_id -> data {status ("1" while it runs), activity_id, stime, etime, ext}: the
        // operator's festival events (table "festivals" {activity_id, stime, etime (seconds), ext})
        server.route("/activities/info", request -> {
            String id = request.param("activity_id", "");
            JSONObject festival = store.first("festivals", f -> id.equals(f.optString("activity_id")));
            long now = System.currentTimeMillis() / 1000;
            JSONObject data = new JSONObject().put("activity_id", id).put("status", "0");
            if (festival != null) {
                boolean on = festival.optLong("stime") <= now && now < festival.optLong("etime");
                data.put("status", on ? "1" : "0").put("stime", festival.optString("stime"))
                        .put("etime", festival.optString("etime")).put("ext", festival.optString("ext"));
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        });

        // ChatHistorySegmentResult (a replay's chat): roomid -> [{timestamp, url}]: the files the live's chat was kept
        // in (table "chat_segments" {roomid, timestamp, url}), oldest first
        server.route("/message/getMsgIndexFile", request -> {
            String room = request.param("roomid", "");
            List<JSONObject> segments = store.select("chat_segments", c -> room.equals(c.optString("roomid")));
            segments.sort((a, b) -> Long.compare(a.optLong("timestamp"), b.optLong("timestamp")));
            JSONArray list = new JSONArray();
            for (JSONObject c : segments) {
                list.put(new JSONObject().put("timestamp", c.optLong("timestamp")).put("url", c.optString("url")));
            }
            return list.toString();
        });

        // AcitveAnnounceMessage: videoId -> data {title, content, imagePath, redirectPath, duration}: the operator's
        // latest announcement (table "announcements", those fields and vid: one room, or none: every live room); no
        // data when there is none
        server.route("/activity/announce", request -> {
            String vid = request.param("videoId", "");
            List<JSONObject> rows = store.select("announcements", a -> a.optString("vid").isEmpty() || vid.equals(a.optString("vid")));
            if (rows.isEmpty()) {
                return AccountRoutes.status(200);
            }
            JSONObject a = rows.get(rows.size() - 1);
            JSONObject data = new JSONObject().put("title", a.optString("title")).put("content", a.optString("content"))
                    .put("imagePath", a.optString("imagePath")).put("redirectPath", a.optString("redirectPath"))
                    .put("duration", a.optInt("duration"));
            return new JSONObject().put("status", 200).put("data", data).toString();
        });
    }

    static JSONObject guardInfo(Store store, String hostId) throws Exception {
        List<JSONObject> guards = store.select("guards", g -> g.optString("hostid").equals(hostId));
        JSONArray list = new JSONArray();
        for (int i = guards.size() - 1; i >= 0; i--) {
            list.put(guardUser(store, guards.get(i).getString("uid"), new JSONObject()));
        }
        JSONObject info = new JSONObject().put("priceInterval", GUARD_STEP).put("guard_list", list)
                .put("guardMinPrice", GUARD_MIN).put("guardDuration", 0).put("hasGuard", 0);
        JSONObject last = guards.isEmpty() ? null : guards.get(guards.size() - 1);
        long left = last == null ? 0 : last.getLong("since") + GUARD_MS - System.currentTimeMillis();
        if (left > 0) {
            guardUser(store, last.getString("uid"), info).put("hasGuard", 1).put("guardDuration", left).put("guardMinPrice", last.getLong("price") + GUARD_STEP);
        }
        return info;
    }

    /** The guard's uid, name, avatar and sex, put into into. */
    static JSONObject guardUser(Store store, String uid, JSONObject into) throws Exception {
        JSONObject account = store.first("accounts", a -> a.optString("uid").equals(uid));
        return into.put("uid", uid).put("name", account == null ? "" : account.optString("nickname"))
                .put("avatar", account == null ? "" : account.optString("face")).put("sex", account == null ? "-1" : account.optString("sex", "-1"));
    }

    static long secondsLeft(Store store, String uid, String gid) {
        JSONObject row = store.first("prerogatives", p -> p.optString("uid").equals(uid) && p.optString("gid").equals(gid));
        return row == null ? 0 : Math.max(0, (row.optLong("expires") - System.currentTimeMillis()) / 1000);
    }

    static String prerogativeAnswer(int status, long lastsec, JSONObject goods) throws Exception {
        return new JSONObject().put("status", status).put("data", new JSONObject().put("lastsec", lastsec)
                .put("allsec", goods.getLong("allsec")).put("coc", goods.getString("coc"))).toString();
    }
}
