// Stand-in routes for the games and rewards pages, part of the stand-in server (StandInServer): battles (a user
// publishes a question with two answers, /battle/publish; the detail page reads it back, /battle/info; a side's
// voters, /battle/user; the reward once the operator closes it, its row's is_over and gold, /battle/reward) and invite
// codes (each account's own code, handed out by /invite/codeGet; another user enters it, /pull/newGameVertifyInvite;
// the friends who did, /task/getratefriend; the invite campaign's steps and prizes, /pull/newInviteInfo,
// /pull/newGetPrize; the invite's share address, /pull/newGetShare). The pages the share addresses of a sound, a battle,
// an invite and a million-dance contest open (/share/music, /share/battle, /share/invite, /share/million).
// It also answers the moments pages of the short-video part: a feed's detail (/url/feedInfo, from FeedRoutes'
// "videos"), its comments (/publish/comment, /comment/list), the owner's comment notices (/notice/listByType),
// accounts to follow (/anchor/list; following them is PagesRoutes' /follow over "follows": uid, follow_uid).
// Daily sign-in: the seven-day reward cycle (/pull/newTaskSignInfo, from the table "sign_cycle" the operator fills:
// day, money, money_unit, money_unit_text) and the sign-in itself (/pull/newTaskSignIn, a row per user and day).
// The music page (short-video part): a sound's details (/gather/musicInfo, from the table "musics": id, type
// online/local/origin, name, author, url, image, uid, uname) and the videos made with it (/gather/musicList: rows of
// "videos" whose music_id is that sound's id).
// The task page's list (/pull/newSignInTaskList: balance, sign-in state, the operator's "day_tasks"), and the tasks'
// progress by use (/pull/newTaskReportWatch: videos watched to their end; /report/adFin: rewarded ads).
// A sign-in's reward goes to the user's income (/pull/newIncomeList), so does the new user's gift (/gift/getReward;
// /gift/isShow: whether the gift popup shows).
// The trivia quiz's home (/trivia/initCheck: the next quiz from "trivia_games", lives earned by invites); the share of
// the question a player was out on (/share/errorResult: the question the quiz sent to its room; its page /share/trivia).
// The prize wheel (/wheel/list, /wheel/play, /wheel/broadList: "wheel_config" day_max, cos_need; "wheel_prizes";
// spins in "wheel_spins" (uid, gift_id, day); the balance is the sum of "incomes", ETH and BTC won are in
// "coin_incomes"; its boxes, "wheel_boxes", open by /get/pIc).
// The million-dance hall (/million/gameInfo from "million_games": game_id, start_time, reward, rule_desc;
// /million/inHall and /million/hallUserList over "million_hall": gid, uid, out; /million/outHall, /million/beforeEndCount
// count who is still in; /million/winList lists "million_winners": gid, uid, award).
// Random video match: /match/setTend pairs two waiting users ("match_tends"); /match/action tells the partner what
// the other did (liked, left, skipped, ...).
// A live room's pass game (christmas, TempletGame): /passgame/info from "pass_games" (vid, start_time, total_life,
// cur_life), the game the operator sets up for a room.
// Game videos: the game kinds (/game/gTypeList, table "game_types": gtype, tname, order).
// Tables: "battles" (id, uid, title, a, b, add_time), "invite_codes" (uid, code), "invites" (uid, owner:
// whose code uid entered, day), "trivia_games" (vid, start_time, money, live), "sign_ins" (uid, day), "incomes"
// (uid, money, description, time), "new_user_gifts" (type, money), "gift_claims" (uid, type), "comments" (comment_id, feed_id,
// uid, pid, content, pubtime).
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

public class GamesRoutes {

    static void register(StandInServer server) {
        Store store = server.store;
        registerMoments(server);
        registerSignIn(server);
        registerMusic(server);
        registerIncome(server);
        registerTaskList(server);
        registerNewUserGift(server);
        registerGameVideos(server);
        registerTrivia(server);
        registerWheel(server);
        registerInviteFriends(server);
        registerMillionDance(server);
        registerMillionResults(server);
        registerMatch(server);
        registerPassGame(server);
        registerMillionLives(server);
        registerBattleVotes(server);
        registerDailyTaskClaims(server);
        registerTriviaCodes(server);
        registerTriviaGame(server);
        registerMatchProfile(server);
        registerInviteCampaignCodes(server);

        // BattlePuablishMsg: tuid, token, uid, title, a, b -> data {status, tid} (inner status 400 + msg: refused)
        server.route("/battle/publish", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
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

        // BattleInfoMsg: id, uid -> data {id, uid, nickname, title, is_over (the row's: "1" once the operator closes the
        // battle), is_get_reward ("1" once uid took its reward, /battle/reward), group {a, b: {id, title, is_select, sort}}}
        server.route("/battle/info", request -> {
            String id = request.param("id", "");
            JSONObject battle = store.first("battles", row -> row.optString("id").equals(id));
            if (battle == null) {
                return new JSONObject().put("status", 404);
            }
            JSONObject owner = store.first("accounts", row -> row.optString("uid").equals(battle.optString("uid")));
            // is_select "1" on the side uid voted for (/battle/choose)
            JSONObject vote = store.first("battle_votes", v -> v.optString("tid").equals(id) && v.optString("uid").equals(request.param("uid", "")));
            String side = vote != null ? vote.optString("side") : "";
            JSONObject groups = new JSONObject();
            for (String g : new String[]{"a", "b"}) {
                // sort: the side's heat, its votes and the likes on the videos published to it
                int heat = sideVotes(store, id, g) + sideLikes(store, id + g, null);
                groups.put(g, new JSONObject().put("id", id + g).put("title", battle.getString(g)).put("is_select", g.equals(side) ? "1" : "0")
                        .put("sort", heat));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("id", id)
                    .put("uid", battle.getString("uid")).put("nickname", owner != null ? owner.optString("nickname") : "")
                    .put("title", battle.getString("title")).put("share_url", StandInServer.shareUrl("battle", id))
                    .put("is_over", "1".equals(battle.optString("is_over")) ? "1" : "0")
                    .put("is_get_reward", store.first("battle_rewards", r -> r.optString("tid").equals(id)
                            && r.optString("uid").equals(request.param("uid", ""))) != null ? "1" : "0").put("group", groups));
        });

        // the address a shared battle goes out with -> a page with its question and its two answers
        server.route("/share/battle", request -> {
            JSONObject battle = store.first("battles", row -> row.optString("id").equals(request.param("id", "")));
            return battle == null ? null : StandInServer.sharePage(battle.optString("title"),
                    "A battle: " + battle.optString("a") + " or " + battle.optString("b"));
        });

        // InviteCodeGetMsg: tuid, token -> data {qq, wechat, telegram, invite_code, fina}: the caller's own code (made
        // on the first ask); the stand-in has no contact accounts to hand out, so qq/wechat/telegram are empty
        server.route("/invite/codeGet", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String code = inviteCodeOf(store, account.getString("uid"));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("qq", "").put("wechat", "")
                    .put("telegram", "").put("invite_code", code).put("fina", code));
        });

        // VerifyInviteCodeMessage: tuid, token, code, sign -> data {owner, owner_name, money_avg}; status 2005 for
        // one's own code, 2004 for a code nobody holds; money_avg is the running campaign's (offeredInviteCampaign),
        // paid to the caller's income with its first code ("0" and nothing paid without one)
        server.route("/pull/newGameVertifyInvite", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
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
            JSONObject act = enterInviteCode(store, account.getString("uid"), holder.getString("uid"));
            return new JSONObject().put("status", 200).put("message", "").put("data", new JSONObject()
                    .put("owner", holder.getString("uid")).put("owner_name", owner != null ? owner.optString("nickname") : "")
                    .put("money_avg", act != null ? act.optString("money_avg") : "0"));
        });
    }

    private static void registerSignIn(StandInServer server) {
        Store store = server.store;

        // TaskSignInfoMsg: tuid, token -> data {sign_hasDone "0"/"1", sign_index (the streak within the cycle),
        // sign_cycle_config[] {id, list[] {money, money_unit, money_unit_text}}}
        server.route("/pull/newTaskSignInfo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            java.util.List<JSONObject> cycle = store.select("sign_cycle", row -> true);
            cycle.sort(java.util.Comparator.comparingInt(row -> row.optInt("day")));
            org.json.JSONArray config = new org.json.JSONArray();
            for (JSONObject day : cycle) {
                config.put(new JSONObject().put("id", String.valueOf(day.optInt("day"))).put("list", new org.json.JSONArray()
                        .put(new JSONObject().put("money", day.optString("money")).put("money_unit", day.optString("money_unit"))
                                .put("money_unit_text", day.optString("money_unit_text")))));
            }
            String uid = account.getString("uid");
            long today = java.time.LocalDate.now().toEpochDay();
            int streak = streak(store, uid, today);
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("sign_hasDone", signedOn(store, uid, today) ? "1" : "0")
                    .put("sign_index", String.valueOf(cycle.isEmpty() ? 0 : streak % cycle.size()))
                    .put("sign_cycle_config", config));
        });

        // TaskSignInMsg: tuid, token -> data.count, the days signed in a row; a second sign-in on one day is refused
        server.route("/pull/newTaskSignIn", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            long today = java.time.LocalDate.now().toEpochDay();
            synchronized (store) {
                if (signedOn(store, uid, today)) {
                    return new JSONObject().put("status", 3001).put("msg", "already signed in today");
                }
                store.insert("sign_ins", new JSONObject().put("uid", uid).put("day", today));
            }
            // the day's reward of the cycle goes to the user's income
            java.util.List<JSONObject> cycle = store.select("sign_cycle", row -> true);
            cycle.sort(java.util.Comparator.comparingInt(row -> row.optInt("day")));
            if (!cycle.isEmpty()) {
                JSONObject reward = cycle.get((streak(store, uid, today) - 1) % cycle.size());
                store.insert("incomes", new JSONObject().put("uid", uid).put("money", reward.optString("money"))
                        .put("description", "sign-in day " + reward.optInt("day")).put("time", System.currentTimeMillis() / 1000));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("count", String.valueOf(streak(store, uid, today))));
        });
    }

    private static void registerTaskList(StandInServer server) {
        Store store = server.store;
        // DaySignInMsg: tuid, token -> data {double_info, fina_info[] (the COS balance), prize_wheel (free spins left),
        // gift_list[], task_hasDone, sign_cycle_info {sign_index, sign_hasDone, description_primary/secondary}, list[]
        // the day's tasks from the operator's "day_tasks" (type_id, name, threshold, day_limit, money_value,
        // description_primary/secondary/button, jump)}; a task's day_count is what "task_reports" holds for today
        server.route("/pull/newSignInTaskList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            long today = java.time.LocalDate.now().toEpochDay();
            int cycle = store.select("sign_cycle", row -> true).size();
            int streak = streak(store, uid, today);
            boolean signed = signedOn(store, uid, today);
            org.json.JSONArray tasks = new org.json.JSONArray();
            int done = 0;
            for (JSONObject task : store.select("day_tasks", row -> true)) {
                int count = store.select("task_reports", row -> row.optString("uid").equals(uid)
                        && row.optString("type_id").equals(task.optString("type_id")) && row.optLong("day") == today).size();
                boolean finished = count >= Math.max(1, task.optInt("threshold"));
                done += finished ? 1 : 0;
                tasks.put(new JSONObject(task.toString()).put("day_count", count)
                        .put("finish_status", taskClaimed(store, uid, task.optString("type_id"), today) ? 2 : finished ? 1 : 0));
            }
            JSONObject config = store.first("wheel_config", row -> true);
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("double_info", new JSONObject().put("is_double", "0").put("nickname", account.optString("nickname"))
                            .put("reword_rate", "0").put("progress_rate", "0"))
                    .put("fina_info", new org.json.JSONArray().put(new JSONObject().put("money", balanceOf(store, uid).toPlainString())
                            .put("money_unit", "2").put("money_unit_text", "COS").put("logo", "").put("has_dividend", "0")))
                    .put("prize_wheel", config != null ? String.valueOf(spinsLeft(store, config, uid)) : "")
                    .put("gift_list", taskBoxes(store, uid, today, done)).put("task_hasDone", String.valueOf(done))
                    .put("sign_cycle_info", new JSONObject().put("sign_index", cycle == 0 ? 0 : streak % cycle)
                            .put("sign_hasDone", signed ? 1 : 0)
                            .put("description_primary", signed ? "Signed in today" : "Sign in today")
                            .put("description_secondary", streak + " days in a row"))
                    .put("list", tasks));
        });
    }

    private static void registerIncome(StandInServer server) {
        Store store = server.store;
        // IncomeListMsg: tuid, token -> data {money_today, money_total, rate, invitecode, list[] {description, money,
        // time (seconds)}}, newest first
        server.route("/pull/newIncomeList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            java.util.List<JSONObject> rows = store.select("incomes", row -> row.optString("uid").equals(uid));
            java.util.Collections.reverse(rows);
            long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
            java.math.BigDecimal today = java.math.BigDecimal.ZERO;
            java.math.BigDecimal total = java.math.BigDecimal.ZERO;
            org.json.JSONArray list = new org.json.JSONArray();
            for (JSONObject row : rows) {
                java.math.BigDecimal money = new java.math.BigDecimal(row.optString("money", "0"));
                total = total.add(money);
                if (row.optLong("time") >= dayStart) {
                    today = today.add(money);
                }
                list.put(new JSONObject().put("description", row.optString("description"))
                        .put("money", row.optString("money")).put("time", String.valueOf(row.optLong("time"))));
            }
            JSONObject code = store.first("invite_codes", row -> row.optString("uid").equals(uid));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("money_today", today.toPlainString())
                    .put("money_total", total.toPlainString()).put("rate", "")
                    .put("invitecode", code != null ? code.optString("code") : "").put("list", list));
        });
    }

    private static void registerNewUserGift(StandInServer server) {
        Store store = server.store;
        // GiftGetRewardMsg: tuid, token, type (5 coins, 6 the second gift), is_double -> data.money: the gift's amount
        // from the table "new_user_gifts" the operator fills (type, money), twice that when doubled; each account
        // claims each type once, and the amount goes to its income
        server.route("/gift/getReward", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String type = request.param("type", "");
            JSONObject gift = store.first("new_user_gifts", row -> row.optString("type").equals(type));
            if (gift == null) {
                return new JSONObject().put("status", 404).put("msg", "no such gift");
            }
            synchronized (store) {
                if (store.first("gift_claims", row -> row.optString("uid").equals(uid) && row.optString("type").equals(type)) != null) {
                    return new JSONObject().put("status", 3002).put("msg", "already claimed");
                }
                store.insert("gift_claims", new JSONObject().put("uid", uid).put("type", type));
            }
            int money = gift.optInt("money") * ("1".equals(request.param("is_double")) ? 2 : 1);
            store.insert("incomes", new JSONObject().put("uid", uid).put("money", String.valueOf(money))
                    .put("description", "new user gift").put("time", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("money", String.valueOf(money)));
        });

        // GiftIsShowMsg: tuid, token -> data {is_show, code}: "1" while the account has a coin gift (type 5) to claim
        server.route("/gift/isShow", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            boolean open = store.first("new_user_gifts", row -> row.optString("type").equals("5")) != null
                    && store.first("gift_claims", row -> row.optString("uid").equals(uid) && row.optString("type").equals("5")) == null;
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("is_show", open ? "1" : "0").put("code", ""));
        });
    }

    private static void registerGameVideos(StandInServer server) {
        Store store = server.store;
        // GameTypeListMessage: -> data[] {gtype, tname, order, status, area}: the game kinds the operator lists in the
        // table "game_types" (gtype, tname, order), in their order
        server.route("/game/gTypeList", request -> {
            java.util.List<JSONObject> types = store.select("game_types", row -> true);
            types.sort(java.util.Comparator.comparingInt(row -> row.optInt("order")));
            org.json.JSONArray data = new org.json.JSONArray();
            for (JSONObject type : types) {
                data.put(new JSONObject().put("gtype", type.optInt("gtype")).put("tname", type.optString("tname"))
                        .put("order", type.optInt("order")).put("status", 1).put("area", type.optString("area")));
            }
            return new JSONObject().put("status", 200).put("data", data);
        });
    }

    private static void registerTrivia(StandInServer server) {
        Store store = server.store;
        // TriviaInitCheckMessage: tuid, token, vid -> data (TriviaConfigureBo): the next quiz the operator schedules in
        // "trivia_games" (vid, start_time in seconds, money, live "1" while it runs, uid: its host), the caller's extra
        // lives (one for each friend who entered the caller's invite code), its code, is_input (1 once it entered
        // someone's code); uid is the running quiz's host, whom the app opens the room with
        server.route("/trivia/initCheck", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            long now = System.currentTimeMillis() / 1000;
            JSONObject live = store.first("trivia_games", row -> "1".equals(row.optString("live")));
            JSONObject next = null;
            for (JSONObject game : store.select("trivia_games", row -> row.optLong("start_time") > now)) {
                if (next == null || game.optLong("start_time") < next.optLong("start_time")) {
                    next = game;
                }
            }
            JSONObject shown = live != null ? live : next;
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("vid", live != null ? live.optString("vid") : "")
                    .put("nexttime", shown != null ? shown.optLong("start_time") : 0)
                    .put("nextmoney", shown != null ? shown.optString("money") : "0")
                    .put("currentlife", triviaLivesOf(store, uid))
                    .put("currentmoney", "0").put("currentrank", -1)
                    .put("code", inviteCodeOf(store, uid)).put("share_url", inviteUrl(store, account))
                    .put("uid", live != null ? live.optString("uid") : "")
                    .put("is_input", store.first("invites", row -> row.optString("uid").equals(uid)) != null ? 1 : 0)
                    .put("server_time", now).put("money_unit", 1).put("money_unit_text", "COS"));
        });

        // ShareErrorResultMsg (the out dialog's share): qid (the question the caller was out on), type, source, prize,
        // money_unit -> data {share_url, img_gen}: the question's address, its title the words the share says; no
        // picture is made (img_gen "")
        server.route("/share/errorResult", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String qid = request.param("qid", "");
            JSONObject question = triviaQuestion(store, qid);
            if (account == null || question == null) {
                return new JSONObject().put("status", account == null ? 402 : 404);
            }
            String title = account.optString("nickname") + " was out on: " + question.optString("ask");
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("share_url", StandInServer.shareUrl("trivia", qid, "title", title)).put("img_gen", ""));
        });

        // a shared question's address (/share/errorResult's share_url) -> a page with the question
        server.route("/share/trivia", request -> {
            JSONObject question = triviaQuestion(store, request.param("id", ""));
            return question == null ? null : StandInServer.sharePage(question.optString("ask"), "A question of the trivia quiz");
        });
    }

    /** A question the quiz sent to its room (an "im_pushes" row of app:trivianextquestion: id, ask, ...), by its id. */
    static JSONObject triviaQuestion(Store store, String id) throws JSONException {
        for (JSONObject push : store.select("im_pushes", p -> p.optString("objectName").equals("app:trivianextquestion"))) {
            JSONObject question = new JSONObject(push.optString("content"));
            if (question.optString("id").equals(id)) {
                return question;
            }
        }
        return null;
    }

    private static void registerWheel(StandInServer server) {
        Store store = server.store;
        // WheelListMsg: tuid, token -> data {day_max, day_count (free spins left today), fina (COS balance), cos_need,
        // box_count, is_free, list[] the prizes, box[], fina_info[]}: the operator's "wheel_config" (day_max, cos_need)
        // and "wheel_prizes" (id, name, image, value, type); the balance is the sum of the user's income. box[]: the
        // operator's "wheel_boxes" (id, threshold in spins, money, money_unit, money_unit_text), status 0 (short of
        // its threshold), 1 (to open), 2 (opened: "wheel_box_picks" uid, id); fina_info[]: COS (money_unit 2), ETH (3)
        // and BTC (4), the last two the sums of the user's "coin_incomes" (uid, unit ETH/BTC, money, description, time)
        server.route("/wheel/list", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject config = store.first("wheel_config", row -> true);
            if (account == null || config == null) {
                return new JSONObject().put("status", account == null ? 402 : 404);
            }
            String uid = account.getString("uid");
            org.json.JSONArray prizes = new org.json.JSONArray();
            for (JSONObject prize : store.select("wheel_prizes", row -> true)) {
                prizes.put(prize);
            }
            String balance = balanceOf(store, uid).toPlainString();
            int spins = spinsOf(store, uid);
            org.json.JSONArray boxes = new org.json.JSONArray();
            for (JSONObject box : store.select("wheel_boxes", row -> true)) {
                boolean opened = store.first("wheel_box_picks", row -> row.optString("uid").equals(uid)
                        && row.optString("id").equals(box.optString("id"))) != null;
                boxes.put(new JSONObject().put("id", box.optString("id")).put("threshold", box.optString("threshold"))
                        .put("money", box.optString("money")).put("money_unit", box.optString("money_unit"))
                        .put("money_unit_text", box.optString("money_unit_text"))
                        .put("status", opened ? "2" : spins >= box.optInt("threshold") ? "1" : "0"));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("day_max", config.optString("day_max")).put("day_count", String.valueOf(spinsLeft(store, config, uid)))
                    .put("fina", balance).put("cos_need", config.optString("cos_need"))
                    .put("box_count", String.valueOf(spins))
                    .put("is_free", "0").put("list", prizes).put("box", boxes)
                    .put("fina_info", new org.json.JSONArray().put(new JSONObject().put("money", balance)
                            .put("money_unit", "2").put("money_unit_text", "COS").put("logo", ""))
                            .put(new JSONObject().put("money", coinBalanceOf(store, uid, "ETH").toPlainString())
                                    .put("money_unit", "3").put("money_unit_text", "ETH").put("logo", ""))
                            .put(new JSONObject().put("money", coinBalanceOf(store, uid, "BTC").toPlainString())
                                    .put("money_unit", "4").put("money_unit_text", "BTC").put("logo", ""))));
        });

        // GetPIcMsg (a box of PickUpTreasureLayout tapped): index (the box's id) -> {status}: a box opens once, when the
        // caller's spins reach its threshold; its money goes to the balance of its money_unit (2 COS, 3 ETH, 4 BTC)
        server.route("/get/pIc", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String id = request.param("index", "");
            JSONObject box = store.first("wheel_boxes", row -> row.optString("id").equals(id));
            if (box == null) {
                return new JSONObject().put("status", 404).put("msg", "no such box");
            }
            synchronized (store) {
                if (spinsOf(store, uid) < box.optInt("threshold")
                        || store.first("wheel_box_picks", row -> row.optString("uid").equals(uid) && row.optString("id").equals(id)) != null) {
                    return new JSONObject().put("status", 403).put("msg", "not yours to open");
                }
                store.insert("wheel_box_picks", new JSONObject().put("uid", uid).put("id", id));
            }
            String unit = box.optString("money_unit");
            JSONObject credit = new JSONObject().put("uid", uid).put("money", box.optString("money", "0"))
                    .put("description", "prize wheel box").put("time", System.currentTimeMillis() / 1000);
            if ("2".equals(unit)) {
                store.insert("incomes", credit);
            } else {
                store.insert("coin_incomes", credit.put("unit", "3".equals(unit) ? "ETH" : "BTC"));
            }
            return new JSONObject().put("status", 200);
        });

        // WheelPlayMsg: tuid, token, fina, did, t, sign -> data {status (200; 4007 when the spins are used up and the
        // balance is short of cos_need), day_count, fina, gift_id, box_count, is_free}; a spin past the free ones costs
        // cos_need; the prize's value goes to the income, an ETH (id 44) or BTC (id 45) prize's to that coin's
        server.route("/wheel/play", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject config = store.first("wheel_config", row -> true);
            java.util.List<JSONObject> prizes = store.select("wheel_prizes", row -> true);
            if (account == null || config == null || prizes.isEmpty()) {
                return new JSONObject().put("status", account == null ? 402 : 404);
            }
            String uid = account.getString("uid");
            long now = System.currentTimeMillis() / 1000;
            JSONObject prize;
            synchronized (store) {
                if (spinsLeft(store, config, uid) <= 0) {
                    java.math.BigDecimal cost = new java.math.BigDecimal(config.optString("cos_need", "0"));
                    if (balanceOf(store, uid).compareTo(cost) < 0) {
                        return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", 4007)
                                .put("fina", balanceOf(store, uid).toPlainString()));
                    }
                    store.insert("incomes", new JSONObject().put("uid", uid).put("money", cost.negate().toPlainString())
                            .put("description", "prize wheel spin").put("time", now));
                }
                prize = prizes.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(prizes.size()));
                store.insert("wheel_spins", new JSONObject().put("uid", uid).put("gift_id", prize.optString("id"))
                        .put("day", java.time.LocalDate.now().toEpochDay()));
                if (prize.optString("id").equals("44") || prize.optString("id").equals("45")) {
                    store.insert("coin_incomes", new JSONObject().put("uid", uid).put("unit", prize.optString("id").equals("44") ? "ETH" : "BTC")
                            .put("money", prize.optString("value")).put("description", "prize wheel: " + prize.optString("name")).put("time", now));
                } else if (!prize.optString("value").isEmpty()) {
                    store.insert("incomes", new JSONObject().put("uid", uid).put("money", prize.optString("value"))
                            .put("description", "prize wheel: " + prize.optString("name")).put("time", now));
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", 200)
                    .put("day_count", String.valueOf(spinsLeft(store, config, uid)))
                    .put("fina", balanceOf(store, uid).toPlainString()).put("gift_id", prize.optString("id"))
                    .put("box_count", String.valueOf(spinsOf(store, uid)))
                    .put("is_free", "0"));
        });

        // WheelBroadListMsg: -> data.list[] {record_text}: the latest wins, newest first
        server.route("/wheel/broadList", request -> {
            java.util.List<JSONObject> spins = store.select("wheel_spins", row -> true);
            java.util.Collections.reverse(spins);
            org.json.JSONArray list = new org.json.JSONArray();
            for (JSONObject spin : spins.subList(0, Math.min(20, spins.size()))) {
                JSONObject who = store.first("accounts", a -> a.optString("uid").equals(spin.optString("uid")));
                JSONObject prize = store.first("wheel_prizes", p -> p.optString("id").equals(spin.optString("gift_id")));
                list.put(new JSONObject().put("record_text", (who != null ? who.optString("nickname") : "") + " won "
                        + (prize != null ? prize.optString("name") : "")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list));
        });
    }

    private static int spinsLeft(Store store, JSONObject config, String uid) {
        long today = java.time.LocalDate.now().toEpochDay();
        int used = store.select("wheel_spins", row -> row.optString("uid").equals(uid) && row.optLong("day") == today).size();
        return Math.max(0, config.optInt("day_max") - used);
    }

    /** The prize wheel's spins the user ever made (the box row's progress). */
    private static int spinsOf(Store store, String uid) {
        return store.select("wheel_spins", row -> row.optString("uid").equals(uid)).size();
    }

    private static java.math.BigDecimal coinBalanceOf(Store store, String uid, String unit) {
        return moneyOf(store.select("coin_incomes", r -> r.optString("uid").equals(uid) && r.optString("unit").equals(unit)));
    }

    static java.math.BigDecimal balanceOf(Store store, String uid) {
        return moneyOf(store.select("incomes", r -> r.optString("uid").equals(uid)));
    }

    /** The sum of the rows' money. */
    private static java.math.BigDecimal moneyOf(java.util.List<JSONObject> rows) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (JSONObject row : rows) {
            sum = sum.add(new java.math.BigDecimal(row.optString("money", "0")));
        }
        return sum;
    }

    private static boolean signedOn(Store store, String uid, long day) {
        return store.first("sign_ins", row -> row.optString("uid").equals(uid) && row.optLong("day") == day) != null;
    }

    /** Days signed in a row, ending today (or yesterday, when today is not signed yet). */
    private static int streak(Store store, String uid, long today) {
        long day = signedOn(store, uid, today) ? today : today - 1;
        int count = 0;
        while (signedOn(store, uid, day - count)) {
            count++;
        }
        return count;
    }

    private static void registerMusic(StandInServer server) {
        Store store = server.store;

        // GatherMusicInfoMsg: musicId -> data: the sound (GatherMusicBean's fields)
        server.route("/gather/musicInfo", request -> {
            String id = request.param("musicId", "");
            JSONObject music = store.first("musics", row -> row.optString("id").equals(id));
            if (music == null) {
                return new JSONObject().put("status", 404);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject(music.toString())
                    .put("share_url_withTitle", StandInServer.shareUrl("music", id, "pic", music.optString("image"))));
        });

        // a shared sound's address (/gather/musicInfo's share_url_withTitle) -> a page with its name and author
        server.route("/share/music", request -> {
            JSONObject music = store.first("musics", row -> row.optString("id").equals(request.param("id", "")));
            return music == null ? null : StandInServer.sharePage(music.optString("name"), "A sound by " + music.optString("author"));
        });

        // GatherMusicListMsg: musicId, uid, page, pageSize -> data {list[].feed, hasnext, total}, newest first
        server.route("/gather/musicList", request -> {
            String id = request.param("musicId", "");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pageSize", "21")));
            java.util.List<JSONObject> rows = store.select("videos",
                    row -> row.optString("music_id").equals(id) && !"1".equals(row.optString("privacy")));
            java.util.Collections.reverse(rows);
            org.json.JSONArray list = new org.json.JSONArray();
            int from = (page - 1) * pageSize;
            for (int i = from; i < Math.min(from + pageSize, rows.size()); i++) {
                JSONObject video = rows.get(i);
                JSONObject owner = store.first("accounts", a -> a.optString("uid").equals(video.optString("uid")));
                list.put(new JSONObject().put("feed", new JSONObject().put("type", "SHORT_VIDEO").put("style", "video")
                        .put("feed_id", video.optString("feed_id")).put("sid", video.optString("vid"))
                        .put("uid", video.optString("uid")).put("nickname", owner != null ? owner.optString("nickname") : "")
                        .put("text", video.optString("title")).put("path", video.optString("video_url"))
                        .put("videocapture", video.optString("image_url")).put("add_time", System.currentTimeMillis() / 1000 - video.optLong("add_time"))
                        .put("shareurl", StandInServer.shareUrl("video", video.optString("feed_id")))));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("hasnext", from + pageSize < rows.size() ? "1" : "0").put("total", rows.size()));
        });
    }

    private static void registerMoments(StandInServer server) {
        Store store = server.store;

        // FeedMessage.FeedInfoMsg: uid, sid, feed_id, type -> data.list: the feed (MessageUtil.parseFeed's fields)
        server.route("/url/feedInfo", request -> {
            // a live's replay (type REPLAY, sid: its vid): the "lives" row as a REPLAY feed, with the live's address
            JSONObject live = "REPLAY".equals(request.param("type")) ? store.first("lives", l -> l.optString("vid").equals(request.param("sid"))) : null;
            if (live != null) {
                return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", new JSONObject().put("feed", new JSONObject()
                        .put("type", "REPLAY").put("feed_id", live.getString("vid")).put("sid", live.getString("vid"))
                        .put("uid", live.optString("uid")).put("nickname", PagesRoutes.hostField(store, live, "nickname"))
                        .put("text", live.optString("title")).put("path", live.optString("videosource"))
                        .put("videocapture", live.optString("videocapture")).put("watchnumber", live.optInt("watchnumber"))
                        .put("videolength", live.optInt("length")).put("shareurl", StandInServer.shareUrl("live", live.getString("vid"))))));
            }
            String feedId = request.param("feed_id", "");
            JSONObject video = store.first("videos", row -> row.optString("feed_id").equals(feedId));
            if (video == null) {
                return new JSONObject().put("status", 404);
            }
            JSONObject owner = store.first("accounts", a -> a.optString("uid").equals(video.optString("uid")));
            long comments = store.select("comments", c -> c.optString("feed_id").equals(feedId)).size();
            JSONObject feed = new JSONObject().put("type", "SHORT_VIDEO").put("style", "video")
                    .put("feed_id", feedId).put("sid", video.getString("vid")).put("uid", video.getString("uid"))
                    .put("nickname", owner != null ? owner.optString("nickname") : "")
                    .put("face", owner != null ? owner.optString("face") : "")
                    .put("text", video.optString("title")).put("path", video.optString("video_url"))
                    .put("videocapture", video.optString("image_url")).put("width", video.optInt("width"))
                    .put("height", video.optInt("height")).put("videolength", video.optInt("duration"))
                    .put("add_time", System.currentTimeMillis() / 1000 - video.optLong("add_time")).put("comment_num", comments)
                    .put("shareurl", StandInServer.shareUrl("video", feedId));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", new JSONObject().put("feed", feed)));
        });

        // DynamicNoticeMessage.FeedNoticeListMessage2: tuid, token, type ("comment"), page, limit -> data {list[] of
        // FeedNoticeBo (from, time, type COMMENT, comment {content}, parent, feed {feed_id, uid, add_time, type, ext},
        // tag), next}: the comments others left on the caller's videos, newest first; "like", "atuser" and
        // "short_video_gift": see otherNotices
        server.route("/notice/listByType", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int limit = Math.max(1, Integer.parseInt(request.param("limit", "10")));
            java.util.List<JSONObject> notices = new java.util.ArrayList<>();
            if ("comment".equalsIgnoreCase(request.param("type", ""))) {
                for (JSONObject comment : store.select("comments", c -> !c.optString("uid").equals(uid))) {
                    JSONObject video = store.first("videos", v -> v.optString("feed_id").equals(comment.optString("feed_id")));
                    if (video == null || !video.optString("uid").equals(uid)) {
                        continue;
                    }
                    notices.add(0, new JSONObject().put("from", noticeUser(store, comment.optString("uid")))
                            .put("time", System.currentTimeMillis() / 1000 - comment.optLong("pubtime")).put("type", "COMMENT")
                            .put("comment", new JSONObject().put("content", comment.optString("content")))
                            .put("parent", new JSONObject()).put("feed", noticeFeed(video)).put("tag", noticeTag(store, comment.optString("uid"))));
                }
            } else {
                notices.addAll(otherNotices(store, uid, request.param("type", "").toLowerCase()));
            }
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * limit; i < Math.min(page * limit, notices.size()); i++) {
                list.put(notices.get(i));
            }
            return new JSONObject().put("status", "200").put("data", new JSONObject().put("list", list).put("next", 0));
        });

        // AnchorListMessage: tuid, token -> data[] {uid, uname, uface, is_verified, followers_cnt}: accounts to follow, most followed
        // first, without the caller and those it follows
        server.route("/anchor/list", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            java.util.List<JSONObject> others = store.select("accounts", a -> !a.optString("uid").equals(uid)
                    && !PagesRoutes.follows(store, uid, a.optString("uid")));
            others.sort(java.util.Comparator.comparingInt(a -> -PagesRoutes.followers(store, a.optString("uid"))));
            org.json.JSONArray data = new org.json.JSONArray();
            for (JSONObject other : others.subList(0, Math.min(20, others.size()))) {
                data.put(new JSONObject().put("uid", other.optString("uid")).put("uname", other.optString("nickname"))
                        .put("uface", other.optString("face")).put("is_verified", 0).put("followers_cnt", PagesRoutes.followers(store, other.optString("uid"))));
            }
            return new JSONObject().put("status", 200).put("data", data);
        });

        // CommentMessage.PublishCommentMsg: tuid, token, uid, feed_id, sid, type, pid, content -> data.cid
        server.route("/publish/comment", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String feedId = request.param("feed_id", "");
            String content = request.param("content", "").trim();
            if (content.isEmpty() || store.first("videos", row -> row.optString("feed_id").equals(feedId)) == null) {
                return new JSONObject().put("status", 400);
            }
            JSONObject comment = store.insert("comments", new JSONObject().put("comment_id", store.nextId())
                    .put("feed_id", feedId).put("uid", account.getString("uid")).put("pid", request.param("pid", "0"))
                    .put("content", content).put("pubtime", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("cid", comment.getString("comment_id")));
        });

        // CommentMessage.CommentListMsg: uid, feed_id, cid (the last one shown; "" or "0" from the start), limit ->
        // data {count, lastCommentId, list[] newest first: comment_id, uid, nickname, face, content, pubtime}
        server.route("/comment/list", request -> {
            String feedId = request.param("feed_id", "");
            String after = request.param("cid", "");
            int limit = Math.max(1, Integer.parseInt(request.param("limit", "20")));
            java.util.List<JSONObject> rows = store.select("comments", c -> c.optString("feed_id").equals(feedId));
            java.util.Collections.reverse(rows);
            org.json.JSONArray list = new org.json.JSONArray();
            boolean started = after.isEmpty() || "0".equals(after) || "null".equals(after);
            String last = "";
            for (JSONObject row : rows) {
                if (!started) {
                    started = row.getString("comment_id").equals(after);
                    continue;
                }
                if (list.length() == limit) {
                    break;
                }
                JSONObject author = store.first("accounts", a -> a.optString("uid").equals(row.optString("uid")));
                list.put(new JSONObject(row.toString()).put("pubtime", System.currentTimeMillis() / 1000 - row.optLong("pubtime"))
                        .put("nickname", author != null ? author.optString("nickname") : "")
                        .put("face", author != null ? author.optString("face") : ""));
                last = row.getString("comment_id");
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("count", rows.size())
                    .put("lastCommentId", last).put("list", list));
        });
    }

    private static void registerInviteFriends(StandInServer server) {
        Store store = server.store;
        // PullNewInviteInfoMessage: tuid, token -> data {actid, start_time, end_time, money_total, money_avg, invitecode,
        // is_input ("1": the caller has entered a code), friend_count, money (prizes claimed), currentStep (steps
        // reached), process[] {request_count, money, status: 0 not reached, 1 to claim, 2 claimed}}: the invite
        // campaign the operator runs ("invite_acts": actid, start_time, end_time, money_total, money_avg, steps[]
        // {request_count, money}); claims in "invite_prizes" (uid, actid, step, money)
        server.route("/pull/newInviteInfo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            JSONObject act = store.first("invite_acts", row -> true);
            if (act == null) {
                return new JSONObject().put("status", 404).put("msg", "no campaign");
            }
            int friends = store.select("invites", row -> row.optString("owner").equals(uid)).size();
            org.json.JSONArray steps = act.getJSONArray("steps");
            org.json.JSONArray process = new org.json.JSONArray();
            int reached = 0;
            double money = 0;
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                int index = i;
                JSONObject claim = store.first("invite_prizes", row -> row.optString("uid").equals(uid)
                        && row.optString("actid").equals(act.optString("actid")) && row.optInt("step") == index);
                boolean done = friends >= step.optInt("request_count");
                reached += done ? 1 : 0;
                money += claim != null ? claim.optDouble("money") : 0;
                process.put(new JSONObject().put("request_count", step.optString("request_count"))
                        .put("money", step.optString("money")).put("status", claim != null ? "2" : done ? "1" : "0"));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("actid", act.optString("actid"))
                    .put("start_time", act.optString("start_time")).put("end_time", act.optString("end_time"))
                    .put("money_total", act.optString("money_total")).put("money_avg", act.optString("money_avg"))
                    .put("invitecode", inviteCodeOf(store, uid))
                    .put("is_input", store.first("invites", row -> row.optString("uid").equals(uid)) != null ? "1" : "0")
                    .put("friend_count", String.valueOf(friends)).put("money", String.valueOf((long) money))
                    .put("currentStep", String.valueOf(reached)).put("process", process));
        });

        // PullNewGetPrizeMessage: actid, channel (the step), sign -> {status, data: granted}: a reached step's prize,
        // once; it goes to the caller's income
        server.route("/pull/newGetPrize", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String actid = request.param("actid", "");
            int index = Integer.parseInt(request.param("channel", "-1"));
            JSONObject act = store.first("invite_acts", row -> row.optString("actid").equals(actid));
            if (act == null || index < 0 || index >= act.getJSONArray("steps").length()) {
                return new JSONObject().put("status", 404).put("msg", "no such step");
            }
            JSONObject step = act.getJSONArray("steps").getJSONObject(index);
            int friends = store.select("invites", row -> row.optString("owner").equals(uid)).size();
            synchronized (store) {
                if (friends < step.optInt("request_count") || store.first("invite_prizes", row -> row.optString("uid").equals(uid)
                        && row.optString("actid").equals(actid) && row.optInt("step") == index) != null) {
                    return new JSONObject().put("status", 403).put("msg", "not yours to claim").put("data", false);
                }
                store.insert("invite_prizes", new JSONObject().put("uid", uid).put("actid", actid).put("step", index)
                        .put("money", step.optString("money")));
            }
            store.insert("incomes", new JSONObject().put("uid", uid).put("money", step.optString("money"))
                    .put("description", "invite prize").put("time", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200).put("data", true);
        });

        // PullNewGetShareMessage: tuid, token, actid -> {status, data {shareUrl, pic}}: the caller's invite address and face
        server.route("/pull/newGetShare", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("shareUrl", inviteUrl(store, account))
                    .put("pic", account.optString("face")));
        });

        // an invite's address (inviteUrl: the code) -> a page with the code and its holder's name
        server.route("/share/invite", request -> {
            JSONObject code = store.first("invite_codes", row -> row.optString("code").equals(request.param("id", "")));
            JSONObject holder = code == null ? null : store.first("accounts", a -> a.optString("uid").equals(code.optString("uid")));
            return holder == null ? null : StandInServer.sharePage("Code " + code.optString("code"),
                    holder.optString("nickname") + " invites you to Shorts");
        });

        // TaskInviteFriendMsg: tuid, token, page, pageSize -> data {is_double, fina (balance), reword_rate,
        // progress_rate, invite_code, friend_list {hasnext, total, page, pageSize, list[] {uid, is_relation, nickname,
        // face}}, day_total (friends who joined today), day_left, dividend_shareurl}: the friends who entered the code
        server.route("/task/getratefriend", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pageSize", "20")));
            java.util.List<JSONObject> invites = store.select("invites", row -> row.optString("owner").equals(uid));
            java.util.Collections.reverse(invites);
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, invites.size()); i++) {
                JSONObject invite = invites.get(i);
                JSONObject friend = store.first("accounts", a -> a.optString("uid").equals(invite.optString("uid")));
                list.put(new JSONObject().put("uid", invite.optString("uid")).put("is_relation", "0")
                        .put("nickname", friend != null ? friend.optString("nickname") : "")
                        .put("face", friend != null ? friend.optString("face") : ""));
            }
            long today = java.time.LocalDate.now().toEpochDay();
            return new JSONObject().put("status", "200").put("data", new JSONObject().put("is_double", "0")
                    .put("fina", balanceOf(store, uid).toPlainString()).put("reword_rate", "0").put("progress_rate", "0")
                    .put("invite_code", inviteCodeOf(store, uid))
                    .put("friend_list", new JSONObject().put("hasnext", page * pageSize < invites.size() ? "1" : "0")
                            .put("total", String.valueOf(invites.size())).put("page", String.valueOf(page))
                            .put("pageSize", String.valueOf(pageSize)).put("list", list))
                    .put("day_total", (int) invites.stream().filter(r -> r.optLong("day") == today).count())
                    .put("day_left", 0).put("dividend_shareurl", inviteUrl(store, account)));
        });
    }

    private static void registerMillionDance(StandInServer server) {
        Store store = server.store;
        // GetGameInfoMessage: tuid, token -> {status, data {game_id, play_time, ready_time, reward, rule_desc, share_url,
        // start_string, life, true_life, all_num, online_num, time_countdown (ms to the ready time, when the hall
        // opens the ready page), time_countdown_in (s to the start, the ready page's countdown)}}: the next contest
        // the operator schedules in "million_games" (game_id, start_time, reward, rule_desc); 1014 when none is
        server.route("/million/gameInfo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject next = null;
            for (JSONObject game : store.select("million_games", row -> row.optLong("start_time") > now)) {
                if (next == null || game.optLong("start_time") < next.optLong("start_time")) {
                    next = game;
                }
            }
            if (next == null) {
                return new JSONObject().put("status", 1014);
            }
            String gid = next.optString("game_id");
            int online = store.select("million_hall", row -> row.optString("gid").equals(gid)).size();
            long start = next.optLong("start_time");
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("game_id", gid)
                    .put("play_time", java.time.Instant.ofEpochSecond(start).toString())
                    .put("ready_time", java.time.Instant.ofEpochSecond(start - 300).toString())
                    .put("reward", next.optString("reward")).put("rule_desc", next.optString("rule_desc"))
                    .put("share_url", StandInServer.shareUrl("million", gid)).put("start_string", "")
                    .put("life", 1 + millionLivesOf(store, account.getString("uid")))
                    .put("true_life", 1 + millionLivesOf(store, account.getString("uid")))
                    .put("all_num", online).put("online_num", online).put("time_countdown", Math.max(0, start - 300 - now) * 1000)
                    .put("time_countdown_in", start - now));
        });

        // a shared contest's address (/million/gameInfo's share_url) -> a page with its reward and start
        server.route("/share/million", request -> {
            JSONObject game = store.first("million_games", row -> row.optString("game_id").equals(request.param("id", "")));
            return game == null ? null : StandInServer.sharePage("Million dance: " + game.optString("reward"),
                    "Starts " + java.time.Instant.ofEpochSecond(game.optLong("start_time")));
        });

        // MillionDanceInHallMessage: uid, gid -> {status, msg}: the caller joins the contest's hall (1001: no such
        // contest)
        server.route("/million/inHall", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String gid = request.param("gid", "");
            String uid = account.getString("uid");
            if (store.first("million_games", row -> row.optString("game_id").equals(gid)) == null) {
                return new JSONObject().put("status", 1001).put("msg", "no such contest");
            }
            synchronized (store) {
                if (store.first("million_hall", row -> row.optString("gid").equals(gid) && row.optString("uid").equals(uid)) == null) {
                    store.insert("million_hall", new JSONObject().put("gid", gid).put("uid", uid));
                }
            }
            return new JSONObject().put("status", 200).put("msg", "");
        });

        // GetHallUserListMessage: gid, page -> {status, data {hasnext, online_num, list[] {uid, face}}}: who is in
        // the hall, 20 a page
        server.route("/million/hallUserList", request -> {
            String gid = request.param("gid", "");
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            java.util.List<JSONObject> rows = store.select("million_hall", row -> row.optString("gid").equals(gid));
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * 20; i < Math.min(page * 20, rows.size()); i++) {
                JSONObject row = rows.get(i);
                JSONObject who = store.first("accounts", a -> a.optString("uid").equals(row.optString("uid")));
                list.put(new JSONObject().put("uid", row.optString("uid")).put("face", who != null ? who.optString("face") : ""));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("hasnext", page * 20 < rows.size() ? 1 : 0).put("online_num", rows.size()).put("list", list));
        });
    }

    private static void registerMillionResults(StandInServer server) {
        Store store = server.store;
        // MillionOutHallMsg: gid, uid -> {status}: the caller leaves the hall (out of lives, or the hall page closed)
        server.route("/million/outHall", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String gid = request.param("gid", "");
            for (JSONObject row : store.select("million_hall", r -> r.optString("gid").equals(gid)
                    && r.optString("uid").equals(account.optString("uid")))) {
                row.put("out", 1);
            }
            return new JSONObject().put("status", 200);
        });

        // MillionBeforeEndCount: gid -> {status, data {online, all}}: players still in the contest, and all who joined
        server.route("/million/beforeEndCount", request -> {
            String gid = request.param("gid", "");
            java.util.List<JSONObject> rows = store.select("million_hall", row -> row.optString("gid").equals(gid));
            long online = rows.stream().filter(row -> row.optInt("out") == 0).count();
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("online", online).put("all", rows.size()));
        });

        // MillionDanceMsg: page -> {status, data {hasnext, gold, list[] {uid, uname, face, awardiamond, is_relation}}}:
        // the contests' winners from "million_winners" (gid, uid, award), biggest award first, 20 a page; gold is the
        // sum of all awards; is_relation 50001 when the caller follows the winner
        server.route("/million/winList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String me = account != null ? account.optString("uid") : "";
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            java.util.List<JSONObject> rows = store.select("million_winners", row -> true);
            rows.sort(java.util.Comparator.comparingLong((JSONObject row) -> row.optLong("award")).reversed());
            long gold = rows.stream().mapToLong(row -> row.optLong("award")).sum();
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * 20; i < Math.min(page * 20, rows.size()); i++) {
                JSONObject row = rows.get(i);
                String uid = row.optString("uid");
                JSONObject who = store.first("accounts", a -> a.optString("uid").equals(uid));
                boolean follows = PagesRoutes.follows(store, me, uid);
                list.put(new JSONObject().put("uid", uid).put("uname", who != null ? who.optString("nickname") : "")
                        .put("face", who != null ? who.optString("face") : "").put("awardiamond", row.optString("award"))
                        .put("is_relation", follows ? "50001" : "50009"));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("hasnext", page * 20 < rows.size() ? 1 : 0).put("gold", gold).put("list", list));
        });
    }

    private static void registerMatch(StandInServer server) {
        Store store = server.store;
        // MatchSetTendMessage: version (the client's match key), sdk_type -> {status, data {errotype: 0}}: the caller
        // waits for a random video partner ("match_tends": uid, version, partner, roomid); when another user is
        // waiting, the two are paired (each row gets the other's uid and one room id). The pairing is told to each of the
        // two by an IM message ("app:matchsuccessmsg", MtachSuccessMsg: version (the receiver's own key), roomid, fromid
        // (the partner), logo, country, sex, age of the partner), kept for them by the IM server (ImRoutes).
        server.route("/match/setTend", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            synchronized (store) {
                for (JSONObject old : store.select("match_tends", row -> row.optString("uid").equals(uid) && !row.has("partner"))) {
                    store.table("match_tends").remove(old);
                }
                JSONObject mine = store.insert("match_tends", new JSONObject().put("uid", uid).put("version", request.param("version", "")));
                JSONObject other = store.first("match_tends", row -> !row.optString("uid").equals(uid) && !row.has("partner"));
                if (other != null) {
                    String room = store.nextId();
                    mine.put("partner", other.optString("uid")).put("roomid", room);
                    other.put("partner", uid).put("roomid", room);
                    ImRoutes.push(store, store.nextId(), uid, "PRIVATE", other.optString("uid"), other.optString("uid"),
                            "app:matchsuccessmsg", matchNotice(store, mine, other).toString(), System.currentTimeMillis());
                    ImRoutes.push(store, store.nextId(), other.optString("uid"), "PRIVATE", uid, uid,
                            "app:matchsuccessmsg", matchNotice(store, other, mine).toString(), System.currentTimeMillis());
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("errotype", 0));
        });

        // MatchActionMessage: action (1 liked, 2 time up, 3 left: closed or skipped, 4 skipped before the video, 5 followed,
        // 6 reported, 7 in the room), uid (the partner), roomid, type (the page's reason), match_times, version -> status.
        // The action goes to the caller's partner by an IM message ("app:matchingactionmsg", MatchActionMsg: name (the
        // caller's), fromid, toid, type (the action)); actions 2 to 4 end the pairing, so the partner's answer to a
        // leave reaches no one.
        server.route("/match/action", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String action = request.param("action", "");
            synchronized (store) {
                JSONObject mine = store.first("match_tends", row -> row.optString("uid").equals(uid)
                        && row.optString("partner").equals(request.param("uid", "")));
                if (mine != null) {
                    String partner = mine.getString("partner");
                    ImRoutes.push(store, store.nextId(), partner, "PRIVATE", uid, uid, "app:matchingactionmsg", new JSONObject()
                            .put("name", account.optString("nickname")).put("fromid", uid).put("toid", partner).put("type", action)
                            .toString(), System.currentTimeMillis());
                    if (action.equals("2") || action.equals("3") || action.equals("4")) {
                        store.table("match_tends").removeIf(row -> row.optString("roomid").equals(mine.optString("roomid")));
                    }
                }
            }
            return new JSONObject().put("status", 200);
        });
    }

    /** The pairing as MtachSuccessMsg reads it, for the user of row "to": its own key, the room, the partner's profile. */
    private static JSONObject matchNotice(Store store, JSONObject to, JSONObject from) throws JSONException {
        JSONObject partner = store.first("accounts", a -> a.optString("uid").equals(from.optString("uid")));
        return new JSONObject().put("version", to.optString("version")).put("roomid", to.optString("roomid"))
                .put("fromid", from.optString("uid")).put("logo", partner.optString("face"))
                .put("country", partner.optString("countryCode")).put("sex", partner.optString("sex"))
                .put("age", age(partner));
    }

    /** An account's age: the years since the birthday kept on it, none without one. */
    private static String age(JSONObject account) {
        String birthday = account == null ? "" : account.optString("birthday");
        return birthday.isEmpty() ? "" : String.valueOf(java.time.Period.between(
                java.time.LocalDate.parse(birthday), java.time.LocalDate.now()).getYears());
    }

    private static void registerPassGame(StandInServer server) {
        Store store = server.store;
        // TempletGameMessage: videoId, tuid -> {status, data {hasActive (1 while the room has a game not yet won),
        // leftTime (s to its start), curLife, totalLife}}
        server.route("/passgame/info", request -> {
            String vid = request.param("videoId", "");
            JSONObject game = store.first("pass_games", row -> row.optString("vid").equals(vid)
                    && row.optInt("cur_life") < row.optInt("total_life"));
            JSONObject data = new JSONObject().put("hasActive", game != null ? 1 : 0);
            if (game != null) {
                data.put("leftTime", Math.max(0, game.optLong("start_time") - System.currentTimeMillis() / 1000))
                        .put("curLife", game.optInt("cur_life")).put("totalLife", game.optInt("total_life"));
            }
            return new JSONObject().put("status", 200).put("data", data);
        });
    }

    /** The contest that runs next (the operator's "million_games"), or null. */
    static JSONObject nextMillionGame(Store store) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject next = null;
        for (JSONObject game : store.select("million_games", row -> row.optLong("start_time") > now)) {
            if (next == null || game.optLong("start_time") < next.optLong("start_time")) {
                next = game;
            }
        }
        return next;
    }

    /** The player's extra lives: bought, given for a pass, used ("million_lives": uid, delta, day). */
    static int millionLivesOf(Store store, String uid) {
        return store.select("million_lives", row -> row.optString("uid").equals(uid)).stream().mapToInt(row -> row.optInt("delta")).sum();
    }

    private static synchronized String millionPassOf(Store store, String table, String key, String uid) throws JSONException {
        JSONObject row = store.first(table, r -> r.optString("uid").equals(uid));
        if (row == null) {
            row = store.insert(table, new JSONObject().put("uid", uid).put(key, "P" + store.nextId()));
        }
        return row.getString(key);
    }

    private static void registerMillionLives(StandInServer server) {
        Store store = server.store;
        // GetLifeInfoMessage: gid, uid -> {status, data {moneylife (the caller's extra lives), today (lives gained
        // today), gold (a life's price in coins: the contest's life_gold), pass (the caller's pass, shared to friends)}}
        server.route("/million/lifeInfo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String gid = request.param("gid", "");
            JSONObject game = store.first("million_games", row -> row.optString("game_id").equals(gid));
            game = game != null ? game : nextMillionGame(store);
            long today = java.time.LocalDate.now().toEpochDay();
            int gained = store.select("million_lives", row -> row.optString("uid").equals(uid) && row.optLong("day") == today
                    && row.optInt("delta") > 0).size();
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("moneylife", millionLivesOf(store, uid))
                    .put("today", gained).put("gold", game != null ? game.optInt("life_gold") : 0)
                    .put("pass", millionPassOf(store, "million_passes", "pass", uid)));
        });

        // BuyLifeMessage: uid -> {status}: one life for the next contest's life_gold coins (the "gold" of the account's
        // row); 1009 when the coins are short, 1014 when no contest is scheduled
        server.route("/million/buyLife", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            JSONObject game = nextMillionGame(store);
            if (game == null) {
                return new JSONObject().put("status", 1014).put("msg", "no contest");
            }
            long price = game.optLong("life_gold");
            synchronized (store) {
                if (account.optLong("gold") < price) {
                    return new JSONObject().put("status", 1009).put("msg", "not enough coins");
                }
                account.put("gold", account.optLong("gold") - price);
                store.insert("million_lives", new JSONObject().put("uid", account.getString("uid")).put("delta", 1)
                        .put("day", java.time.LocalDate.now().toEpochDay()));
            }
            return new JSONObject().put("status", 200).put("msg", "");
        });

        // MillionDanceSubLifeMsg: gid, uid, num -> {status, msg}: a missed move uses num extra lives; 1013 when fewer are left
        server.route("/million/subLife", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            int num = Math.max(1, Integer.parseInt(request.param("num", "1")));
            synchronized (store) {
                if (millionLivesOf(store, uid) < num) {
                    return new JSONObject().put("status", 1013).put("msg", "no life left");
                }
                store.insert("million_lives", new JSONObject().put("uid", uid).put("delta", -num)
                        .put("day", java.time.LocalDate.now().toEpochDay()).put("gid", request.param("gid", "")));
            }
            return new JSONObject().put("status", 200).put("msg", "");
        });

        // MillionSuccessOutHallMsg: gid, uid -> {status, msg}: the caller danced to the end; its hall row is marked won
        server.route("/million/successOutHall", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String gid = request.param("gid", "");
            java.util.List<JSONObject> rows = store.select("million_hall", r -> r.optString("gid").equals(gid)
                    && r.optString("uid").equals(account.optString("uid")));
            if (rows.isEmpty()) {
                return new JSONObject().put("status", 1001).put("msg", "not in the hall");
            }
            for (JSONObject row : rows) {
                row.put("out", 1).put("win", 1);
            }
            return new JSONObject().put("status", 200).put("msg", "");
        });

        // MillionDanceFinMsg: gid -> {status, data {online (still dancing), all (who joined), award (who danced to the end)}}
        server.route("/million/fin", request -> {
            String gid = request.param("gid", "");
            java.util.List<JSONObject> rows = store.select("million_hall", row -> row.optString("gid").equals(gid));
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("online", rows.stream().filter(row -> row.optInt("out") == 0).count()).put("all", rows.size())
                    .put("award", rows.stream().filter(row -> row.optInt("win") == 1).count()));
        });

        // MillionDanceMaterialMsg: -> {status, data {game_id, material_md5, material_url, game_mp3_url, ready_video_url}}:
        // the next contest's dance material as the operator set it in its "million_games" row; 1014 when none is scheduled
        server.route("/million/danceMaterial", request -> {
            JSONObject game = nextMillionGame(store);
            if (game == null) {
                return new JSONObject().put("status", 1014).put("msg", "no contest");
            }
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONObject()
                    .put("game_id", game.optString("game_id")).put("material_md5", game.optString("material_md5"))
                    .put("material_url", game.optString("material_url")).put("game_mp3_url", game.optString("game_mp3_url"))
                    .put("ready_video_url", game.optString("ready_video_url")));
        });

        // MillionGetPassMessage: -> {status, data {devicepass}}: the token the caller's client checks a pass with
        server.route("/million/getPass", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("devicepass", millionPassOf(store, "million_device_passes", "devicepass", account.getString("uid"))));
        });

        // MillionCheckPassMessage: devicepass, pass -> {status}: a new user pastes a friend's pass; both get a life,
        // once per user (1010: no such pass or one's own, 1011: a pass was used before)
        server.route("/million/checkPass", request -> {
            String devicepass = request.param("devicepass", "");
            String pass = request.param("pass", "");
            JSONObject device = store.first("million_device_passes", row -> row.optString("devicepass").equals(devicepass));
            JSONObject owner = store.first("million_passes", row -> row.optString("pass").equals(pass));
            if (device == null || owner == null || owner.optString("uid").equals(device.optString("uid"))) {
                return new JSONObject().put("status", 1010).put("msg", "no such pass");
            }
            String uid = device.getString("uid");
            long today = java.time.LocalDate.now().toEpochDay();
            synchronized (store) {
                if (store.first("million_pass_uses", row -> row.optString("uid").equals(uid)) != null) {
                    return new JSONObject().put("status", 1011).put("msg", "a pass was used before");
                }
                store.insert("million_pass_uses", new JSONObject().put("uid", uid).put("pass", pass));
                store.insert("million_lives", new JSONObject().put("uid", uid).put("delta", 1).put("day", today));
                store.insert("million_lives", new JSONObject().put("uid", owner.getString("uid")).put("delta", 1).put("day", today));
            }
            return new JSONObject().put("status", 200);
        });
    }

    /** A battle's video (BattleVideoBean): a "videos" row published to the battle (tid, option_id). */
    private static JSONObject battleVideo(JSONObject battle, JSONObject video, String side) throws JSONException {
        String id = battle.optString("id");
        return new JSONObject().put("id", video.optString("vid")).put("feed_id", video.optString("feed_id"))
                .put("image", video.optString("image_url")).put("replay_url", video.optString("video_url"))
                .put("webp", "").put("like_num", "0").put("uid", video.optString("uid"))
                .put("activity", new JSONObject().put("id", id).put("name", battle.optString("title"))
                        .put("option_id", id + side).put("option_name", battle.optString(side)).put("option_select", side)
                        .put("type", 0));
    }

    /** A battle as the battle lists read it (BattleListMessage, the discover page's type 3): {id, title, img [the two
     * sides' newest covers], count (votes)}. */
    static JSONObject battleItem(Store store, JSONObject battle) throws JSONException {
        String id = battle.optString("id");
        org.json.JSONArray img = new org.json.JSONArray();
        for (String side : new String[]{"a", "b"}) {
            java.util.List<JSONObject> videos = store.select("videos", v -> v.optString("option_id").equals(id + side));
            if (!videos.isEmpty()) {
                img.put(videos.get(videos.size() - 1).optString("image_url"));
            }
        }
        return new JSONObject().put("id", id).put("title", battle.optString("title")).put("img", img)
                .put("count", store.select("battle_votes", v -> v.optString("tid").equals(id)).size());
    }

    private static void registerBattleVotes(StandInServer server) {
        Store store = server.store;
        // BattleListMessage: page, countryCode -> data {hasnext, list[] {id, title, img [the two sides' newest covers],
        // count (votes)}}: the battles users published ("battles"), newest first, 20 a page
        server.route("/battle/list", request -> {
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            java.util.List<JSONObject> battles = store.select("battles", row -> true);
            java.util.Collections.reverse(battles);
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * 20; i < Math.min(page * 20, battles.size()); i++) {
                list.put(battleItem(store, battles.get(i)));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("hasnext", page * 20 < battles.size() ? 1 : 0).put("list", list));
        });

        // BattleVideoMsg: tid, uid, page, pagesize, order, option_id -> data {userOption ("a"/"b": the side uid voted
        // for), list {a[], b[]}}: the videos published to each side, newest first
        server.route("/battle/video", request -> {
            String tid = request.param("tid", "");
            String uid = request.param("uid", "");
            JSONObject battle = store.first("battles", row -> row.optString("id").equals(tid));
            if (battle == null) {
                return new JSONObject().put("status", 404);
            }
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pagesize", "20")));
            JSONObject list = new JSONObject();
            for (String side : new String[]{"a", "b"}) {
                java.util.List<JSONObject> videos = store.select("videos", v -> v.optString("option_id").equals(tid + side)
                        && !"1".equals(v.optString("privacy")));
                java.util.Collections.reverse(videos);
                org.json.JSONArray rows = new org.json.JSONArray();
                for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, videos.size()); i++) {
                    rows.put(battleVideo(battle, videos.get(i), side));
                }
                list.put(side, rows);
            }
            JSONObject vote = store.first("battle_votes", v -> v.optString("tid").equals(tid) && v.optString("uid").equals(uid));
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("userOption", vote != null ? vote.optString("side") : "").put("list", list));
        });

        // BattleChooseMsg: uid, tid, option_id (a side's id from /battle/info), option_type -> {status}: the caller's
        // vote ("battle_votes": uid, tid, option_id, side), one per battle; 403 for a second vote
        server.route("/battle/choose", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String tid = request.param("tid", "");
            String option = request.param("option_id", "");
            if (store.first("battles", row -> row.optString("id").equals(tid)) == null
                    || !(option.equals(tid + "a") || option.equals(tid + "b"))) {
                return new JSONObject().put("status", 404).put("msg", "no such battle");
            }
            synchronized (store) {
                if (store.first("battle_votes", v -> v.optString("tid").equals(tid) && v.optString("uid").equals(uid)) != null) {
                    return new JSONObject().put("status", 403).put("msg", "voted before");
                }
                store.insert("battle_votes", new JSONObject().put("uid", uid).put("tid", tid).put("option_id", option)
                        .put("side", option.substring(tid.length())));
            }
            return new JSONObject().put("status", 200).put("msg", "");
        });

        // BattleUserMsg: uid, tid, option_id (a side's id), page -> data {list[] {uid, uname, sex, age, face, big_face,
        // is_verified, hot}}: who voted for that side ("battle_votes"), the hottest first (hot: the likes their videos
        // published to that side got), 20 a page
        server.route("/battle/user", request -> {
            String option = request.param("option_id", "");
            java.util.List<JSONObject> votes = store.select("battle_votes", v -> v.optString("tid").equals(request.param("tid", ""))
                    && v.optString("option_id").equals(option));
            java.util.Map<String, Integer> hot = new java.util.HashMap<>();
            for (JSONObject vote : votes) {
                String uid = vote.optString("uid");
                hot.put(uid, sideLikes(store, option, uid));
            }
            votes.sort((x, y) -> hot.get(y.optString("uid")) - hot.get(x.optString("uid")));
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * 20; i < Math.min(page * 20, votes.size()); i++) {
                String uid = votes.get(i).optString("uid");
                JSONObject user = store.first("accounts", a -> a.optString("uid").equals(uid));
                list.put(new JSONObject().put("uid", uid).put("uname", user != null ? user.optString("nickname") : "")
                        .put("sex", user != null ? user.optString("sex") : "").put("age", age(user))
                        .put("face", user != null ? user.optString("face") : "").put("big_face", user != null ? user.optString("big_face") : "")
                        .put("is_verified", user != null ? user.optInt("is_verified") : 0).put("hot", hot.get(uid)));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list));
        });

        // BattleRewardMsg: id, uid -> data {status, msg, reward}: once the operator closed the battle (its row's is_over
        // "1"), the side with more votes wins and its voters share the row's gold (the prize), which goes to each one's
        // coins ("gold" of the account) once ("battle_rewards": uid, tid, reward); the other side's voters get 0;
        // status "400" for a battle still open, a caller who didn't vote or a second ask
        server.route("/battle/reward", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String tid = request.param("id", "");
            JSONObject battle = store.first("battles", row -> row.optString("id").equals(tid));
            JSONObject vote = store.first("battle_votes", v -> v.optString("tid").equals(tid) && v.optString("uid").equals(uid));
            int a = sideVotes(store, tid, "a");
            int b = sideVotes(store, tid, "b");
            String winner = a > b ? "a" : b > a ? "b" : "";
            long reward = 0;
            synchronized (store) {
                if (battle == null || !"1".equals(battle.optString("is_over")) || vote == null || store.first("battle_rewards",
                        r -> r.optString("tid").equals(tid) && r.optString("uid").equals(uid)) != null) {
                    return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", "400").put("msg", "no reward to take"));
                }
                if (vote.optString("side").equals(winner)) {
                    reward = battle.optLong("gold") / ("a".equals(winner) ? a : b);
                }
                store.insert("battle_rewards", new JSONObject().put("uid", uid).put("tid", tid).put("reward", reward));
                account.put("gold", account.optLong("gold") + reward);
            }
            String msg = winner.isEmpty() ? "A draw" : battle.optString(winner) + " won";
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", "200").put("msg", msg).put("reward", reward));
        });
    }

    /** The votes for a battle's side ("a" or "b"). */
    static int sideVotes(Store store, String tid, String side) {
        return store.select("battle_votes", v -> v.optString("tid").equals(tid) && side.equals(v.optString("side"))).size();
    }

    /** The likes on the videos published to a battle's side (option_id), only uid's when uid is not null. */
    static int sideLikes(Store store, String option, String uid) {
        int likes = 0;
        for (JSONObject video : store.select("videos", v -> v.optString("option_id").equals(option) && (uid == null || v.optString("uid").equals(uid)))) {
            likes += ShellRoutes.likes(store, video);
        }
        return likes;
    }

    /** Whether the user has claimed the day task today ("task_claims": uid, type_id, day). */
    private static boolean taskClaimed(Store store, String uid, String typeId, long day) {
        return store.first("task_claims", row -> row.optString("uid").equals(uid) && row.optString("type_id").equals(typeId)
                && row.optLong("day") == day) != null;
    }

    /** The day tasks the user finished today (its "task_reports" reach the task's threshold). */
    private static int tasksDone(Store store, String uid, long day) {
        int done = 0;
        for (JSONObject task : store.select("day_tasks", row -> true)) {
            int count = store.select("task_reports", row -> row.optString("uid").equals(uid)
                    && row.optString("type_id").equals(task.optString("type_id")) && row.optLong("day") == day).size();
            done += count >= Math.max(1, task.optInt("threshold")) ? 1 : 0;
        }
        return done;
    }

    /** The task page's reward boxes: gift_list[] {id, threshold, status 0 shut, 1 to open, 2 opened, list[] {money, money_unit, money_unit_text}}. */
    private static org.json.JSONArray taskBoxes(Store store, String uid, long day, int done) throws JSONException {
        org.json.JSONArray boxes = new org.json.JSONArray();
        for (JSONObject box : store.select("task_boxes", row -> true)) {
            boolean opened = store.first("box_picks", row -> row.optString("uid").equals(uid)
                    && row.optString("id").equals(box.optString("id")) && row.optLong("day") == day) != null;
            boxes.put(new JSONObject().put("id", box.optString("id")).put("threshold", box.optString("threshold"))
                    .put("status", opened ? "2" : done >= box.optInt("threshold") ? "1" : "0")
                    .put("list", new org.json.JSONArray().put(new JSONObject().put("money", box.optString("money"))
                            .put("money_unit", "2").put("money_unit_text", "COS"))));
        }
        return boxes;
    }

    private static void registerDailyTaskClaims(StandInServer server) {
        Store store = server.store;
        // TaskReceiveMsg: id (the task's type_id), did, t, sign -> data {count: tasks finished today}: a finished day task
        // ("task_reports" today reach its threshold) pays its money_value to the income, once a day; 403 when not
        // finished, 3002 when claimed before
        server.route("/pull/newDailyTaskReceive", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String typeId = request.param("id", "");
            long today = java.time.LocalDate.now().toEpochDay();
            JSONObject task = store.first("day_tasks", row -> row.optString("type_id").equals(typeId));
            if (task == null) {
                return new JSONObject().put("status", 404).put("msg", "no such task");
            }
            int count = store.select("task_reports", row -> row.optString("uid").equals(uid)
                    && row.optString("type_id").equals(typeId) && row.optLong("day") == today).size();
            synchronized (store) {
                if (count < Math.max(1, task.optInt("threshold"))) {
                    return new JSONObject().put("status", 403).put("msg", "not finished");
                }
                if (taskClaimed(store, uid, typeId, today)) {
                    return new JSONObject().put("status", 3002).put("msg", "already claimed");
                }
                store.insert("task_claims", new JSONObject().put("uid", uid).put("type_id", typeId).put("day", today));
            }
            store.insert("incomes", new JSONObject().put("uid", uid).put("money", task.optString("money_value", "0"))
                    .put("description", task.optString("description_primary")).put("time", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("count", String.valueOf(tasksDone(store, uid, today))));
        });

        // DailyTaskReportMessage: tuid -> {status}: the user opened the task page today ("task_visits": uid, day)
        server.route("/pull/newDailyTaskReport", request -> {
            String uid = request.param("tuid", "");
            if (store.first("accounts", a -> a.optString("uid").equals(uid)) == null) {
                return new JSONObject().put("status", 402);
            }
            long today = java.time.LocalDate.now().toEpochDay();
            synchronized (store) {
                if (store.first("task_visits", row -> row.optString("uid").equals(uid) && row.optLong("day") == today) == null) {
                    store.insert("task_visits", new JSONObject().put("uid", uid).put("day", today));
                }
            }
            return new JSONObject().put("status", 200);
        });

        // ReportWatchMsg: tuid, token, vid, t, sign, did -> data {task_status (0 to do, 1 finished, 2 claimed), task_type_id,
        // task_toast (on the report that finishes it), task_count, task_sum}: a video watched to its end counts, once
        // a video a day, for the operator's day task named "watch" ("task_reports": uid, type_id, day, vid)
        server.route("/pull/newTaskReportWatch", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject task = store.first("day_tasks", row -> "watch".equals(row.optString("name")));
            if (account == null || task == null) {
                return new JSONObject().put("status", account == null ? 402 : 404);
            }
            String uid = account.getString("uid");
            String typeId = task.optString("type_id");
            String vid = request.param("vid", "");
            long today = java.time.LocalDate.now().toEpochDay();
            int threshold = Math.max(1, task.optInt("threshold"));
            int count;
            boolean finishedNow = false;
            synchronized (store) {
                java.util.function.Predicate<JSONObject> mine = row -> row.optString("uid").equals(uid)
                        && row.optString("type_id").equals(typeId) && row.optLong("day") == today;
                if (!vid.isEmpty() && store.first("task_reports", row -> mine.test(row) && row.optString("vid").equals(vid)) == null) {
                    store.insert("task_reports", new JSONObject().put("uid", uid).put("type_id", typeId).put("day", today).put("vid", vid));
                    finishedNow = store.select("task_reports", mine).size() == threshold;
                }
                count = store.select("task_reports", mine).size();
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("task_status", taskClaimed(store, uid, typeId, today) ? 2 : count >= threshold ? 1 : 0)
                    .put("task_type_id", typeId).put("task_toast", finishedNow ? task.optString("description_primary") : "")
                    .put("task_count", String.valueOf(Math.min(count, threshold))).put("task_sum", String.valueOf(threshold)));
        });

        // ReportAdFinMsg: tuid, token, did, t, sign, type_id -> {status}: a rewarded ad watched to its end counts for that
        // day task ("task_reports": uid, type_id, day)
        server.route("/report/adFin", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String typeId = request.param("type_id", "");
            if (account == null || store.first("day_tasks", row -> row.optString("type_id").equals(typeId)) == null) {
                return new JSONObject().put("status", account == null ? 402 : 404);
            }
            store.insert("task_reports", new JSONObject().put("uid", account.getString("uid")).put("type_id", typeId)
                    .put("day", java.time.LocalDate.now().toEpochDay()));
            return new JSONObject().put("status", 200);
        });

        // DayTaskBoxPickMsg: id (the box), did, t, sign -> {status}: the operator's reward boxes ("task_boxes": id,
        // threshold = tasks to finish today, money) open once a day when enough tasks are finished; 403 otherwise
        server.route("/day/taskBoxPick", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String id = request.param("id", "");
            long today = java.time.LocalDate.now().toEpochDay();
            JSONObject box = store.first("task_boxes", row -> row.optString("id").equals(id));
            if (box == null) {
                return new JSONObject().put("status", 404).put("msg", "no such box");
            }
            synchronized (store) {
                if (tasksDone(store, uid, today) < box.optInt("threshold") || store.first("box_picks", row -> row.optString("uid").equals(uid)
                        && row.optString("id").equals(id) && row.optLong("day") == today) != null) {
                    return new JSONObject().put("status", 403).put("msg", "not yours to open");
                }
                store.insert("box_picks", new JSONObject().put("uid", uid).put("id", id).put("day", today));
            }
            store.insert("incomes", new JSONObject().put("uid", uid).put("money", box.optString("money", "0"))
                    .put("description", "task box").put("time", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200);
        });

        // WheelReceiveMsg: id (the prize won), did, t, signature -> {status}: the caller claims a prize its spins won
        // and has not claimed yet ("wheel_spins" row marked received); 404 when there is none
        server.route("/wheel/receive", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String id = request.param("id", "");
            synchronized (store) {
                JSONObject spin = store.first("wheel_spins", row -> row.optString("uid").equals(account.optString("uid"))
                        && row.optString("gift_id").equals(id) && !row.optBoolean("received"));
                if (spin == null) {
                    return new JSONObject().put("status", 404).put("msg", "nothing to receive");
                }
                spin.put("received", true);
            }
            return new JSONObject().put("status", 200);
        });
    }

    private static void registerTriviaCodes(StandInServer server) {
        Store store = server.store;
        // TriviaInviteCodeMessage: pro_id, code -> data {pro_id, user_id (the code's holder), current_life (the
        // holder's lives), is_input}: a friend's code gives its holder a life (an "invites" row, as
        // /pull/newGameVertifyInvite); 1002 for one's own code, 1001 for a code nobody holds, 1003 once a code was entered
        server.route("/trivia/inviteCode", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String code = request.param("code", "").trim();
            JSONObject holder = store.first("invite_codes", row -> row.optString("code").equalsIgnoreCase(code));
            if (holder == null) {
                return new JSONObject().put("status", 1001).put("msg", "no such code");
            }
            if (holder.optString("uid").equals(uid)) {
                return new JSONObject().put("status", 1002).put("msg", "own code");
            }
            synchronized (store) {
                if (store.first("invites", row -> row.optString("uid").equals(uid)) != null) {
                    return new JSONObject().put("status", 1003).put("msg", "a code was entered before");
                }
                store.insert("invites", new JSONObject().put("uid", uid).put("owner", holder.getString("uid"))
                        .put("day", java.time.LocalDate.now().toEpochDay()));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("pro_id", request.param("pro_id", "2"))
                    .put("user_id", holder.getString("uid")).put("is_input", "1")
                    .put("current_life", String.valueOf(triviaLivesOf(store, holder.getString("uid")))));
        });

        // TriviaScreeningsMsg: pro_id, area -> data[] {start_at (s), money, money_unit, money_unit_text}: the quizzes to
        // come ("trivia_games"), soonest first
        server.route("/trivia/screenings", request -> {
            long now = System.currentTimeMillis() / 1000;
            java.util.List<JSONObject> games = store.select("trivia_games", row -> row.optLong("start_time") > now);
            games.sort(java.util.Comparator.comparingLong(row -> row.optLong("start_time")));
            org.json.JSONArray data = new org.json.JSONArray();
            for (JSONObject game : games) {
                data.put(new JSONObject().put("start_at", String.valueOf(game.optLong("start_time")))
                        .put("money", game.optString("money")).put("money_unit", 1).put("money_unit_text", "COS"));
            }
            return new JSONObject().put("status", 200).put("data", data);
        });

        // VideoInfoMsg: pro_id, vid -> data {uid, vid, dd_live_url, nickname, face_img, status ("1" live), watch_num,
        // chatSystem}: the quiz's stream as the operator set it in "trivia_games" (uid: its host, live_url); its room's chat
        // on "1", the IM ImRoutes serves
        server.route("/trivia/videoInfo", request -> {
            String vid = request.param("vid", "");
            JSONObject game = store.first("trivia_games", row -> row.optString("vid").equals(vid));
            if (game == null) {
                return new JSONObject().put("status", 404);
            }
            JSONObject host = store.first("accounts", a -> a.optString("uid").equals(game.optString("uid")));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("uid", game.optString("uid"))
                    .put("vid", vid).put("dd_live_url", "1".equals(game.optString("live")) ? game.optString("live_url") : "")
                    .put("nickname", host != null ? host.optString("nickname") : "").put("face_img", host != null ? host.optString("face") : "")
                    .put("status", game.optString("live", "0"))
                    .put("watch_num", String.valueOf(store.select("trivia_players", row -> row.optString("vid").equals(vid)).size()))
                    .put("chatSystem", "1"));
        });

        // UserGameInfoMsg: uid, source, money_unit -> data {hq, share_url, invite_code, img_gen, currentbalance}: the
        // caller's invite code, its share address (inviteUrl) and balance (the sum of its income)
        server.route("/user/gameInfo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("hq", "").put("share_url", inviteUrl(store, account))
                    .put("invite_code", inviteCodeOf(store, uid)).put("img_gen", "")
                    .put("currentbalance", balanceOf(store, uid).toPlainString()));
        });
    }

    /** A quiz player's extra lives: one per friend who entered its code, plus those bought, less those used ("trivia_lives"). */
    static int triviaLivesOf(Store store, String uid) {
        return store.select("invites", row -> row.optString("owner").equals(uid)).size()
                + store.select("trivia_lives", row -> row.optString("uid").equals(uid)).stream().mapToInt(row -> row.optInt("delta")).sum();
    }

    private static void registerTriviaGame(StandInServer server) {
        Store store = server.store;
        // TriviaJoinRoomMessage: vid -> data {nowusercount}: the caller joins the running quiz ("trivia_players": vid, uid)
        server.route("/trivia/joinRoom", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String vid = request.param("vid", "");
            String uid = account.getString("uid");
            if (store.first("trivia_games", row -> row.optString("vid").equals(vid) && "1".equals(row.optString("live"))) == null) {
                return new JSONObject().put("status", 404).put("msg", "no such quiz");
            }
            synchronized (store) {
                if (store.first("trivia_players", row -> row.optString("vid").equals(vid) && row.optString("uid").equals(uid)) == null) {
                    store.insert("trivia_players", new JSONObject().put("vid", vid).put("uid", uid));
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("nowusercount", String.valueOf(store.select("trivia_players", row -> row.optString("vid").equals(vid)).size())));
        });

        // TriviaGameSubmitAnswerMessage: gid, index (the question), selectIndex, vid -> {status}: the caller's answer
        // ("trivia_answers": vid, gid, index, uid, select), one per question; 403 for a second one
        server.route("/trivia/submitAnswer", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String vid = request.param("vid", "");
            String gid = request.param("gid", "");
            String index = request.param("index", "");
            synchronized (store) {
                if (store.first("trivia_answers", row -> row.optString("vid").equals(vid) && row.optString("gid").equals(gid)
                        && row.optString("index").equals(index) && row.optString("uid").equals(uid)) != null) {
                    return new JSONObject().put("status", 403).put("msg", "answered before");
                }
                store.insert("trivia_answers", new JSONObject().put("vid", vid).put("gid", gid).put("index", index)
                        .put("uid", uid).put("select", request.param("selectIndex", "")));
            }
            return new JSONObject().put("status", 200);
        });

        // TriviaGameReviveMessage: gid, index, vid -> data {current_life, game_life (lives used in this quiz),
        // max_game_life}: a wrong answer uses an extra life, one a quiz; 403 (with the same data) when none is left
        server.route("/trivia/revive", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String gid = request.param("gid", "");
            int status;
            synchronized (store) {
                boolean used = store.first("trivia_lives", row -> row.optString("uid").equals(uid) && row.optString("gid").equals(gid)) != null;
                status = used || triviaLivesOf(store, uid) <= 0 ? 403 : 200;
                if (status == 200) {
                    store.insert("trivia_lives", new JSONObject().put("uid", uid).put("delta", -1).put("gid", gid)
                            .put("index", request.param("index", "")));
                }
            }
            int gameLife = store.select("trivia_lives", row -> row.optString("uid").equals(uid) && row.optString("gid").equals(gid)).size();
            return new JSONObject().put("status", status).put("data", new JSONObject().put("current_life", triviaLivesOf(store, uid))
                    .put("game_life", gameLife).put("max_game_life", 1));
        });

        // BuyLivesListMessage: -> data {self_money (COS balance), money_unit, money_unit_text, list[] {money, life}}: the
        // life packs the operator sells ("trivia_life_packs": money, life), in their order
        server.route("/query/triviaLieftsList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            org.json.JSONArray list = new org.json.JSONArray();
            for (JSONObject pack : store.select("trivia_life_packs", row -> true)) {
                list.put(new JSONObject().put("money", pack.optString("money")).put("life", pack.optInt("life")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("self_money", balanceOf(store, account.getString("uid")).toPlainString())
                    .put("money_unit", 1).put("money_unit_text", "COS").put("list", list));
        });

        // BuyConfirmMessage: money_unit, channel (the pack's place in the list) -> {status, data {balance}}: the pack is
        // paid from the COS balance (an income row less) and its lives added; 888 when the balance is short
        server.route("/query/triviaBuyLife", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            java.util.List<JSONObject> packs = store.select("trivia_life_packs", row -> true);
            int channel = Integer.parseInt(request.param("channel", "-1"));
            if (channel < 0 || channel >= packs.size()) {
                return new JSONObject().put("status", 404).put("msg", "no such pack");
            }
            JSONObject pack = packs.get(channel);
            java.math.BigDecimal price = new java.math.BigDecimal(pack.optString("money", "0"));
            synchronized (store) {
                if (balanceOf(store, uid).compareTo(price) < 0) {
                    return new JSONObject().put("status", 888).put("data", new JSONObject().put("balance", balanceOf(store, uid).toPlainString()));
                }
                store.insert("incomes", new JSONObject().put("uid", uid).put("money", price.negate().toPlainString())
                        .put("description", "quiz lives").put("time", System.currentTimeMillis() / 1000));
                store.insert("trivia_lives", new JSONObject().put("uid", uid).put("delta", pack.optInt("life")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("balance", balanceOf(store, uid).toPlainString()));
        });

        // TriviaTopWinnerListMessage: page, pagesize, vid, gid, ... -> data {hasJoin, totalWinners, list[] {uid, nickname,
        // face, money}}: the quiz's winners as the operator pays them out ("trivia_winners": vid, uid, money), biggest first
        server.route("/trivia/topWinnerList", request -> {
            String vid = request.param("vid", "");
            String me = request.param("uid", request.param("tuid", ""));
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int pageSize = Math.max(1, Integer.parseInt(request.param("pagesize", "100")));
            java.util.List<JSONObject> winners = store.select("trivia_winners", row -> row.optString("vid").equals(vid));
            winners.sort(java.util.Comparator.comparing((JSONObject row) -> new java.math.BigDecimal(row.optString("money", "0"))).reversed());
            org.json.JSONArray list = new org.json.JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, winners.size()); i++) {
                JSONObject row = winners.get(i);
                JSONObject who = store.first("accounts", a -> a.optString("uid").equals(row.optString("uid")));
                list.put(new JSONObject().put("uid", row.optString("uid")).put("money", row.optString("money"))
                        .put("nickname", who != null ? who.optString("nickname") : "").put("face", who != null ? who.optString("face") : ""));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("totalWinners", winners.size())
                    .put("hasJoin", store.first("trivia_players", row -> row.optString("vid").equals(vid) && row.optString("uid").equals(me)) != null)
                    .put("list", list));
        });
    }

    private static void registerMatchProfile(StandInServer server) {
        Store store = server.store;
        // AttribEditHelper.UpdateInfoRequest (multipart): userid, nickname, gender, usign, birthday, tuid, token ->
        // {status}: the caller's profile as the match page confirms it (kept in its "accounts" row: sex, birthday)
        server.route("/modify/info", request -> {
            java.util.Map<String, String> form = new java.util.HashMap<>();
            AccountRoutes.parts(request).forEach((name, value) -> form.put(name, java.net.URLDecoder.decode(
                    new String(value, java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.UTF_8)));
            request.params.putAll(form);
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            if (!form.getOrDefault("nickname", "").isEmpty()) {
                account.put("nickname", form.get("nickname"));
            }
            for (String field : new String[]{"gender", "usign", "birthday"}) {
                if (form.containsKey(field)) {
                    account.put(field.equals("gender") ? "sex" : field, form.get(field));
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("uid", account.getString("uid")));
        });

        // MatchHotNumberMessage: -> data {from (users waiting for a partner now), to (match requests made)}
        server.route("/match/hotNumber", request -> {
            java.util.List<JSONObject> tends = store.select("match_tends", row -> true);
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("from", tends.stream().filter(row -> !row.has("partner")).count()).put("to", tends.size()));
        });
    }

    /**
     * The invite campaign the caller is offered after log-in: the operator's running one ("invite_acts", within its
     * start_time/end_time when set), while the caller has entered no code; null otherwise.
     */
    static JSONObject offeredInviteCampaign(Store store, String uid) {
        long now = System.currentTimeMillis() / 1000;
        if (uid.isEmpty() || store.first("invites", row -> row.optString("uid").equals(uid)) != null) {
            return null;
        }
        return store.first("invite_acts", row -> (row.optLong("start_time") == 0 || row.optLong("start_time") <= now)
                && (row.optLong("end_time") == 0 || row.optLong("end_time") > now));
    }

    /**
     * uid enters owner's invite code: its first code is stored ("invites") and pays the campaign offered to it
     * (offeredInviteCampaign) its money_avg, to its income; answers that campaign, null when none was offered.
     */
    static JSONObject enterInviteCode(Store store, String uid, String owner) throws JSONException {
        synchronized (store) {
            JSONObject act = offeredInviteCampaign(store, uid);
            if (store.first("invites", row -> row.optString("uid").equals(uid)) == null) {
                store.insert("invites", new JSONObject().put("uid", uid).put("owner", owner)
                        .put("day", java.time.LocalDate.now().toEpochDay()));
                if (act != null) {
                    store.insert("incomes", new JSONObject().put("uid", uid).put("money", act.optString("money_avg"))
                            .put("description", "invite code").put("time", System.currentTimeMillis() / 1000));
                }
            }
            return act;
        }
    }

    private static void registerInviteCampaignCodes(StandInServer server) {
        Store store = server.store;
        // VerifyCNInviteCodeMessage: code, sign, type -> {status, data {owner, owner_name, prize[] {money, money_unit,
        // money_unit_text}}}: as /pull/newGameVertifyInvite, the prize is the running campaign's money_avg, paid to the
        // caller's income with its first code; 2005 for one's own code, 2004 for a code nobody holds
        server.route("/invite/useInviteCode", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402);
            }
            String uid = account.getString("uid");
            String code = request.param("code", "").trim();
            JSONObject holder = store.first("invite_codes", row -> row.optString("code").equals(code));
            if (holder == null) {
                return new JSONObject().put("status", 2004).put("msg", "no such code");
            }
            if (holder.getString("uid").equals(uid)) {
                return new JSONObject().put("status", 2005).put("msg", "own code");
            }
            JSONObject act = enterInviteCode(store, uid, holder.getString("uid"));
            JSONObject owner = store.first("accounts", row -> row.optString("uid").equals(holder.optString("uid")));
            org.json.JSONArray prize = new org.json.JSONArray();
            if (act != null) {
                prize.put(new JSONObject().put("money", act.optString("money_avg")).put("money_unit", "2").put("money_unit_text", "COS"));
            }
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONObject()
                    .put("owner", holder.getString("uid")).put("owner_name", owner != null ? owner.optString("nickname") : "")
                    .put("prize", prize));
        });
    }

    /** The address a user's invite goes out with: its code, and the words the share says (title). */
    static String inviteUrl(Store store, JSONObject account) throws JSONException {
        String code = inviteCodeOf(store, account.getString("uid"));
        return StandInServer.shareUrl("invite", code, "title", account.optString("nickname") + " invites you: code " + code);
    }

    private static synchronized String inviteCodeOf(Store store, String uid) throws JSONException {
        JSONObject row = store.first("invite_codes", r -> r.optString("uid").equals(uid));
        if (row == null) {
            row = store.insert("invite_codes", new JSONObject().put("uid", uid).put("code", "K" + store.nextId()));
        }
        return row.getString("code");
    }

    /**
     * The caller's notices of the other kinds, newest first: "like" (FeedNoticeBo type LIKE: the "likes" others left
     * on the caller's videos), "atuser" (type ATUSER: the videos whose at_user, the JSON array [{uid, name}] sent with
     * the publish request, names the caller; feed.text is the video's title), "short_video_gift" (NoticeGiftBo: from,
     * video {vid: the feed id the player opens, gift_id, cover}, gold_value / gold_count or star_value / star_count,
     * gold_icon / star_icon, time, thanked, tag: the "short_gift_sends" on the caller's videos, by their fid). A like's
     * and a mention's time (and add_time) go as seconds ago, as the comments' (the list shows them so); a gift's as its
     * time in seconds (the gift list counts from it).
     */
    private static java.util.List<JSONObject> otherNotices(Store store, String uid, String type) throws JSONException {
        java.util.List<JSONObject> notices = new java.util.ArrayList<>();
        if ("like".equals(type)) {
            for (JSONObject like : store.select("likes", l -> !l.optString("uid").equals(uid))) {
                JSONObject video = store.first("videos", v -> v.optString("feed_id").equals(like.optString("feed_id")));
                if (video != null && video.optString("uid").equals(uid)) {
                    notices.add(0, new JSONObject().put("from", noticeUser(store, like.optString("uid")))
                            .put("time", System.currentTimeMillis() / 1000 - like.optLong("time")).put("type", "LIKE").put("comment", new JSONObject())
                            .put("parent", new JSONObject()).put("feed", noticeFeed(video)).put("tag", noticeTag(store, like.optString("uid"))));
                }
            }
        } else if ("atuser".equals(type)) {
            for (JSONObject video : store.select("videos", v -> !v.optString("uid").equals(uid))) {
                org.json.JSONArray named = new org.json.JSONArray(video.optString("at_user").isEmpty() ? "[]" : video.optString("at_user"));
                for (int i = 0; i < named.length(); i++) {
                    if (uid.equals(named.getJSONObject(i).optString("uid"))) {
                        notices.add(0, new JSONObject().put("from", noticeUser(store, video.optString("uid")))
                                .put("time", System.currentTimeMillis() / 1000 - video.optLong("add_time")).put("type", "ATUSER").put("parent", new JSONObject())
                                .put("feed", noticeFeed(video).put("text", video.optString("title"))).put("tag", noticeTag(store, video.optString("uid"))));
                        break;
                    }
                }
            }
        } else if ("short_video_gift".equals(type)) {
            for (JSONObject send : store.select("short_gift_sends", g -> !g.optString("uid").equals(uid))) {
                JSONObject video = store.first("videos", v -> v.optString("feed_id").equals(send.optString("fid")));
                JSONObject gift = store.first("short_gifts", g -> g.optString("id").equals(send.optString("gid")));
                if (video == null || gift == null || !video.optString("uid").equals(uid)) {
                    continue;
                }
                String currency = "6".equals(gift.optString("type")) ? "star" : "gold";
                notices.add(0, new JSONObject().put("from", noticeUser(store, send.optString("uid")))
                        .put("video", new JSONObject().put("vid", video.optString("feed_id")).put("gift_id", send.optString("gid"))
                                .put("cover", video.optString("image_url")))
                        .put(currency + "_value", send.optLong("cost")).put(currency + "_count", send.optInt("cnt"))
                        .put(currency + "_icon", gift.optString("img")).put("time", send.optLong("time")).put("thanked", 0)
                        .put("tag", noticeTag(store, send.optString("uid"))));
            }
        }
        return notices;
    }

    private static JSONObject noticeUser(Store store, String uid) throws JSONException {
        JSONObject user = store.first("accounts", a -> a.optString("uid").equals(uid));
        return new JSONObject().put("uid", uid).put("nickname", user != null ? user.optString("nickname") : "")
                .put("face", user != null ? user.optString("face") : "").put("level", user != null ? user.optInt("level") : 0)
                .put("sex", user != null ? user.optInt("sex") : 0).put("is_verified", user != null ? user.optInt("is_verified") : 0);
    }

    /** The sender's tag (NoticeTagLayout: "N years old" and the country): the age from his stored birthday, none without one. */
    private static JSONObject noticeTag(Store store, String uid) throws JSONException {
        JSONObject user = store.first("accounts", a -> a.optString("uid").equals(uid));
        String age = age(user);
        return age.isEmpty() ? null : new JSONObject().put("age", age).put("country", user.optString("countryCode"));
    }

    private static JSONObject noticeFeed(JSONObject video) throws JSONException {
        return new JSONObject().put("feed_id", video.optString("feed_id")).put("uid", video.optString("uid"))
                .put("add_time", System.currentTimeMillis() / 1000 - video.optLong("add_time")).put("type", "SHORT_VIDEO")
                .put("ext", new JSONObject().put("sid", video.optString("vid")).put("url", video.optString("image_url"))
                        .put("video_source", video.optString("video_url")));
    }
}
