// Stand-in routes for phone and e-mail log-in and the account, part of the stand-in server (StandInServer): the login
// SDK's phone and mail calls (the stand-in SDK posts them under /account-sdk/: account check, SMS code, mail (an
// activation or password reset link), log-in by code or password, register, set password; /account-sdk/mailLink is the
// page a mailed link opens), the app log-in that turns the SDK session into an account (/app/login, /user/saveUserInfo),
// the slider check a phone log-in passes before it ends (/slip/...), and what the log-in screens and its end ask
// (/device/forbidden, the invite-code check, the social bind list, /account/info), and the code that linking an e-mail
// to the account mails (/send/emailBindVerify, /email/bindVerify).
// Tables: "sdk_accounts" (account = calling code + number or the e-mail address, country = that calling code, password,
// verified (false for an address not yet activated), sid, sso_token of its last log-in), "sms_codes", "mail_codes"
// (account, type 0 activation, 3 reset or "bind" (with the uid linking it), code, used), "accounts" (uid, token,
// nickname, phone = the SDK account, mobile = the number without its calling code, face, big_face, sex, birthday,
// reg_type, time, star = stars from tasks),
// "slips", "binds", "bans" (uid, type, desctype, lasttime: written by no route, an admin's act), "appeals",
// "vip_subscriptions" (uid, expire), "vip_products" (product_id, price), "check_ins" (uid, day, count),
// "check_in_rewards" (day, exp), "tasks" and "watch_live_tasks" (uid, task_id, task_total_number, task_done_number,
// task_status (2 done, 3 its stars claimed), star_number).
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class AccountRoutes {
    // ret codes the log-in screens read (PhoneLoginActivity, PhoneNumActivity, SmsVerificationCodeActivity, the e-mail screens)
    static final int RET_OK = 1;
    static final int RET_PASSWORD_WRONG = 12004;
    static final int RET_EXISTS = 12005;
    static final int RET_EXISTS_NO_PASSWORD = 12007;
    static final int RET_CODE_WRONG = 12015;
    static final int RET_NOT_REGISTERED = 12018;
    static final int RET_MAIL_NOT_VERIFIED = 4051;

    static void register(StandInServer server) {
        Store store = server.store;

        // cmIsAccountExist: account -> ret (12005 has a password, 12007 has none, 12018 unknown)
        server.route("/account-sdk/isAccountExist", request -> {
            JSONObject identity = identity(store, request.param("account", ""));
            int ret = identity == null ? RET_NOT_REGISTERED
                    : identity.optString("password").isEmpty() ? RET_EXISTS_NO_PASSWORD : RET_EXISTS;
            return sdkAnswer(ret, null);
        });

        // cmSendSms: account, sms_type, sim_country (the calling code the account starts with) -> a six-digit code kept
        // for that number (the "SMS" it would get), ret 1
        server.route("/account-sdk/sendSms", request -> {
            String code = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
            store.insert("sms_codes", new JSONObject().put("phone", request.param("account", ""))
                    .put("country", request.param("sim_country", "")).put("type", request.param("sms_type", ""))
                    .put("code", code).put("used", false));
            return sdkAnswer(RET_OK, null);
        });

        // cmLoginWithIdentifyingCode: account, code -> a new session (the number's first log-in makes its identity)
        server.route("/account-sdk/loginWithCode", request -> {
            String account = request.param("account", "");
            JSONObject code = useCode(store, account, request.param("code", ""));
            if (code == null) {
                return sdkAnswer(RET_CODE_WRONG, null);
            }
            JSONObject identity = identity(store, account);
            if (identity == null) {
                identity = store.insert("sdk_accounts", new JSONObject().put("account", account).put("password", "")
                        .put("country", code.optString("country")));
            }
            return sdkAnswer(RET_OK, newSession(identity));
        });

        // cmLoginWithExtra: account, password -> a new session
        server.route("/account-sdk/login", request -> {
            JSONObject identity = identity(store, request.param("account", ""));
            if (identity == null) {
                return sdkAnswer(RET_NOT_REGISTERED, null);
            }
            String password = identity.optString("password");
            if (password.isEmpty() || !password.equals(request.param("password"))) {
                return sdkAnswer(RET_PASSWORD_WRONG, null);
            }
            return sdkAnswer(identity.optBoolean("verified", true) ? RET_OK : RET_MAIL_NOT_VERIFIED, newSession(identity));
        });

        // cmRegistWithExtra: account, password, code -> the identity with its password, and a session. An e-mail address
        // (an account with '@') needs no code: its identity is made unverified, its activation link is mailed (a
        // "mail_codes" row of type 0) and the answer is 4051 (verify the address first) with the session.
        server.route("/account-sdk/register", request -> {
            String account = request.param("account", "");
            if (identity(store, account) != null) {
                return sdkAnswer(RET_EXISTS, null);
            }
            if (account.contains("@")) {
                JSONObject identity = store.insert("sdk_accounts", new JSONObject().put("account", account)
                        .put("password", request.param("password", "")).put("verified", false));
                mail(store, account, "0");
                return sdkAnswer(RET_MAIL_NOT_VERIFIED, newSession(identity));
            }
            JSONObject code = useCode(store, account, request.param("code", ""));
            if (code == null) {
                return sdkAnswer(RET_CODE_WRONG, null);
            }
            JSONObject identity = store.insert("sdk_accounts", new JSONObject().put("account", account)
                    .put("password", request.param("password", "")).put("country", code.optString("country")));
            return sdkAnswer(RET_OK, newSession(identity));
        });

        // cmSendMail: account, mail_type (0 the activation link, 3 the password reset link) -> the link's code kept for that
        // address in "mail_codes" (the mail it would get), ret 1; 12018 for an unknown address
        server.route("/account-sdk/sendMail", request -> {
            String account = request.param("account", "");
            if (identity(store, account) == null) {
                return sdkAnswer(RET_NOT_REGISTERED, null);
            }
            mail(store, account, request.param("mail_type", ""));
            return sdkAnswer(RET_OK, null);
        });

        // The page a mailed link opens (the user, in the mail): code (and for a reset link the new password) -> an
        // activation link verifies the address, a reset link sets the password; ret 1, 12015 for an unknown or used code
        server.route("/account-sdk/mailLink", request -> {
            JSONObject mail = store.first("mail_codes", c -> c.optString("code").equals(request.param("code"))
                    && !c.optBoolean("used"));
            if (mail == null) {
                return sdkAnswer(RET_CODE_WRONG, null);
            }
            mail.put("used", true);
            JSONObject identity = identity(store, mail.getString("account"));
            if ("3".equals(mail.optString("type"))) {
                identity.put("password", request.param("password", ""));
            } else {
                identity.put("verified", true);
            }
            return sdkAnswer(RET_OK, null);
        });

        // SendEmailBindVerifiMsg (linking an e-mail to the account): session, mail -> a six-digit code mailed to the address
        // (a "mail_codes" row of type "bind" with the caller's uid), status 200; 403 without a session
        server.route("/send/emailBindVerify", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(403);
            }
            store.insert("mail_codes", new JSONObject().put("account", request.param("mail", "")).put("type", "bind")
                    .put("uid", account.optString("uid")).put("code", String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)))
                    .put("used", false));
            return status(200);
        });

        // EmailBindVerifiMsg: session, mail, code -> status 200 when it is the caller's unused code for that address (now
        // used; the app then reports the binding on /sns/report), 400 otherwise
        server.route("/email/bindVerify", request -> {
            JSONObject account = caller(store, request);
            JSONObject code = account == null ? null : store.first("mail_codes", c -> c.optString("type").equals("bind")
                    && c.optString("uid").equals(account.optString("uid")) && c.optString("account").equals(request.param("mail"))
                    && c.optString("code").equals(request.param("code")) && !c.optBoolean("used"));
            if (code == null) {
                return status(400);
            }
            code.put("used", true);
            return status(200);
        });

        // cmSetPwdPassword: sso_token (a code log-in's session), account, password -> ret 1
        server.route("/account-sdk/setPassword", request -> {
            JSONObject identity = session(store, request.param("sso_token"));
            if (identity == null || !identity.optString("account").equals(request.param("account"))) {
                return sdkAnswer(RET_NOT_REGISTERED, null);
            }
            identity.put("password", request.param("password", ""));
            return sdkAnswer(RET_OK, null);
        });

        // AppLoginMessage: data[sso_token] -> status 200, data.token, data.user (the number's account);
        // 404 when the number has no account yet (the app then sends /user/saveUserInfo); 403 for an unknown session
        server.route("/app/login", request -> {
            JSONObject identity = session(store, request.param("data[sso_token]", request.param("sso_token")));
            if (identity == null) {
                return status(403);
            }
            JSONObject account = store.first("accounts", a -> a.optString("phone").equals(identity.optString("account")));
            if (account == null) {
                return status(404);
            }
            // a banned account: 444 with the ban (lasttime = seconds left, -1 for ever; type 1 by an admin, 2 for ever;
            // desctype the reason), what SessionManager.handleStatus reads
            JSONObject ban = store.first("bans", b -> b.optString("uid").equals(account.optString("uid")));
            if (ban != null) {
                return new JSONObject().put("status", 444).put("data", new JSONObject().put("uid", account.optString("uid"))
                        .put("nickname", account.optString("nickname")).put("lasttime", ban.optLong("lasttime"))
                        .put("type", ban.optInt("type")).put("desctype", ban.optInt("desctype"))).toString();
            }
            account.put("token", "t" + UUID.randomUUID());
            return loginAnswer(store, account);
        });

        // VipStateHttp: type 21 + the session (tuid, token) -> code 0, data.status (0 never subscribed, 1 until the
        // subscription's expire time in seconds, 2 after it), data.products (the "vip_products" on offer: product_id,
        // price); 402 for an unknown or replaced session. Billing never pays, so no route writes "vip_subscriptions".
        server.route("/vip/state", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            JSONObject subscription = store.first("vip_subscriptions", v -> v.optString("uid").equals(account.optString("uid")));
            int state = subscription == null ? 0 : subscription.optLong("expire") > System.currentTimeMillis() / 1000 ? 1 : 2;
            JSONArray products = new JSONArray();
            for (JSONObject product : store.table("vip_products")) {
                products.put(new JSONObject().put("product_id", product.optString("product_id")).put("price", product.optString("price")));
            }
            return new JSONObject().put("status", 200).put("code", 0)
                    .put("data", new JSONObject().put("status", state).put("products", products)).toString();
        });

        // Check-in (CheckInMessage, all with the session; 402 without one). /check/inStatus -> data.isigned (1 = checked in
        // today), count (days in a row up to the last check-in, 0 once a day is missed), isgift 0, giftlist [] (no gift
        // is kept); /check/inExp -> data.explist "1:x,...,7:x" from "check_in_rewards" (day, exp: the server's reward
        // table); /check/in -> checks in today (a row in "check_ins": uid, day = days since 1970, count) and answers
        // isigned 1, count, isgift (1 on days 3 and 7), addstar (the day's reward; 0 and islimit 1 when already done);
        // the reward is added to the account's experience (addExp).
        server.route("/check/inStatus", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            JSONObject last = lastCheckIn(store, account);
            long today = System.currentTimeMillis() / 86400000L;
            int count = last != null && last.optLong("day") >= today - 1 ? last.optInt("count") : 0;
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("isigned", last != null && last.optLong("day") == today ? 1 : 0)
                    .put("count", count).put("isgift", 0).put("giftlist", new JSONArray())).toString();
        });
        server.route("/check/inExp", request -> {
            if (caller(store, request) == null) {
                return status(402);
            }
            StringBuilder list = new StringBuilder();
            for (int day = 1; day <= 7; day++) {
                int d = day;
                JSONObject reward = store.first("check_in_rewards", r -> r.optInt("day") == d);
                if (reward != null) {
                    list.append(list.length() > 0 ? "," : "").append(day).append(':').append(reward.optString("exp"));
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("explist", list.toString())).toString();
        });
        server.route("/check/in", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            JSONObject last = lastCheckIn(store, account);
            long today = System.currentTimeMillis() / 86400000L;
            if (last != null && last.optLong("day") == today) {
                return new JSONObject().put("status", 200).put("data", new JSONObject().put("isigned", 1).put("count", last.optInt("count"))
                        .put("isgift", 0).put("addstar", 0).put("star", 0).put("islimit", 1)).toString();
            }
            int count = last != null && last.optLong("day") == today - 1 && last.optInt("count") < 7 ? last.optInt("count") + 1 : 1;
            store.insert("check_ins", new JSONObject().put("uid", account.optString("uid")).put("day", today).put("count", count));
            JSONObject reward = store.first("check_in_rewards", r -> r.optInt("day") == count);
            addExp(store, account, reward != null ? reward.optInt("exp") : 0, "check_in", "");
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("isigned", 1).put("count", count)
                    .put("isgift", count == 3 || count == 7 ? 1 : 0).put("addstar", reward != null ? reward.optInt("exp") : 0)
                    .put("star", 0).put("islimit", 0)).toString();
        });

        // TaskListMessage: session -> data.task_list (the caller's rows of "tasks": task_id, task_total_number,
        // task_done_number, task_status, star_number), watch_live_list (its rows of "watch_live_tasks", same fields),
        // task_light_number (how many of its tasks are done)
        server.route("/NewTask/getlist", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            String uid = account.optString("uid");
            JSONArray tasks = new JSONArray(store.select("tasks", t -> t.optString("uid").equals(uid)));
            JSONArray watch = new JSONArray(store.select("watch_live_tasks", t -> t.optString("uid").equals(uid)));
            int done = store.select("tasks", t -> t.optString("uid").equals(uid) && t.optInt("task_done_number") >= t.optInt("task_total_number")).size();
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("task_list", tasks)
                    .put("watch_live_list", watch).put("task_light_number", done)).toString();
        });

        // TaskDoneMessage: session, taskid (lightid) -> claims the caller's done task (task_status 2 -> 3) and adds its
        // star_number to the account's "star": data.star (the total), addstar, taskid, lightid, islimit 0; status 4002 for
        // a task already claimed; status 400 without data for one not done or not the caller's
        server.route("/NewTask/done", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            JSONObject task = store.first("tasks", t -> t.optString("uid").equals(account.optString("uid"))
                    && t.optString("task_id").equals(request.param("taskid")));
            if (task == null || task.optInt("task_status") < 2) {
                return new JSONObject().put("status", 400).toString();
            }
            if (task.optInt("task_status") == 3) {
                return new JSONObject().put("status", 4002).toString();
            }
            task.put("task_status", 3);
            account.put("star", account.optInt("star") + task.optInt("star_number"));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("star", account.optInt("star"))
                    .put("addstar", task.optInt("star_number")).put("taskid", task.optInt("task_id"))
                    .put("lightid", request.param("lightid", "0")).put("islimit", 0)).toString();
        });

        // PostUserAppealInfo: uid, email, looktext (the ban text shown), appeal -> data.appealid, lasttime; kept in "appeals"
        server.route("/user/appeal", request -> {
            JSONObject appeal = store.insert("appeals", new JSONObject().put("appealid", store.nextId())
                    .put("uid", request.param("uid", "")).put("email", request.param("email", ""))
                    .put("looktext", request.param("looktext", "")).put("appeal", request.param("appeal", ""))
                    .put("lasttime", System.currentTimeMillis() / 1000));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("appealid", appeal.optString("appealid"))
                    .put("lasttime", appeal.optString("lasttime"))).toString();
        });

        // SaveUserInfoMessage: data[sso_token] or data[sns_token], data[nickname], data[face], data[big_face], data[sex],
        // data[birthday], data[from] -> the number's account, made now if it has none; same answer as /app/login
        server.route("/user/saveUserInfo", request -> {
            JSONObject identity = session(store, request.param("data[sso_token]", request.param("data[sns_token]")));
            if (identity == null) {
                return status(403);
            }
            String phone = identity.optString("account");
            JSONObject account = store.first("accounts", a -> a.optString("phone").equals(phone));
            if (account == null) {
                String country = identity.optString("country");
                account = store.insert("accounts", new JSONObject().put("uid", store.nextId()).put("phone", phone)
                        .put("mobile", phone.contains("@") ? "" : !country.isEmpty() && phone.startsWith(country) ? phone.substring(country.length()) : phone)
                        .put("time", System.currentTimeMillis() / 1000));
            }
            account.put("nickname", request.param("data[nickname]", "")).put("face", request.param("data[face]", ""))
                    .put("big_face", request.param("data[big_face]", "")).put("sex", request.param("data[sex]", ""))
                    .put("birthday", request.param("data[birthday]", "")).put("reg_type", request.param("data[from]", ""))
                    .put("token", "t" + UUID.randomUUID());
            return loginAnswer(store, account);
        });

        // AccountInfoMessage: userid -> data.user (user_info, count_info); 400 for an unknown uid
        server.route("/account/info", request -> {
            JSONObject account = store.first("accounts", a -> a.optString("uid").equals(request.param("userid")));
            if (account == null) {
                return status(400);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("user", user(store, account))).toString();
        });

        // SlipCheckMessage: sso_token (the log-in's session) -> data: id, pic, pic_small, y_pos, width, height,
        // width_small, height_small (all strings); 403 without a session
        server.route("/slip/checkPic", request -> {
            String sso = request.param("sso_token", "");
            if (session(store, sso) == null) {
                return status(403);
            }
            int width = 280, height = 160, block = 48;
            ThreadLocalRandom random = ThreadLocalRandom.current();
            JSONObject slip = store.insert("slips", new JSONObject().put("id", store.nextId()).put("sso_token", sso)
                    .put("x_pos", random.nextInt(block, width - block)).put("y_pos", random.nextInt(0, height - block))
                    .put("used", false));
            String pic = System.getProperty("shorts.server.url") + "/slip/pic?id=" + slip.getString("id");
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONObject()
                    .put("id", slip.getString("id")).put("pic", pic + "&part=bg").put("pic_small", pic + "&part=block")
                    .put("y_pos", String.valueOf(slip.getInt("y_pos"))).put("width", String.valueOf(width))
                    .put("height", String.valueOf(height)).put("width_small", String.valueOf(block))
                    .put("height_small", String.valueOf(block))).toString();
        });

        // the slider's pictures: id, part (bg: the picture with the gap at x_pos, y_pos; block: the piece) -> PNG
        server.route("/slip/pic", request -> {
            JSONObject slip = store.first("slips", s -> s.optString("id").equals(request.param("id")));
            if (slip == null) {
                return null;
            }
            boolean bg = "bg".equals(request.param("part"));
            BufferedImage image = new BufferedImage(bg ? 280 : 48, bg ? 160 : 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x3D7EAA));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            if (bg) {
                g.setColor(new Color(0x1B2A36));
                g.fillRect(slip.getInt("x_pos"), slip.getInt("y_pos"), 48, 48);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        });

        // SlidingProtectMessage: sso_token, mobile, ga_xa (id), gasl_xa (percent) -> status 200 and the session's open
        // slider is passed; 403 with msg when the session has none. ga_xa and gasl_xa are RSA-encrypted with the app's
        // public key and no private key exists here, so the slid position is not checked.
        server.route("/slip/checkPicProtect", request -> {
            String sso = request.param("sso_token", "");
            JSONObject slip = store.first("slips", s -> s.optString("sso_token").equals(sso) && !s.optBoolean("used"));
            if (session(store, sso) == null || slip == null) {
                return new JSONObject().put("status", 403).put("msg", "No picture to check, load a new one").toString();
            }
            slip.put("used", true);
            return new JSONObject().put("status", 200).put("msg", "").toString();
        });

        // DeviceForbiddenMessage: deviceid -> data.devicesstatus "1" when the device is in "forbidden_devices"
        server.route("/device/forbidden", request -> {
            boolean forbidden = store.first("forbidden_devices", d -> d.optString("deviceid").equals(request.param("deviceid"))) != null;
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("devicesstatus", forbidden ? "1" : "0")).toString();
        });

        // ShowInviteCodeMessage (tuid) / ShowCNInviteCodeMsg -> data.is_show_invited_code: "1" while the operator runs
        // an invite campaign and the caller has entered no code (GamesRoutes.offeredInviteCampaign), with its
        // money_avg (the CN form: as prize[]); "0" and the log-in goes straight on to the home screen otherwise
        server.route("/pull/newGameIsshowinvited", request -> {
            JSONObject act = GamesRoutes.offeredInviteCampaign(store, request.param("tuid", ""));
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONObject()
                    .put("is_show_invited_code", act != null ? "1" : "0").put("money_avg", act != null ? act.optString("money_avg") : "")).toString();
        });
        server.route("/invite/isShowInvite", request -> {
            JSONObject act = GamesRoutes.offeredInviteCampaign(store, request.param("tuid", ""));
            JSONArray prize = new JSONArray();
            if (act != null) {
                prize.put(new JSONObject().put("money", act.optString("money_avg")).put("money_unit", "2").put("money_unit_text", "COS"));
            }
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONObject()
                    .put("is_show_invited_code", act != null ? "1" : "0").put("prize", prize)).toString();
        });

        // SnsGetMsg: tuid, token, uid -> data.bindInfo[] (bindList: a row per platform; uid, bind_uid, bind_uname, bind_url, bind_type, bind_status,
        // bind_token, isshow)
        server.route("/sns/get", request -> {
            if (caller(store, request) == null) {
                return status(403);
            }
            return bindList(store, request.param("uid", ""));
        });

        // SnsReportMsg: tuid, token, bind_uid, bind_uname, bind_type, bind_url, bind_token -> the caller's binding of
        // that type, made or replaced; answers the caller's bind list
        server.route("/sns/report", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(403);
            }
            String uid = account.getString("uid");
            String type = request.param("bind_type", "");
            JSONObject bind = store.first("binds", b -> b.optString("uid").equals(uid) && b.optString("bind_type").equals(type));
            if (bind == null) {
                bind = store.insert("binds", new JSONObject().put("uid", uid).put("bind_type", type).put("isshow", "1"));
            }
            bind.put("bind_uid", request.param("bind_uid", "")).put("bind_uname", request.param("bind_uname", ""))
                    .put("bind_url", request.param("bind_url", "")).put("bind_token", request.param("bind_token", ""))
                    .put("bind_status", "1");
            return bindList(store, uid);
        });

        registerGrowth(server);
    }

    /** The account's level, VIP coins, pictures, earnings cash-outs, session check, old task list, ads and tracer. */
    static void registerGrowth(StandInServer server) {
        Store store = server.store;

        // VipDailyCoinHttpMsg: session -> code 0, data.isget 1 when the coins of the day (the "vip_daily_coin" row's
        // gold, an operator setting) go to an active subscriber's "gold" now (a "vip_daily_claims" row: uid, day);
        // isget 0 when already taken today or not subscribed; 402 without a session
        server.route("/vip/dailyCoin", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            String uid = account.getString("uid");
            JSONObject coins = store.first("vip_daily_coin", r -> true);
            int isget = 0;
            synchronized (store) {
                if (vipActive(store, uid) && dailyCoinClaim(store, uid) == null && coins != null) {
                    store.insert("vip_daily_claims", new JSONObject().put("uid", uid).put("day", System.currentTimeMillis() / 86400000L));
                    account.put("gold", account.optLong("gold") + coins.optLong("gold"));
                    isget = 1;
                }
            }
            return new JSONObject().put("status", 200).put("code", 0).put("msg", "")
                    .put("data", new JSONObject().put("isget", isget)).toString();
        });

        // InitSessionHttpMsg: the session (tuid, token) -> status 200 while it is the account's live one, 402 (log in
        // again) once it is unknown or replaced
        server.route("/session", request -> status(caller(store, request) == null ? 402 : 200));

        // Experience and levels: the account's "cur_exp" (all its experience) grows by check-ins and watched ads; with
        // the operator's "levels" rows (level, exp = the experience it starts at, name, gold = its reward) the level,
        // level_start_exp and next_exp follow it. Each gain is kept in "exp_log" (uid, exp, source, vid, time).
        // GrowthExchangeMessage: tuid -> data {status (the account's is_exchange), exp (its experience)}
        server.route("/growth/getGrowthExp", request -> {
            JSONObject account = store.first("accounts", a -> a.optString("uid").equals(request.param("tuid")));
            if (account == null) {
                return status(400);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", account.optInt("is_exchange"))
                    .put("exp", account.optLong("cur_exp"))).toString();
        });
        // GrowthUpMessage: tuid, anchor_level -> data {level, level_name, gold} of that level's row
        server.route("/growth/getGrowthUp", request -> {
            JSONObject level = store.first("levels", l -> l.optString("level").equals(request.param("anchor_level")));
            if (level == null) {
                return status(400);
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("level", level.optInt("level"))
                    .put("level_name", level.optString("name")).put("gold", level.optInt("gold"))).toString();
        });
        // GetEndLiveExpMessage: tuid, videoid -> data {exp, add_exp (what that live gave), next_exp, level, level_name,
        // next_level, next_level_name, upgrade (1 when the live took the level up), rate (percent of the level done)}
        server.route("/growth/getEndLiveExp", request -> {
            String uid = request.param("tuid", "");
            JSONObject account = store.first("accounts", a -> a.optString("uid").equals(uid));
            if (account == null) {
                return status(400);
            }
            long added = 0;
            for (JSONObject gain : store.select("exp_log", g -> g.optString("uid").equals(uid) && g.optString("vid").equals(request.param("videoid")))) {
                added += gain.optLong("exp");
            }
            long exp = account.optLong("cur_exp");
            long start = account.optLong("level_start_exp");
            long next = account.optLong("next_exp");
            JSONObject level = levelOf(store, exp - added);
            JSONObject nextLevel = store.first("levels", l -> l.optLong("level") == account.optLong("level") + 1);
            JSONObject thisLevel = store.first("levels", l -> l.optLong("level") == account.optLong("level"));
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("exp", exp).put("add_exp", added)
                    .put("next_exp", next).put("level", account.optLong("level"))
                    .put("level_name", thisLevel != null ? thisLevel.optString("name") : "")
                    .put("next_level", account.optLong("level") + 1)
                    .put("next_level_name", nextLevel != null ? nextLevel.optString("name") : "")
                    .put("upgrade", level != null && level.optLong("level") < account.optLong("level") ? 1 : 0)
                    .put("rate", next > start ? (exp - start) * 100 / (next - start) : 0)).toString();
        });

        // The profile pictures, multipart (userid, token, tuid and the JPEG): kept in "pictures" (id, uid, jpeg in
        // Base64) and served at /picture?id=. UploadPosterRequest (part "poster") -> a "posters" row (uid, poster,
        // big_poster: the picture's address); data: the caller's posters [{poster, big_poster}]. UploadAvatarRequest
        // (part "face") -> the account's face and big_face; data.user {face, big_face}. 402 without a session.
        server.route("/upload/poster", request -> {
            java.util.Map<String, byte[]> parts = parts(request);
            JSONObject account = partCaller(store, parts);
            if (account == null || parts.get("poster") == null) {
                return status(account == null ? 402 : 400);
            }
            String uid = account.getString("uid");
            String url = savePicture(store, uid, parts.get("poster"));
            store.insert("posters", new JSONObject().put("uid", uid).put("poster", url).put("big_poster", url));
            return new JSONObject().put("status", 200).put("data", posters(store, uid)).toString();
        });
        server.route("/upload/avatar", request -> {
            java.util.Map<String, byte[]> parts = parts(request);
            JSONObject account = partCaller(store, parts);
            if (account == null || parts.get("face") == null) {
                return status(account == null ? 402 : 400);
            }
            String url = savePicture(store, account.getString("uid"), parts.get("face"));
            account.put("face", url).put("big_face", url);
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("user", new JSONObject().put("face", url).put("big_face", url))).toString();
        });
        server.route("/picture", request -> {
            JSONObject picture = store.first("pictures", p -> p.optString("id").equals(request.param("id")));
            return picture == null ? null : java.util.Base64.getDecoder().decode(picture.getString("jpeg"));
        });
        // PosterSetMessage: tuid, token, url (one of the caller's posters) -> it becomes the account's face; 400 for a
        // poster that is not the caller's
        server.route("/poster/set", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            JSONObject poster = store.first("posters", p -> p.optString("uid").equals(account.optString("uid"))
                    && p.optString("poster").equals(request.param("url")));
            if (poster == null) {
                return status(400);
            }
            account.put("face", poster.optString("poster")).put("big_face", poster.optString("big_poster"));
            return status(200);
        });
        // PosterDeleteMessage: tuid, token, url -> the caller's poster with that address is removed
        server.route("/poster/delete", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            synchronized (store) {
                JSONObject poster = store.first("posters", p -> p.optString("uid").equals(account.optString("uid"))
                        && p.optString("poster").equals(request.param("url")));
                if (poster == null) {
                    return status(400);
                }
                store.table("posters").remove(poster);
            }
            return status(200);
        });

        // The withdraw page the earnings screen opens (Commons.getAuthenticatedUrl: uid, token, deviceid, area, lan):
        // the usable balance ("income" less "cashouts", as /income/info counts it) and a form that posts the amount
        // to /auth/withdraw (uid, token, gold), which stores a "cashouts" row (uid, gold, time) when it is more than 0
        // and within the usable balance, and refuses it otherwise; both answer the page again with what happened.
        server.route("/auth/page", request -> {
            JSONObject account = pageCaller(store, request);
            return account == null ? null : cashOutPage(store, account, "");
        });
        server.route("/auth/withdraw", request -> {
            JSONObject account = pageCaller(store, request);
            if (account == null) {
                return null;
            }
            long gold;
            try {
                gold = Long.parseLong(request.param("gold", "").trim());
            } catch (NumberFormatException e) {
                gold = 0;
            }
            synchronized (store) {
                if (gold <= 0 || gold > usableEarnings(store, account.getString("uid"))) {
                    return cashOutPage(store, account, "Refused: enter an amount from 1 to your usable balance.");
                }
                store.insert("cashouts", new JSONObject().put("uid", account.getString("uid")).put("gold", gold)
                        .put("time", System.currentTimeMillis() / 1000));
            }
            return cashOutPage(store, account, "Cash-out of " + gold + " requested.");
        });

        // Rewarded ads (AdWatchMessage), with the session. The operator's "ad_rewards" row: num (ads a day), experience,
        // star, coins (what one watched ad gives). StartWatchAdMsg: tuid, xid -> data {num (ads left today), time
        // (seconds to the next day when none is left, else 0), ad_token (a new "ad_watches" row: uid, ad_token, xid,
        // day, ended), no_money 0, experience, star}. EndWatchAdMsg: tuid, xid, ad_token, end_token -> the watch ends
        // and its reward is given (experience, star, gold): data {userid, coins, num, experience, star}; 400 for a
        // token that is not an open watch of the caller.
        server.route("/start/ad", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            String uid = account.getString("uid");
            JSONObject reward = store.first("ad_rewards", r -> true);
            long today = System.currentTimeMillis() / 86400000L;
            String token = "";
            int left;
            synchronized (store) {
                left = (reward != null ? reward.optInt("num") : 0)
                        - store.select("ad_watches", w -> w.optString("uid").equals(uid) && w.optLong("day") == today).size();
                if (left > 0) {
                    token = "ad" + UUID.randomUUID();
                    store.insert("ad_watches", new JSONObject().put("uid", uid).put("ad_token", token)
                            .put("xid", request.param("xid", "")).put("day", today).put("ended", false));
                }
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("num", Math.max(left, 0))
                    .put("time", left > 0 ? 0 : (today + 1) * 86400L - System.currentTimeMillis() / 1000).put("ad_token", token)
                    .put("no_money", 0).put("experience", reward != null ? reward.optInt("experience") : 0)
                    .put("star", reward != null ? reward.optInt("star") : 0)).toString();
        });
        server.route("/end/ad", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            String uid = account.getString("uid");
            JSONObject reward = store.first("ad_rewards", r -> true);
            JSONObject watch;
            synchronized (store) {
                watch = store.first("ad_watches", w -> w.optString("uid").equals(uid)
                        && w.optString("ad_token").equals(request.param("ad_token")) && !w.optBoolean("ended"));
                if (watch == null || reward == null) {
                    return status(400);
                }
                watch.put("ended", true).put("end_token", request.param("end_token", ""));
                account.put("star", account.optInt("star") + reward.optInt("star"))
                        .put("gold", account.optLong("gold") + reward.optLong("coins"));
            }
            addExp(store, account, reward.optInt("experience"), "ad", "");
            long today = watch.optLong("day");
            int left = reward.optInt("num") - store.select("ad_watches", w -> w.optString("uid").equals(uid) && w.optLong("day") == today).size();
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("userid", uid)
                    .put("coins", reward.optLong("coins")).put("num", Math.max(left, 0))
                    .put("experience", reward.optInt("experience")).put("star", reward.optInt("star"))).toString();
        });

        // The feed tracer (SpecificTracerReport): TracerReportMessage posts a JSON array of events (impressions,
        // plays, ...), TracerActionMessage a gzip JSON object of the common fields with its actions under "data";
        // each event or action is kept as a row of "tracer_events" or "tracer_actions"
        server.route("/specific/tracerReport", request -> {
            JSONArray events = new JSONArray(new String(request.body, java.nio.charset.StandardCharsets.UTF_8));
            for (int i = 0; i < events.length(); i++) {
                store.insert("tracer_events", events.getJSONObject(i));
            }
            return status(200);
        });
        server.route("/specific/tracerAction", request -> {
            byte[] body = request.body;
            if ("gzip".equalsIgnoreCase(request.headers.get("content-encoding"))) {
                body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes();
            }
            JSONObject report = new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
            JSONArray actions = report.optJSONArray("data");
            for (int i = 0; actions != null && i < actions.length(); i++) {
                store.insert("tracer_actions", actions.getJSONObject(i));
            }
            return status(200);
        });

        // The old task system (com.torrovex.tasksystem), with the session. RequestTaskList: uid -> data [the operator's
        // "tasks" rows that have an id (id, icon, title, desc, gold, status, order, loop, pace, type, addgold), each
        // with task = times the caller did it ("task_works", see /task/getTaskWorks), pacecount = times left of its
        // pace, loopcount], by order. RequestBannerTask -> data [the "banners" rows (id, img, url, title, order,
        // status, type, extra)], by order.
        server.route("/task/taskToList", request -> {
            JSONObject account = caller(store, request);
            if (account == null) {
                return status(402);
            }
            String uid = account.getString("uid");
            List<JSONObject> tasks = store.select("tasks", t -> !t.optString("id").isEmpty());
            tasks.sort((a, b) -> Integer.compare(a.optInt("order"), b.optInt("order")));
            JSONArray list = new JSONArray();
            for (JSONObject task : tasks) {
                String tid = task.getString("id");
                int done = store.select("task_works", w -> uid.equals(w.optString("uid")) && tid.equals(w.optString("tid"))).size();
                JSONObject row = new JSONObject();
                for (String field : new String[]{"id", "icon", "title", "desc", "gold", "status", "order", "loop", "pace", "addgold"}) {
                    row.put(field, task.optString(field));
                }
                list.put(row.put("type", task.optInt("type")).put("task", String.valueOf(done))
                        .put("pacecount", Math.max(0, task.optInt("pace") - done)).put("loopcount", task.optInt("loop")));
            }
            return new JSONObject().put("status", 200).put("msg", "").put("data", list).toString();
        });
        server.route("/banner/bannerToList", request -> {
            if (caller(store, request) == null) {
                return status(402);
            }
            List<JSONObject> banners = store.select("banners", b -> true);
            banners.sort((a, b) -> Integer.compare(a.optInt("order"), b.optInt("order")));
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONArray(banners)).toString();
        });
    }

    /** Adds experience to the account (and to "exp_log"); with "levels" rows, its level follows. */
    static void addExp(Store store, JSONObject account, long exp, String source, String vid) throws JSONException {
        if (exp <= 0) {
            return;
        }
        synchronized (store) {
            long total = account.optLong("cur_exp") + exp;
            account.put("cur_exp", total);
            store.insert("exp_log", new JSONObject().put("uid", account.optString("uid")).put("exp", exp).put("source", source)
                    .put("vid", vid).put("time", System.currentTimeMillis() / 1000));
            JSONObject level = levelOf(store, total);
            if (level != null) {
                JSONObject next = store.first("levels", l -> l.optLong("level") == level.optLong("level") + 1);
                account.put("level", level.optLong("level")).put("level_start_exp", level.optLong("exp"))
                        .put("next_exp", next != null ? next.optLong("exp") : level.optLong("exp"));
            }
        }
    }

    /** The highest "levels" row whose experience the total reaches; null without levels. */
    static JSONObject levelOf(Store store, long exp) {
        JSONObject best = null;
        for (JSONObject level : store.select("levels", l -> l.optLong("exp") <= exp)) {
            if (best == null || level.optLong("level") > best.optLong("level")) {
                best = level;
            }
        }
        return best;
    }

    static boolean vipActive(Store store, String uid) {
        JSONObject subscription = store.first("vip_subscriptions", v -> v.optString("uid").equals(uid));
        return subscription != null && subscription.optLong("expire") > System.currentTimeMillis() / 1000;
    }

    /** Today's "vip_daily_claims" row of the uid; null when the day's coins are not taken yet. */
    static JSONObject dailyCoinClaim(Store store, String uid) {
        long today = System.currentTimeMillis() / 86400000L;
        return store.first("vip_daily_claims", c -> c.optString("uid").equals(uid) && c.optLong("day") == today);
    }

    /** The parts of a multipart/form-data body, by name (the app's uploads separate lines with \n). */
    static java.util.Map<String, byte[]> parts(StandInServer.Request request) {
        java.util.Map<String, byte[]> parts = new java.util.HashMap<>();
        String type = request.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String body = new String(request.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote("--" + type.substring(at + 9)))) {
            String head = part.replaceFirst("^\r?\n", "");
            int end = head.indexOf("\n\n");
            int endCrlf = head.indexOf("\r\n\r\n");
            int nameAt = head.indexOf("name=\"");
            if (nameAt < 0 || (end < 0 && endCrlf < 0)) {
                continue;
            }
            int contentAt = endCrlf >= 0 && (end < 0 || endCrlf < end) ? endCrlf + 4 : end + 2;
            String content = head.substring(contentAt).replaceFirst("(\r?\n){1,2}$", "");
            parts.put(head.substring(nameAt + 6, head.indexOf('"', nameAt + 6)), content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The account of a multipart upload's tuid and token parts. */
    static JSONObject partCaller(Store store, java.util.Map<String, byte[]> parts) {
        String uid = parts.containsKey("tuid") ? java.net.URLDecoder.decode(new String(parts.get("tuid"), java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.UTF_8) : "";
        String token = parts.containsKey("token") ? java.net.URLDecoder.decode(new String(parts.get("token"), java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.UTF_8) : "";
        return account(store, uid, token);
    }

    /** Keeps the picture in "pictures" and gives the address it is served at. */
    static String savePicture(Store store, String uid, byte[] jpeg) throws JSONException {
        String id = store.nextId();
        store.insert("pictures", new JSONObject().put("id", id).put("uid", uid).put("jpeg", java.util.Base64.getEncoder().encodeToString(jpeg)));
        return System.getProperty("shorts.server.url") + "/picture?id=" + id;
    }

    /** The account a web page's uid and token belong to. */
    static JSONObject pageCaller(Store store, StandInServer.Request request) {
        return account(store, request.param("uid", ""), request.param("token", ""));
    }

    /** All the uid's "income" gold less its "cashouts". */
    static long usableEarnings(Store store, String uid) {
        long usable = 0;
        for (JSONObject row : store.select("income", r -> r.optString("uid").equals(uid))) {
            usable += row.optLong("gold");
        }
        for (JSONObject row : store.select("cashouts", r -> r.optString("uid").equals(uid))) {
            usable -= row.optLong("gold");
        }
        return usable;
    }

    static String cashOutPage(Store store, JSONObject account, String message) throws JSONException {
        String uid = account.getString("uid");
        String token = account.getString("token");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cash out</title></head><body>"
                + "<h1>Cash out</h1><p id=\"usable\">Usable: " + usableEarnings(store, uid) + "</p>"
                + (message.isEmpty() ? "" : "<p id=\"message\">" + message + "</p>")
                + "<form method=\"post\" action=\"/auth/withdraw\"><input type=\"hidden\" name=\"uid\" value=\"" + uid + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
                + "<input type=\"number\" name=\"gold\" min=\"1\"><button type=\"submit\">Withdraw</button></form></body></html>";
    }

    static JSONObject identity(Store store, String account) {
        return account.isEmpty() ? null : store.first("sdk_accounts", i -> i.optString("account").equals(account));
    }

    /** The SDK identity whose last log-in gave this sso_token. */
    static JSONObject session(Store store, String ssoToken) {
        return ssoToken == null || ssoToken.isEmpty() ? null
                : store.first("sdk_accounts", i -> i.optString("sso_token").equals(ssoToken));
    }

    /** The account the request's tuid and token (the session part of every app request) belong to. */
    static JSONObject caller(Store store, StandInServer.Request request) {
        return account(store, request.param("tuid", ""), request.param("token", ""));
    }

    /** The account of uid signed in with token; null when either is empty or they don't match. */
    static JSONObject account(Store store, String uid, String token) {
        return uid.isEmpty() || token.isEmpty() ? null
                : store.first("accounts", a -> a.optString("uid").equals(uid) && a.optString("token").equals(token));
    }

    /** Mails the address a link: a "mail_codes" row (account, type, code, used). */
    static void mail(Store store, String account, String type) throws JSONException {
        store.insert("mail_codes", new JSONObject().put("account", account).put("type", type)
                .put("code", UUID.randomUUID().toString()).put("used", false));
    }

    /** Marks the number's unused code as used and gives its row; null when it has no such code. */
    static JSONObject useCode(Store store, String phone, String code) throws JSONException {
        JSONObject row = store.first("sms_codes", c -> c.optString("phone").equals(phone)
                && c.optString("code").equals(code) && !c.optBoolean("used"));
        return row == null ? null : row.put("used", true);
    }

    static JSONObject newSession(JSONObject identity) throws JSONException {
        identity.put("sid", "s" + UUID.randomUUID()).put("sso_token", "sso" + UUID.randomUUID());
        return identity;
    }

    /** The SDK answer: ret, and data with the session (sid, sso_token) of a log-in; captcha is never asked. */
    static String sdkAnswer(int ret, JSONObject identity) throws JSONException {
        JSONObject data = new JSONObject().put("captcha", "");
        if (identity != null) {
            data.put("sid", identity.getString("sid")).put("sso_token", identity.getString("sso_token"));
        }
        return new JSONObject().put("ret", ret).put("data", data).toString();
    }

    static JSONObject lastCheckIn(Store store, JSONObject account) {
        JSONObject last = null;
        for (JSONObject row : store.select("check_ins", c -> c.optString("uid").equals(account.optString("uid")))) {
            if (last == null || row.optLong("day") > last.optLong("day")) {
                last = row;
            }
        }
        return last;
    }

    static String status(int status) throws JSONException {
        return new JSONObject().put("status", status).put("data", new JSONObject()).toString();
    }

    static String loginAnswer(Store store, JSONObject account) throws JSONException {
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("token", account.getString("token"))
                .put("user", user(store, account))).toString();
    }

    /**
     * data.user as AccountInfo.fromJson reads it: user_info (short_id: the account's, else its uid; share_url: the
     * profile's address, its title and picture in the query), count_info, time.
     */
    static JSONObject user(Store store, JSONObject account) throws JSONException {
        String uid = account.getString("uid");
        JSONObject info = new JSONObject().put("uid", uid).put("short_id", account.optString("short_id", uid)).put("nickname", account.optString("nickname"))
                .put("face", account.optString("face")).put("big_face", account.optString("big_face"))
                .put("sex", account.optString("sex")).put("birthday", account.optString("birthday"))
                .put("mobile", account.optString("mobile")).put("reg_type", account.optString("reg_type"))
                .put("level", account.optLong("level")).put("cur_exp", account.optLong("cur_exp"))
                .put("next_exp", account.optLong("next_exp")).put("level_start_exp", account.optLong("level_start_exp"))
                .put("usign", account.optString("usign")).put("work", account.optString("work"))
                .put("school", account.optString("school")).put("interest", account.optString("interest"))
                .put("gold", account.optLong("gold")).put("isVIP", vipActive(store, uid) ? 1 : 0)
                .put("hasDailyCoin", vipActive(store, uid) && dailyCoinClaim(store, uid) == null ? 1 : 0)
                .put("share_url", StandInServer.shareUrl("user", uid, "title", account.optString("nickname"),
                        "pic", account.optString("face")));
        for (String show : new String[]{"show_birthday", "show_work", "show_school", "show_interest", "show_distance"}) {
            if (account.has(show)) {
                info.put(show, account.optInt(show));
            }
        }
        JSONObject counts = new JSONObject()
                .put("follower_count", PagesRoutes.followers(store, uid))
                .put("following_count", store.select("follows", f -> f.optString("uid").equals(uid)).size());
        return new JSONObject().put("user_info", info).put("count_info", counts).put("time", account.optLong("time"))
                .put("poster", posters(store, uid));
    }

    /** The uid's "posters" as [{poster, big_poster}], as the upload answers them and the account info carries them. */
    static JSONArray posters(Store store, String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject poster : store.select("posters", p -> p.optString("uid").equals(uid))) {
            list.put(new JSONObject().put("poster", poster.optString("poster")).put("big_poster", poster.optString("big_poster")));
        }
        return list;
    }

    /** The bind types of each platform, in the order the linked-accounts screen lists them: Instagram, Twitter, YouTube,
     * Facebook, Email, Phone (TransferUtil.codeToSnsName). */
    static final List<List<String>> BIND_KINDS = Arrays.asList(Arrays.asList("105"), Arrays.asList("103"), Arrays.asList("102"),
            Arrays.asList("101"), Arrays.asList("108", "109"), Arrays.asList("104", "106", "107", "111"));

    /** Every platform's row for the uid, its binding or an unbound one (bind_status 0), in BIND_KINDS order. */
    static String bindList(Store store, String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (List<String> types : BIND_KINDS) {
            JSONObject bind = store.first("binds", b -> b.optString("uid").equals(uid) && types.contains(b.optString("bind_type")));
            list.put(bind != null ? bind : new JSONObject().put("uid", uid).put("bind_type", types.get(0)).put("bind_status", "0").put("isshow", "1"));
        }
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("bindInfo", list)).toString();
    }
}
