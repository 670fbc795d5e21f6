// Stand-in, part of the stand-in server (see StandInServer): the private letter routes. A letter sent by one account
// (SendLetterMessage, POST /url/sendLetter) is stored in the table "letters"; it goes back to its receiver the way the
// app reads letters, as pushed IM messages (Rong "app:lettermsgcontent", LetterTxtMsgContent's JSON), which the IM
// stand-in fetches for the token that /serverapi/getServerToken gave out.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class LetterRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // SendLetterMessage: body tuid, token (session) + sid, rid, type, content, extra1, version, miniversion.
        // onRawResultContent reads status (200), data.code ("200" = sent, LetterDispatcher.sendLetter), data.time, data.relation.
        server.route("/url/sendLetter", request -> {
            JSONObject sender = AccountRoutes.caller(store, request);
            if (sender == null || !sender.optString("uid").equals(request.param("sid"))) {
                return new JSONObject().put("status", 402).toString();
            }
            long time = System.currentTimeMillis();
            JSONObject letter = new JSONObject()
                    .put("id", store.nextId())
                    .put("sid", request.param("sid"))
                    .put("rid", request.param("rid"))
                    .put("type", Integer.parseInt(request.param("type", "1")))
                    .put("content", request.param("content", ""))
                    .put("extra1", request.param("extra1", ""))
                    .put("version", Integer.parseInt(request.param("version", "1")))
                    .put("miniversion", Integer.parseInt(request.param("miniversion", "1")))
                    .put("time", time)
                    .put("delivered", false);
            store.insert("letters", letter);
            return new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("code", "200").put("time", time)
                            .put("relation", relation(store, sender.optString("uid"), letter.optString("rid")))).toString();
        });

        // PingLetterServerMessage (LETTER_SERVER_URL + "/ping", sent when a private chat opens): the body is not read past
        // BaseSessionHttpMsg2's status check.
        server.route("/ping", request -> new JSONObject().put("status", 200).toString());

        // RequestAccessToken (ChatRequestManager.requestAccessToken): body tuid, token + userId, name, portraitUri.
        // AccessTokenResult reads status (200) and data.userId / data.token: the token ConnectionManager connects with.
        server.route("/serverapi/getServerToken", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null || !account.optString("uid").equals(request.param("userId"))) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            JSONObject row = store.first("im_tokens", r -> r.optString("uid").equals(uid));
            if (row == null) {
                row = store.insert("im_tokens", new JSONObject().put("uid", uid).put("token", "im" + store.nextId()));
            }
            return new JSONObject().put("status", 200)
                    .put("data", new JSONObject().put("userId", uid).put("token", row.optString("token"))).toString();
        });

        // The IM delivery, asked by the IM stand-in with the token above: the letters to that uid not yet delivered, each
        // as the pushed message the app's receive path reads (RongIMDelegate.onReceived -> ChatRoomClient parsers ->
        // LetterTxtMsgContent(byte[]) -> MessageTools.parseBaseMsg: sid, rid, uname, face, level, type, content, time,
        // extra1, version, miniversion).
        server.route("/im/pull", request -> {
            String uid = ImRoutes.uidOf(store, request);
            if (uid == null) {
                return null;
            }
            JSONArray messages = new JSONArray();
            List<JSONObject> letters = store.select("letters",
                    r -> r.optString("rid").equals(uid) && !r.optBoolean("delivered"));
            for (JSONObject letter : letters) {
                letter.put("delivered", true);
                if (SYSTEM_SENDERS.contains(letter.optString("sid"))) {
                    messages.put(systemMessage(letter));
                    continue;
                }
                JSONObject sender = store.first("accounts", r -> r.optString("uid").equals(letter.optString("sid")));
                JSONObject content = new JSONObject()
                        .put("sid", letter.optString("sid"))
                        .put("rid", uid)
                        .put("uname", sender != null ? sender.optString("nickname") : "")
                        .put("face", sender != null ? sender.optString("face") : "")
                        .put("type", letter.optInt("type"))
                        .put("content", letter.optString("content"))
                        .put("time", String.valueOf(letter.optLong("time")))
                        .put("extra1", letter.optString("extra1"))
                        .put("extra", letter.optString("extra"))
                        .put("version", letter.optInt("version"))
                        .put("miniversion", letter.optInt("miniversion"))
                        .put("relation", relation(store, uid, letter.optString("sid")));
                messages.put(new JSONObject()
                        .put("conversationType", "PRIVATE")
                        .put("targetId", letter.optString("sid"))
                        .put("senderUserId", letter.optString("sid"))
                        .put("objectName", "app:lettermsgcontent")
                        .put("sentTime", letter.optLong("time"))
                        .put("content", content.toString()));
            }
            ImRoutes.pushes(store, uid, messages);
            return new JSONObject().put("status", 200).put("userId", uid).put("data", messages).toString();
        });

        // RejectedInfoMessage (a private chat opens): rid -> data: followoff (0: no setting refuses letters here),
        // sid_hasChat_rid / rid_hasChat_sid (letters already sent each way), relation (the follow type between them),
        // sendStrangerGT20 (more than 20 letters to rid without an answer), isfirstchat (none either way).
        server.route("/url/rejectedInfo", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String sid = account.optString("uid");
            String rid = request.param("rid", "");
            // a follow's greeting (type 2) is no chat
            int sent = store.select("letters", r -> r.optString("sid").equals(sid) && r.optString("rid").equals(rid)
                    && r.optInt("type") != 2).size();
            int answered = store.select("letters", r -> r.optString("sid").equals(rid) && r.optString("rid").equals(sid)
                    && r.optInt("type") != 2).size();
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("followoff", 0)
                    .put("sid_hasChat_rid", sent > 0 ? 1 : 0)
                    .put("rid_hasChat_sid", answered > 0 ? 1 : 0)
                    .put("relation", relation(store, sid, rid))
                    .put("sendStrangerGT20", sent > 20 && answered == 0 ? 1 : 0)
                    .put("isfirstchat", sent + answered == 0 ? 1 : 0)).toString();
        });

        // ReportSendStrangerMessage (LetterChatAct.canSendMessage: an image, video or voice letter, which goes by the IM,
        // to an account that is no mutual follow): rid -> status 200, the send kept in "stranger_reports" {uid, rid,
        // time}; 404 no such account.
        server.route("/url/reportSendStranger", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String rid = request.param("rid", "");
            if (store.first("accounts", a -> a.optString("uid").equals(rid)) == null) {
                return new JSONObject().put("status", 404).toString();
            }
            store.insert("stranger_reports", new JSONObject().put("uid", account.optString("uid")).put("rid", rid)
                    .put("time", System.currentTimeMillis()));
            return new JSONObject().put("status", 200).toString();
        });

        // BlockUserMsg (BlacklistManager.blockUser / unblockUser): blackuid, op "1" block / "2" unblock -> status 200 and
        // data 1 (now blocked) or 0 (now unblocked); table "blocks" {uid, blackuid}.
        server.route("/block/user", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String black = request.param("blackuid", "");
            String op = request.param("op", "");
            JSONObject target = store.first("accounts", r -> r.optString("uid").equals(black));
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            if (target == null || black.equals(account.optString("uid")) || !(op.equals("1") || op.equals("2"))) {
                return new JSONObject().put("status", 400).toString();
            }
            String uid = account.optString("uid");
            synchronized (store) {
                store.table("blocks").removeIf(r -> r.optString("uid").equals(uid) && r.optString("blackuid").equals(black));
                if (op.equals("1")) {
                    store.insert("blocks", new JSONObject().put("uid", uid).put("blackuid", black));
                }
            }
            return new JSONObject().put("status", 200).put("data", op.equals("1") ? 1 : 0).toString();
        });

        // BlockListMsg (BlockListPresenter, pages from 1): uid, page -> data {total, page, pageSize, hasnext, list[{uid,
        // face, nickname}]}.
        server.route("/block/list", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            int page = Integer.parseInt(request.param("page", "1"));
            List<JSONObject> blocked = blocked(store, account.optString("uid"));
            int from = Math.min(blocked.size(), Math.max(0, (page - 1) * PAGE_SIZE));
            int to = Math.min(blocked.size(), from + PAGE_SIZE);
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("total", blocked.size()).put("page", page).put("pageSize", PAGE_SIZE)
                    .put("hasnext", to < blocked.size() ? 1 : 0)
                    .put("list", new JSONArray(blocked.subList(from, to)))).toString();
        });

        // RequestBlacklistMessage (BlacklistActivity, pages from 1): hostid, page -> data [{uid, face, nickname,
        // verify_type}] (no status is read).
        server.route("/converse/getHostidBlacklist", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null || !account.optString("uid").equals(request.param("hostid"))) {
                return new JSONObject().put("status", 402).toString();
            }
            int page = Integer.parseInt(request.param("page", "1"));
            List<JSONObject> blocked = blocked(store, account.optString("uid"));
            int from = Math.min(blocked.size(), Math.max(0, (page - 1) * PAGE_SIZE));
            return new JSONObject().put("status", 200)
                    .put("data", new JSONArray(blocked.subList(from, Math.min(blocked.size(), from + PAGE_SIZE)))).toString();
        });

        // VisitorListMsg (VisitorListAct, pages from 1): uid, page -> data {list[{uid, access_time, face, nickname,
        // high_light_type, isFollower (the viewer follows the visitor)}], access_count_total, hasnext}.
        server.route("/visitor/list", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = request.param("uid", "");
            String viewer = account.optString("uid");
            int page = Integer.parseInt(request.param("page", "1"));
            List<JSONObject> visits = store.select("visits", r -> r.optString("visited").equals(uid));
            visits.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            int total = visits.size();
            int from = Math.min(visits.size(), Math.max(0, (page - 1) * PAGE_SIZE));
            int to = Math.min(visits.size(), from + PAGE_SIZE);
            JSONArray list = new JSONArray();
            for (JSONObject visit : visits.subList(from, to)) {
                String visitor = visit.optString("uid");
                JSONObject user = store.first("accounts", r -> r.optString("uid").equals(visitor));
                list.put(new JSONObject().put("uid", visitor).put("access_time", visit.optLong("time") / 1000)
                        .put("face", user.optString("face")).put("nickname", user.optString("nickname"))
                        .put("high_light_type", 0)
                        .put("isFollower", PagesRoutes.follows(store, viewer, visitor) ? 1 : 0));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("access_count_total", total).put("hasnext", to < visits.size() ? 1 : 0)).toString();
        });

        // VisitorDeleteMsg (the visitor's own row in another's list): uid = the list's owner; the session's visit is removed.
        server.route("/visitor/delete", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = request.param("uid", "");
            synchronized (store) {
                store.table("visits").removeIf(r -> r.optString("visited").equals(uid) && r.optString("uid").equals(account.optString("uid")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()).toString();
        });

        // GetMutualFriendMessage (MsgContactActivity, the contacts to write to): query tuid, page_index (from 1), page_size
        // -> data [{uid, nickname, face, sex, level, is_verified, relation, ship}]: the accounts tuid follows that follow
        // tuid back ("follows" rows {uid, follow_uid}, written by the follow routes).
        server.route("/mutual/friend", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null || !account.optString("uid").equals(request.param("tuid"))) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            int page = Math.max(1, Integer.parseInt(request.param("page_index", "1")));
            int size = Math.max(1, Integer.parseInt(request.param("page_size", "50")));
            JSONArray friends = new JSONArray();
            List<JSONObject> follows = store.select("follows", f -> f.optString("uid").equals(uid)
                    && relation(store, uid, f.optString("follow_uid")) == 50008);
            for (JSONObject follow : follows.subList(Math.min(follows.size(), (page - 1) * size), Math.min(follows.size(), page * size))) {
                JSONObject user = store.first("accounts", r -> r.optString("uid").equals(follow.optString("follow_uid")));
                friends.put(new JSONObject().put("uid", user.optString("uid")).put("nickname", user.optString("nickname"))
                        .put("face", user.optString("face")).put("sex", user.optString("sex")).put("level", user.optInt("level"))
                        .put("is_verified", user.optInt("is_verified")).put("relation", 50008).put("ship", 3));
            }
            return new JSONObject().put("status", 200).put("data", friends).toString();
        });

        // Groups. Table "groups" {gid, name, desc, uidowner, avatar, mbrlmt, invitepolicy, frozen, members [uids], admins [uids],
        // tags [tag ids]}.
        // QuotaUserGroupMessage (MyFamAct): uid -> data {action (1: may create, opens the invite page), quota, used,
        // mbrlmt, activity}.
        server.route("/url/quotaUserGroup", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            int used = store.select("groups", g -> g.optString("uidowner").equals(uid)).size();
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("action", used < GROUP_QUOTA ? 1 : 0)
                    .put("quota", GROUP_QUOTA).put("used", used).put("mbrlmt", GROUP_MEMBERS).put("activity", "")).toString();
        });

        // GroupCreateMessage (GroupInviteActivity's invite button): uid, name, desc, mbrs (JSON array of uids) -> data: the
        // group as GroupDetailBo reads it (gid, name, desc, avatar, invitepolicy, role, mbrcnt, mbrlmt). Each member, the owner
        // too, gets the new group by the IM as CreateGroupMsgContent ("app:grpnfycreate", GROUP: grp, owner).
        server.route("/group/create", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            JSONArray members = new JSONArray(request.param("mbrs", "[]"));
            if (store.select("groups", g -> g.optString("uidowner").equals(uid)).size() >= GROUP_QUOTA
                    || members.length() == 0 || members.length() + 1 > GROUP_MEMBERS) {
                return new JSONObject().put("status", 400).toString();
            }
            JSONArray all = new JSONArray().put(uid);
            for (int i = 0; i < members.length(); i++) {
                all.put(members.getString(i));
            }
            JSONObject group = store.insert("groups", new JSONObject().put("gid", store.nextId())
                    .put("name", request.param("name", "")).put("desc", request.param("desc", "")).put("uidowner", uid)
                    .put("avatar", account.optString("face")).put("mbrlmt", GROUP_MEMBERS).put("invitepolicy", 0)
                    .put("frozen", 0).put("members", all));
            tellMembers(store, group, uid, "app:grpnfycreate", new JSONObject().put("grp", grpJson(group)).put("owner", userJson(store, uid)));
            return new JSONObject().put("status", 200).put("data", groupJson(group, uid)).toString();
        });

        // UserInGroupListMessage (MyFamAct: the groups a user owns; for oneself, also those joined): uid -> data {grps}.
        server.route("/url/userInGroupList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = request.param("uid", "");
            JSONArray grps = new JSONArray();
            for (JSONObject group : store.select("groups", g -> has(g.optJSONArray("members"), uid))) {
                grps.put(groupJson(group, account.optString("uid")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("grps", grps)).toString();
        });

        // UserRecommedGroupListMessage (MyFamAct): uid -> data {grps}: groups uid is not in, with room left.
        server.route("/user/recommendGroupList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            JSONArray grps = new JSONArray();
            for (JSONObject group : store.select("groups", g -> !has(g.optJSONArray("members"), uid)
                    && g.optJSONArray("members").length() < g.optInt("mbrlmt"))) {
                grps.put(groupJson(group, uid));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("grps", grps)).toString();
        });

        // GroupInfoMessage (GroupInfoActivity, GroupApplyActivity): gid, uid -> data: the group with uid's role; 404 when
        // there is no such group.
        server.route("/group/info", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (group == null) {
                return new JSONObject().put("status", 404).toString();
            }
            return new JSONObject().put("status", 200).put("data", groupJson(group, account.optString("uid"))).toString();
        });

        // GroupMemberMessage (GroupInfoActivity): gid, uid, cur (page from 1) -> data {Users [uid, name, avatar, level, sex,
        // role, is_verified, relation], cur, finalpage}.
        server.route("/group/memberList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (account == null || group == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            int page = Math.max(1, Integer.parseInt(request.param("cur", "1")));
            JSONArray members = group.getJSONArray("members");
            JSONArray users = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(members.length(), page * PAGE_SIZE); i++) {
                String uid = members.getString(i);
                JSONObject user = store.first("accounts", r -> r.optString("uid").equals(uid));
                users.put(new JSONObject().put("uid", uid).put("name", user.optString("nickname"))
                        .put("avatar", user.optString("face")).put("level", user.optInt("level")).put("sex", user.optInt("sex"))
                        .put("role", role(group, uid)).put("is_verified", user.optInt("is_verified"))
                        .put("relation", relation(store, account.optString("uid"), uid)));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("Users", users).put("cur", page)
                    .put("finalpage", page * PAGE_SIZE >= members.length())).toString();
        });

        // GroupApplyMessage: gid, uid, uidtoadd (JSON array), comment. Applying (GroupApplyActivity: uidtoadd is the
        // applicant) or inviting (GroupInviteActivity: a member invites uidtoadd) stores one "group_applies" row
        // {gid, uid (who asks), uidtoadd, comment} for the owner to confirm. 407 when the group is gone or full, 403 when
        // uidtoadd is already in it or the inviter is not. An application goes to the owner by the IM (/im/pull) as the
        // group notice RequestJoinGroupMsgContent reads ("app:grpnfyapplymbrreq", a SYSTEM conversation: grp {gid, name,
        // avatar}, usrtoadd {uid, name, avatar, level, is_verified}, comment); an invitation to each invitee as
        // InviteJoinGroupMsgContent reads it ("app:grpnfyaddmbrreq", SYSTEM: grp, inviter, usrtoadd).
        server.route("/group/apply", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            JSONArray add = new JSONArray(request.param("uidtoadd", "[]"));
            if (group == null || group.getJSONArray("members").length() + add.length() > group.optInt("mbrlmt")) {
                return new JSONObject().put("status", 407).toString();
            }
            boolean self = add.length() == 1 && add.getString(0).equals(uid);
            for (int i = 0; i < add.length(); i++) {
                if (add.getString(i).isEmpty() || has(group.getJSONArray("members"), add.getString(i))) {
                    return new JSONObject().put("status", 403).toString();
                }
            }
            if (add.length() == 0 || !self && !has(group.getJSONArray("members"), uid)) {
                return new JSONObject().put("status", 403).toString();
            }
            for (int i = 0; i < add.length(); i++) {
                store.insert("group_applies", new JSONObject().put("gid", group.optString("gid")).put("uid", uid)
                        .put("uidtoadd", add.getString(i)).put("comment", request.param("comment", "")));
            }
            if (self) {
                JSONObject notice = new JSONObject()
                        .put("grp", new JSONObject().put("gid", group.optString("gid")).put("name", group.optString("name"))
                                .put("avatar", group.optString("avatar")))
                        .put("usrtoadd", new JSONObject().put("uid", uid).put("name", account.optString("nickname"))
                                .put("avatar", account.optString("face")).put("level", account.optInt("level"))
                                .put("is_verified", account.optInt("is_verified")))
                        .put("comment", request.param("comment", ""));
                ImRoutes.push(store, store.nextId(), group.optString("uidowner"), "SYSTEM", group.optString("gid"), uid,
                        "app:grpnfyapplymbrreq", notice.toString(), System.currentTimeMillis());
            }
            for (int i = 0; !self && i < add.length(); i++) {
                JSONObject invite = new JSONObject().put("grp", grpJson(group)).put("inviter", userJson(store, uid))
                        .put("usrtoadd", userJson(store, add.getString(i)));
                ImRoutes.push(store, store.nextId(), add.getString(i), "SYSTEM", group.optString("gid"), uid,
                        "app:grpnfyaddmbrreq", invite.toString(), System.currentTimeMillis());
            }
            return new JSONObject().put("status", 200).toString();
        });

        // GroupApplyConfrimMessage (the owner's agree / refuse on a notice in MyFamNoticeActivity, GroupNoticeAdapter):
        // uid (who decides), gid, inviter ("" for an application, else the member who invited), uidtoadd, opinion
        // "true"/"false". The pending "group_applies" row is taken away; agreed, uidtoadd becomes a member. An application
        // is decided by the owner, an invitation by the owner or the invited user. 404 no such group or pending row,
        // 403 not the one to decide, 407 the group is full. The answer goes by the IM (SYSTEM: grp, usrtoadd, judger, opinion
        // 1 agreed / 0 refused) to the applicant (RequestJoinGroupResultMsgContent, "app:grpnfyapplymbrconfirm": judger is
        // who decided) or to the inviter (InviteJoinGroupResultMsgContent, "app:grpnfyaddmbrconfirm": judger is the inviter,
        // as its isInviter reads it).
        server.route("/group/applyConfirm", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            String gid = request.param("gid", "");
            String inviter = request.param("inviter", "");
            String add = request.param("uidtoadd", "");
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(gid));
            JSONObject apply = store.first("group_applies", r -> r.optString("gid").equals(gid) && r.optString("uidtoadd").equals(add)
                    && (inviter.isEmpty() ? r.optString("uid").equals(add) : r.optString("uid").equals(inviter)));
            if (group == null || apply == null) {
                return new JSONObject().put("status", 404).toString();
            }
            if (!uid.equals(group.optString("uidowner")) && !(!inviter.isEmpty() && uid.equals(add))) {
                return new JSONObject().put("status", 403).toString();
            }
            boolean agreed = "true".equals(request.param("opinion"));
            synchronized (store) {
                JSONArray members = group.getJSONArray("members");
                if (agreed && !has(members, add) && members.length() >= group.optInt("mbrlmt")) {
                    return new JSONObject().put("status", 407).toString();
                }
                store.table("group_applies").remove(apply);
                if (agreed && !has(members, add)) {
                    members.put(add);
                }
            }
            JSONObject answer = new JSONObject().put("grp", grpJson(group)).put("usrtoadd", userJson(store, add))
                    .put("judger", userJson(store, inviter.isEmpty() ? uid : inviter)).put("opinion", agreed ? 1 : 0);
            ImRoutes.push(store, store.nextId(), inviter.isEmpty() ? add : inviter, "SYSTEM", gid, uid,
                    inviter.isEmpty() ? "app:grpnfyapplymbrconfirm" : "app:grpnfyaddmbrconfirm", answer.toString(), System.currentTimeMillis());
            return new JSONObject().put("status", 200).toString();
        });

        // QueryChatGiftListMessage (the letter chat's gift panel): ptver, target -> data: the gift catalogue ("chat_gifts"
        // {id, name, gold, img, sticker, animationType, levelRequired, vip, type}: set by the operators, no route writes
        // it), bs_gold (the caller's gold: only a purchase, billing, raises it), countryCode.
        server.route("/url/queryChatGiftList", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            return new JSONObject().put("status", 200).put("data", new JSONArray(store.select("chat_gifts", g -> true)))
                    .put("bs_gold", account.optInt("gold")).put("countryCode", account.optString("countryCode")).toString();
        });

        // SendChatGiftMessage (a gift picked in the letter chat's panel): query gid (the gift), target -> data {status (1
        // sent, 0 the caller's gold is short of the gift's), pre_gold, remain_gold}. A sent gift is paid from the caller's
        // gold and goes to target as a gift letter (type 24, its extra as MessageTools.parseChatGiftMsg reads it).
        server.route("/url/sendChatGift", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String target = request.param("target", "");
            JSONObject gift = store.first("chat_gifts", g -> g.optString("id").equals(request.param("gid")));
            if (account == null || gift == null || store.first("accounts", a -> a.optString("uid").equals(target)) == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            int price = gift.optInt("gold");
            synchronized (store) {
                int gold = account.optInt("gold");
                if (gold < price) {
                    return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", 0)
                            .put("pre_gold", gold).put("remain_gold", gold)).toString();
                }
                account.put("gold", gold - price);
                long time = System.currentTimeMillis();
                JSONObject extra = new JSONObject().put("restCoin", gold - price).put("expire", String.valueOf(time + 86400000L))
                        .put("addExg", gift.optString("gold")).put("giftInfo", new JSONObject().put("id", gift.optString("id"))
                                .put("name", gift.optString("name")).put("disc", gift.optString("disc"))
                                .put("gold", gift.optString("gold")).put("animationType", gift.optInt("animationType"))
                                .put("img", gift.optString("img")));
                store.insert("letters", new JSONObject().put("id", store.nextId()).put("sid", account.optString("uid"))
                        .put("rid", target).put("type", 24).put("content", "[" + gift.optString("name") + "]")
                        .put("extra", extra.toString()).put("extra1", "").put("version", 1).put("miniversion", 1)
                        .put("time", time).put("delivered", false));
                return new JSONObject().put("status", 200).put("data", new JSONObject().put("status", 1)
                        .put("pre_gold", gold).put("remain_gold", gold - price)).toString();
            }
        });

        registerPrivate(server);
        registerGroupManagement(server);
        ImRoutes.register(server);
        registerMessageCentre(server);
    }

    /**
     * Paid private messages (ChatActivity): "im_prices" {uid, coc} is what a user asks per message (the price setting,
     * ImSetPriceMsg, stores it; none = free), "im_messages" {msg_id, uid, to_uid, content, msg_type, coc, time} the
     * messages sent. A sender pays from the account row's "coc" balance, which only a purchase (billing) raises.
     */
    static void registerPrivate(StandInServer server) {
        Store store = server.store;

        // ChatGetPayMessage (a private chat opens): to_uid -> data {nickname, face, big_face, sex, coc (to_uid's price),
        // relation (follow type), is_verified, h5_url, is_first ("1": no message either way yet), chat_type ("1" paid,
        // "2" free), time}.
        server.route("/chat/getPay", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String to = request.param("to_uid", "");
            JSONObject user = store.first("accounts", a -> a.optString("uid").equals(to));
            if (account == null || user == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            String uid = account.optString("uid");
            String coc = price(store, to);
            boolean first = store.first("im_messages", m -> m.optString("uid").equals(uid) && m.optString("to_uid").equals(to)
                    || m.optString("uid").equals(to) && m.optString("to_uid").equals(uid)) == null;
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("nickname", user.optString("nickname")).put("face", user.optString("face"))
                    .put("big_face", user.optString("big_face")).put("sex", user.optString("sex"))
                    .put("coc", coc).put("relation", String.valueOf(relation(store, uid, to)))
                    .put("is_verified", String.valueOf(user.optInt("is_verified"))).put("h5_url", "")
                    .put("is_first", first ? "1" : "0").put("chat_type", Double.parseDouble(coc) > 0 ? "1" : "2")
                    .put("time", String.valueOf(System.currentTimeMillis() / 1000))).toString();
        });

        // SendMessageMsg (CMIMDelegate.sendRequestWithReport): local_id, to_uid, content, chat_type, coc, msg_type ->
        // data {status_code, time, msg_id, coc_type, coc, coc_need, coc_own, coc_all (what this message cost; "0" unless
        // sent), chat_type, local_id}: 200 sent (paid from the balance), 3001 the balance is less than the price (nothing
        // stored), 3002 the sender blocked to_uid, 3003 to_uid blocked the sender.
        server.route("/setting/immessageSendMessage", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String to = request.param("to_uid", "");
            if (account == null || store.first("accounts", a -> a.optString("uid").equals(to)) == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            String uid = account.optString("uid");
            String coc = price(store, to);
            double own = account.optDouble("coc", 0);
            JSONObject data = new JSONObject().put("local_id", request.param("local_id", "")).put("coc", coc)
                    .put("chat_type", Double.parseDouble(coc) > 0 ? 1 : 2).put("coc_type", 1)
                    .put("coc_need", coc).put("coc_own", String.valueOf(own)).put("coc_all", "0")
                    .put("time", String.valueOf(System.currentTimeMillis() / 1000));
            if (store.first("blocks", b -> b.optString("uid").equals(uid) && b.optString("blackuid").equals(to)) != null) {
                return new JSONObject().put("status", 200).put("data", data.put("status_code", 3002)).toString();
            }
            if (store.first("blocks", b -> b.optString("uid").equals(to) && b.optString("blackuid").equals(uid)) != null) {
                return new JSONObject().put("status", 200).put("data", data.put("status_code", 3003)).toString();
            }
            synchronized (store) {
                if (own < Double.parseDouble(coc)) {
                    return new JSONObject().put("status", 200).put("data", data.put("status_code", 3001)).toString();
                }
                account.put("coc", own - Double.parseDouble(coc));
                String id = store.nextId();
                store.insert("im_messages", new JSONObject().put("msg_id", id).put("uid", uid).put("to_uid", to)
                        .put("content", request.param("content", "")).put("msg_type", request.param("msg_type", "1"))
                        .put("coc", coc).put("time", data.getString("time")));
                data.put("msg_id", id).put("coc_own", String.valueOf(own - Double.parseDouble(coc))).put("coc_all", coc);
            }
            return new JSONObject().put("status", 200).put("data", data.put("status_code", 200)).toString();
        });

        // GetPriceMsg (the first paid send asks the price before it is confirmed): to_uid, content -> data {coc_type, coc}.
        server.route("/setting/immessageGetPrice", request -> {
            if (AccountRoutes.caller(store, request) == null) {
                return new JSONObject().put("status", 402).toString();
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("coc_type", 1)
                    .put("coc", price(store, request.param("to_uid", "")))).toString();
        });

        // ChatUserMessage (ChatDetailActivity): uid -> data {coc (uid's price), disturb (0), uid, nickname, usign, sex, face,
        // big_face, is_verified}.
        server.route("/immessage/chatUser", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String uid = request.param("uid", "");
            JSONObject user = store.first("accounts", a -> a.optString("uid").equals(uid));
            if (account == null || user == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            return new JSONObject().put("status", 200).put("msg", "").put("data", new JSONObject()
                    .put("coc", price(store, uid)).put("disturb", disturb(store, account.optString("uid"), "2", uid) ? 1 : 0).put("uid", uid)
                    .put("nickname", user.optString("nickname")).put("usign", user.optString("usign"))
                    .put("sex", user.optString("sex")).put("face", user.optString("face"))
                    .put("big_face", user.optString("big_face")).put("is_verified", String.valueOf(user.optInt("is_verified"))))
                    .toString();
        });

        // ReportBlockMsg (ChatDetailReportActivity, a reason's row): to_uid, reason (1..5) -> status 200, kept in
        // "chat_reports" {uid, to_uid, reason}; 404 when to_uid is no account.
        server.route("/immessage/reportblock", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String to = request.param("to_uid", "");
            if (account == null || store.first("accounts", a -> a.optString("uid").equals(to)) == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            store.insert("chat_reports", new JSONObject().put("uid", account.optString("uid")).put("to_uid", to)
                    .put("reason", request.param("reason", "")));
            return new JSONObject().put("status", 200).put("message", "").put("data", new JSONObject()).toString();
        });

        // ImSetPriceMsg (SettingCocDialog): coc -> status 200 (the caller's "im_prices" row now asks coc, kept as a plain
        // number: the dialog sends "0.5" as "00.5"; "0" free), 3010
        // when coc is no number or lies outside the operators' range ("im_price_range" {min, max}, when set).
        server.route("/setting/immessageSetprice", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            double coc;
            try {
                coc = Double.parseDouble(request.param("coc", ""));
            } catch (NumberFormatException e) {
                coc = -1;
            }
            JSONObject range = store.first("im_price_range", r -> true);
            if (coc < 0 || range != null && (coc < range.optDouble("min", 0) || coc > range.optDouble("max", Double.MAX_VALUE))) {
                return new JSONObject().put("status", 3010).put("message", "").put("data", new JSONObject()).toString();
            }
            synchronized (store) {
                store.table("im_prices").removeIf(r -> r.optString("uid").equals(uid));
                store.insert("im_prices", new JSONObject().put("uid", uid)
                        .put("coc", new java.math.BigDecimal(request.param("coc")).stripTrailingZeros().toPlainString()));
            }
            return new JSONObject().put("status", 200).put("message", "").put("data", new JSONObject()).toString();
        });

        // ImSetDisturbMsg: type (1: only close friends may write to the caller, SettingAct; 2: the chat with to_uid is
        // muted, ChatDetailActivity), switch (1 on, 2 off), to_uid -> status 200; kept in "im_disturb" {uid, type,
        // to_uid, on}, which /immessage/chatUser and /url/getPrivacy read.
        server.route("/setting/immessageSetdisturb", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            String type = request.param("type", "");
            String to = request.param("to_uid", "");
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            if (!(type.equals("1") || type.equals("2") && !to.isEmpty()) || !request.params.containsKey("switch")) {
                return new JSONObject().put("status", 400).toString();
            }
            String uid = account.optString("uid");
            synchronized (store) {
                store.table("im_disturb").removeIf(r -> r.optString("uid").equals(uid) && r.optString("type").equals(type)
                        && r.optString("to_uid").equals(to));
                store.insert("im_disturb", new JSONObject().put("uid", uid).put("type", type).put("to_uid", to)
                        .put("on", "1".equals(request.param("switch"))));
            }
            return new JSONObject().put("status", 200).put("message", "").put("data", new JSONObject()).toString();
        });

        // MyMessage (the home screen's messages tab, MsgRongFragment): page (from 1) -> data {total, page, pageSize,
        // hasnext, list[{content, img, majority_id, majority_type, type, skip, time (ms)}]}, newest first: the letters
        // sent to the caller ("letters", type 1, the sender's name and face) and the operators' notices to the caller or
        // to everyone ("notices" {uid ("" all), content, img, type, majority_id, majority_type, skip, time}).
        server.route("/my/message", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            List<JSONObject> rows = new java.util.ArrayList<>();
            for (JSONObject letter : store.select("letters", r -> r.optString("rid").equals(uid))) {
                JSONObject sender = store.first("accounts", r -> r.optString("uid").equals(letter.optString("sid")));
                rows.add(new JSONObject()
                        .put("content", (sender != null ? sender.optString("nickname") + ": " : "") + letter.optString("content"))
                        .put("img", sender != null ? sender.optString("face") : "").put("majority_id", letter.optString("sid"))
                        .put("majority_type", 0).put("type", 1).put("skip", 0).put("time", letter.optLong("time")));
            }
            for (JSONObject notice : store.select("notices", r -> r.optString("uid").isEmpty() || r.optString("uid").equals(uid))) {
                rows.add(new JSONObject().put("content", notice.optString("content")).put("img", notice.optString("img"))
                        .put("majority_id", notice.optString("majority_id")).put("majority_type", notice.optInt("majority_type"))
                        .put("type", notice.optInt("type")).put("skip", notice.optInt("skip")).put("time", notice.optLong("time")));
            }
            rows.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            int page = Math.max(1, Integer.parseInt(request.param("page", "1")));
            int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
            int to = Math.min(rows.size(), from + PAGE_SIZE);
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("total", rows.size()).put("page", page)
                    .put("pageSize", PAGE_SIZE).put("hasnext", to < rows.size() ? 1 : 0)
                    .put("list", new JSONArray(rows.subList(from, to)))).toString();
        });
    }

    /** Whether uid set the do-not-disturb switch of this type (for to_uid, "" for all) on. */
    static boolean disturb(Store store, String uid, String type, String to) {
        JSONObject row = store.first("im_disturb", r -> r.optString("uid").equals(uid) && r.optString("type").equals(type)
                && r.optString("to_uid").equals(to));
        return row != null && row.optBoolean("on");
    }

    /**
     * The letter box's lists and the group pages' reads: who visited the caller (/message/getvisitormsglist, from
     * PagesRoutes' "visits"), who shared the caller's videos or lives (/message/getsharemsglist, from "shares" {uid,
     * vid, owner, time}, which /url/shareDone writes), the accounts a user follows for the group invite list
     * (/following/member), and a member's group settings ("group_prefs" {gid, uid, notifymode, pin}: /group/prefGet,
     * /group/prefUpdate).
     */
    static void registerMessageCentre(StandInServer server) {
        Store store = server.store;

        // MsgVisitListMessage (MsgVisitListActivity's VISIT page): tuid, token, page (from 1) -> data [{uid, nickname,
        // sex, face, is_verified, level, follower_count, relation}]: the accounts that opened tuid's profile, last first.
        server.route("/message/getvisitormsglist", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            List<JSONObject> visits = store.select("visits", r -> r.optString("visited").equals(uid));
            visits.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            List<String> visitors = new java.util.ArrayList<>();
            for (JSONObject visit : visits) {
                visitors.add(visit.optString("uid"));
            }
            return visitList(store, uid, visitors, Integer.parseInt(request.param("page", "1")));
        });

        // MsgVisitListMessage (the SHARE page): tuid, token, page -> the same rows: the accounts that shared tuid's videos
        // or lives, each once, last first.
        server.route("/message/getsharemsglist", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            List<JSONObject> shares = store.select("shares", r -> r.optString("owner").equals(uid) && !r.optString("uid").equals(uid));
            shares.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            java.util.LinkedHashSet<String> sharers = new java.util.LinkedHashSet<>();
            for (JSONObject share : shares) {
                sharers.add(share.optString("uid"));
            }
            return visitList(store, uid, new java.util.ArrayList<>(sharers), Integer.parseInt(request.param("page", "1")));
        });

        // ShareDoneMessage (NetVideoStatUtils.sendShareDone, a share finished): tuid, token, userid, videoid -> the share
        // goes in "shares" with the owner of the video ("videos") or live ("lives"); 404 no such video.
        server.route("/url/shareDone", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null || !account.optString("uid").equals(request.param("userid"))) {
                return new JSONObject().put("status", 402).toString();
            }
            String vid = request.param("videoid", "");
            JSONObject video = store.first("videos", v -> v.optString("vid").equals(vid));
            if (video == null) {
                video = store.first("lives", v -> v.optString("vid").equals(vid));
            }
            if (video == null) {
                return new JSONObject().put("status", 404).toString();
            }
            store.insert("shares", new JSONObject().put("uid", account.optString("uid")).put("vid", vid)
                    .put("owner", video.optString("uid")).put("time", System.currentTimeMillis()));
            return new JSONObject().put("status", 200).put("data", new JSONObject()).toString();
        });

        // FollowingMemberGetMessage (FollowManager, each time "My groups" opens): uid, from, pagesize -> data {following
        // [{uid, name, avatar, level, is_verified, sex}], from}. from counts the follows already handed out ("0" at the
        // start); the answer's from is where the next page starts, "0" once there are none.
        server.route("/following/member", request -> {
            if (AccountRoutes.caller(store, request) == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = request.param("uid", "");
            int from = Math.max(0, Integer.parseInt(request.param("from", "0")));
            int size = Math.max(1, Integer.parseInt(request.param("pagesize", "20")));
            List<JSONObject> follows = store.select("follows", f -> f.optString("uid").equals(uid));
            JSONArray following = new JSONArray();
            for (JSONObject follow : follows.subList(Math.min(from, follows.size()), Math.min(from + size, follows.size()))) {
                JSONObject user = store.first("accounts", r -> r.optString("uid").equals(follow.optString("follow_uid")));
                following.put(new JSONObject().put("uid", user.optString("uid")).put("name", user.optString("nickname"))
                        .put("avatar", user.optString("face")).put("level", user.optInt("level"))
                        .put("is_verified", user.optInt("is_verified")).put("sex", user.optInt("sex")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("following", following)
                    .put("from", following.length() > 0 ? String.valueOf(from + following.length()) : "0")).toString();
        });

        // GroupPrefGetMessage (a group chat opens): gid -> data {notifymode, pin}: the caller's settings for the group
        // (0 each until set); 404 no such group.
        server.route("/group/prefGet", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (account == null || group == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            JSONObject pref = store.first("group_prefs", r -> r.optString("gid").equals(group.optString("gid"))
                    && r.optString("uid").equals(account.optString("uid")));
            return new JSONObject().put("status", 200).put("data", new JSONObject()
                    .put("notifymode", pref != null ? pref.optInt("notifymode") : 0).put("pin", pref != null ? pref.optInt("pin") : 0))
                    .toString();
        });

        // GroupPrefUpdateMessage (the group's settings page): gid, uid, notifymode, pin -> the caller's "group_prefs" row.
        server.route("/group/prefUpdate", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (account == null || group == null) {
                return new JSONObject().put("status", account == null ? 402 : 404).toString();
            }
            String uid = account.optString("uid");
            synchronized (store) {
                JSONObject pref = store.first("group_prefs", r -> r.optString("gid").equals(group.optString("gid"))
                        && r.optString("uid").equals(uid));
                if (pref == null) {
                    pref = store.insert("group_prefs", new JSONObject().put("gid", group.optString("gid")).put("uid", uid));
                }
                pref.put("notifymode", Integer.parseInt(request.param("notifymode", "0"))).put("pin", Integer.parseInt(request.param("pin", "0")));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject()).toString();
        });
    }

    /**
     * Managing a group (the group info page, its member list, edit, tag and entry pages), on the "groups" rows: each change
     * goes to the members it concerns by the IM (/im/pull) as the group notice its content class reads, a SYSTEM
     * conversation for the user it is about (kept in the group notices), a GROUP one (targetId the gid) for the group's
     * members (a line in the group's chat). "admins" [uids] on a group row holds its admins (role 1).
     */
    static void registerGroupManagement(StandInServer server) {
        Store store = server.store;

        // GroupMemberDeleteMessage: uid, gid, uidtodel -> status 200 (the app reads only the status). Leaving (uidtodel is
        // the caller; the owner dismisses instead, 403) or removing (by the owner, or an admin removing a plain member).
        // LeaveGroupMsgContent ("app:grpnfydelmbr": grp, usrtodel, usradmin (who removed), reason 0 left / 1 removed) goes
        // to the one who left or was removed, for a leave also to the owner and admins (SYSTEM), and to the other members
        // (GROUP). 404 no such group or member, 403 not allowed.
        server.route("/group/memberDelete", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            String del = request.param("uidtodel", "");
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (group == null || !has(group.getJSONArray("members"), del)) {
                return new JSONObject().put("status", 404).toString();
            }
            boolean leave = del.equals(uid);
            int remover = role(group, uid), removed = role(group, del);
            if (removed == 0 || !leave && remover != 0 && !(remover == 1 && removed == 2)) {
                return new JSONObject().put("status", 403).toString();
            }
            synchronized (store) {
                remove(group.getJSONArray("members"), del);
                if (group.optJSONArray("admins") != null) {
                    remove(group.getJSONArray("admins"), del);
                }
            }
            JSONObject notice = new JSONObject().put("grp", grpJson(group)).put("usrtodel", userJson(store, del))
                    .put("usradmin", leave ? new JSONObject() : userJson(store, uid)).put("reason", leave ? 0 : 1);
            long time = System.currentTimeMillis();
            String id = store.nextId();
            ImRoutes.push(store, id, del, "SYSTEM", group.optString("gid"), uid, "app:grpnfydelmbr", notice.toString(), time);
            JSONArray members = group.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                boolean told = leave && role(group, members.getString(i)) < 2; // the owner and the admins
                ImRoutes.push(store, id, members.getString(i), told ? "SYSTEM" : "GROUP", group.optString("gid"), uid,
                        "app:grpnfydelmbr", notice.toString(), time);
            }
            return new JSONObject().put("status", 200).toString();
        });

        // GroupDismissMessage: uid, gid -> status 200: the owner's group and its pending applications go; each member gets
        // DismissGroupMsgContent ("app:grpnfydismiss", GROUP: grp, ownerid {the owner}). 404 no such group, 403 not the owner.
        server.route("/group/dismiss", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (group == null) {
                return new JSONObject().put("status", 404).toString();
            }
            if (!group.optString("uidowner").equals(account.optString("uid"))) {
                return new JSONObject().put("status", 403).toString();
            }
            String gid = group.optString("gid");
            synchronized (store) {
                store.table("groups").remove(group);
                store.table("group_applies").removeIf(r -> r.optString("gid").equals(gid));
            }
            JSONObject notice = new JSONObject().put("grp", grpJson(group))
                    .put("ownerid", userJson(store, account.optString("uid")));
            tellMembers(store, group, account.optString("uid"), "app:grpnfydismiss", notice);
            return new JSONObject().put("status", 200).toString();
        });

        // GroupAdminManageMessage: uid, gid, uidadm, opinion ("1" make admin, "0" take it back) -> status 200, the group row's
        // "admins" changed; each member gets AdminManageMsgContent ("app:grpnfymanageadm", GROUP: grp, uidadm, ownerid (who
        // decided), opinion). 405 not the owner (the app's "no permission"), 404 no such group or uidadm not a member.
        server.route("/group/adminManage", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String adm = request.param("uidadm", "");
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (group == null || !has(group.getJSONArray("members"), adm) || adm.equals(group.optString("uidowner"))) {
                return new JSONObject().put("status", 404).toString();
            }
            if (!group.optString("uidowner").equals(account.optString("uid"))) {
                return new JSONObject().put("status", 405).toString();
            }
            boolean assign = "1".equals(request.param("opinion"));
            synchronized (store) {
                if (group.optJSONArray("admins") == null) {
                    group.put("admins", new JSONArray());
                }
                remove(group.getJSONArray("admins"), adm);
                if (assign) {
                    group.getJSONArray("admins").put(adm);
                }
            }
            JSONObject notice = new JSONObject().put("grp", grpJson(group)).put("uidadm", userJson(store, adm))
                    .put("ownerid", userJson(store, account.optString("uid"))).put("opinion", assign ? 1 : 0);
            tellMembers(store, group, account.optString("uid"), "app:grpnfymanageadm", notice);
            return new JSONObject().put("status", 200).toString();
        });

        // GroupInfoUpdateMessage (the edit page, the entry setting, the tags): uid, gid, name, desc, avatar, invitepolicy,
        // tags (JSON array of tag ids), chinfo (the changed fields: 1 name, 2 cover, 3 description) -> status 200, the group
        // row updated; each member gets GroupInfoMsgContent ("app:grpnfybasicinfo", GROUP: the group at the top level, with
        // opname (who changed it) and chinfo). 404 no such group, 403 neither the owner nor an admin.
        server.route("/group/infoUpdate", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String uid = account.optString("uid");
            JSONObject group = store.first("groups", g -> g.optString("gid").equals(request.param("gid")));
            if (group == null) {
                return new JSONObject().put("status", 404).toString();
            }
            if (role(group, uid) != 0 && role(group, uid) != 1) {
                return new JSONObject().put("status", 403).toString();
            }
            synchronized (store) {
                group.put("name", request.param("name", group.optString("name"))).put("desc", request.param("desc", group.optString("desc")))
                        .put("avatar", request.param("avatar", group.optString("avatar")))
                        .put("invitepolicy", Integer.parseInt(request.param("invitepolicy", String.valueOf(group.optInt("invitepolicy")))))
                        .put("tags", new JSONArray(request.param("tags", "[]")));
            }
            JSONObject notice = groupJson(group, uid).put("opname", account.optString("nickname"))
                    .put("chinfo", request.param("chinfo", ""));
            JSONArray tags = notice.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                int tagid = tags.getJSONObject(i).optInt("tagid");
                JSONObject tag = store.first("group_tags", t -> t.optInt("tagid") == tagid);
                tags.getJSONObject(i).put("name", tag != null ? tag.optString("tagname") : "");
            }
            tellMembers(store, group, uid, "app:grpnfybasicinfo", notice);
            return new JSONObject().put("status", 200).toString();
        });

        // GroupTagListMessage (the tag page): uid -> data {tags [{level1 {tagid, tagname}, level2 [{tagid, tagname}]}]}, from
        // "group_tags" {tagid, tagname, avatar, parent (0 for a first-level tag)}: set by the operators, no route writes it.
        server.route("/group/tagList", request -> {
            if (AccountRoutes.caller(store, request) == null) {
                return new JSONObject().put("status", 402).toString();
            }
            JSONArray tags = new JSONArray();
            for (JSONObject top : store.select("group_tags", t -> t.optInt("parent") == 0)) {
                JSONArray children = new JSONArray();
                for (JSONObject child : store.select("group_tags", t -> t.optInt("parent") == top.optInt("tagid"))) {
                    children.put(new JSONObject().put("tagid", child.optInt("tagid")).put("tagname", child.optString("tagname")));
                }
                tags.put(new JSONObject().put("level1", new JSONObject().put("tagid", top.optInt("tagid"))
                        .put("tagname", top.optString("tagname"))).put("level2", children));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("tags", tags)).toString();
        });

        // GroupComplainMessage (a non-owner's report on the group info page): gid, content, scrnshot -> status 200, kept in
        // "group_complaints" {gid, uid, content, scrnshot, time}; 404 no such group.
        server.route("/group/complain", request -> {
            JSONObject account = AccountRoutes.caller(store, request);
            if (account == null) {
                return new JSONObject().put("status", 402).toString();
            }
            String gid = request.param("gid", "");
            if (store.first("groups", g -> g.optString("gid").equals(gid)) == null) {
                return new JSONObject().put("status", 404).toString();
            }
            store.insert("group_complaints", new JSONObject().put("gid", gid).put("uid", account.optString("uid"))
                    .put("content", request.param("content", "")).put("scrnshot", request.param("scrnshot", ""))
                    .put("time", System.currentTimeMillis()));
            return new JSONObject().put("status", 200).toString();
        });
    }

    /** A group notice for each member of group, in its GROUP conversation, sent by sender. */
    private static void tellMembers(Store store, JSONObject group, String sender, String objectName, JSONObject notice)
            throws org.json.JSONException {
        JSONArray members = group.getJSONArray("members");
        long time = System.currentTimeMillis();
        String id = store.nextId();
        for (int i = 0; i < members.length(); i++) {
            ImRoutes.push(store, id, members.getString(i), "GROUP", group.optString("gid"), sender, objectName, notice.toString(), time);
        }
    }

    /** A group as the group notices carry it: gid, name, avatar. */
    private static JSONObject grpJson(JSONObject group) throws org.json.JSONException {
        return new JSONObject().put("gid", group.optString("gid")).put("name", group.optString("name")).put("avatar", group.optString("avatar"));
    }

    /** A user as the group notices carry one: uid, name, avatar, level, is_verified. */
    private static JSONObject userJson(Store store, String uid) throws org.json.JSONException {
        JSONObject user = store.first("accounts", r -> r.optString("uid").equals(uid));
        return new JSONObject().put("uid", uid).put("name", user != null ? user.optString("nickname") : "")
                .put("avatar", user != null ? user.optString("face") : "").put("level", user != null ? user.optInt("level") : 0)
                .put("is_verified", user != null ? user.optInt("is_verified") : 0);
    }

    private static void remove(JSONArray uids, String uid) {
        for (int i = uids.length() - 1; i >= 0; i--) {
            if (uids.optString(i).equals(uid)) {
                uids.remove(i);
            }
        }
    }

    /** One page of the letter box's visit or share list: the accounts in uids, as MsgVisitListMessage reads them. */
    private static String visitList(Store store, String viewer, List<String> uids, int page) throws org.json.JSONException {
        JSONArray data = new JSONArray();
        for (String uid : uids.subList(Math.min(uids.size(), Math.max(0, (page - 1) * PAGE_SIZE)), Math.min(uids.size(), Math.max(0, page * PAGE_SIZE)))) {
            JSONObject user = store.first("accounts", r -> r.optString("uid").equals(uid));
            data.put(new JSONObject().put("uid", uid).put("nickname", user.optString("nickname")).put("sex", user.optString("sex"))
                    .put("face", user.optString("face")).put("is_verified", user.optInt("is_verified")).put("level", user.optInt("level"))
                    .put("follower_count", PagesRoutes.followers(store, uid)).put("relation", relation(store, viewer, uid)));
        }
        return new JSONObject().put("status", 200).put("data", data).toString();
    }

    /**
     * The system accounts whose messages the app files as system conversations (MsgSystemParser): their letters go out
     * as "app:lettersysmsgcontent" (LetterSysMsgContent's JSON), not as letters.
     */
    private static final List<String> SYSTEM_SENDERS = java.util.Arrays.asList("619437377882423296", "909921756071329792", "910455040085852160");

    /** A system account's letter as the IM pushes it: sid, time (the battle and system-user accounts send seconds), type, content, extra. */
    private static JSONObject systemMessage(JSONObject letter) throws org.json.JSONException {
        String sid = letter.optString("sid");
        long time = "619437377882423296".equals(sid) ? letter.optLong("time") : letter.optLong("time") / 1000;
        JSONObject content = new JSONObject().put("sid", sid).put("time", String.valueOf(time))
                .put("type", letter.optInt("type", 1)).put("content", letter.optString("content"))
                .put("extra", letter.optString("extra")).put("offon", 0).put("extra1", letter.optString("extra1"))
                .put("version", letter.optInt("version", 1)).put("miniversion", letter.optInt("miniversion", 1))
                .put("msg_id", letter.optString("id"));
        return new JSONObject().put("conversationType", "SYSTEM").put("targetId", sid).put("senderUserId", sid)
                .put("objectName", "app:lettersysmsgcontent").put("sentTime", letter.optLong("time"))
                .put("content", content.toString());
    }

    /** What uid asks per private message ("0": free). */
    static String price(Store store, String uid) {
        JSONObject row = store.first("im_prices", r -> r.optString("uid").equals(uid));
        return row != null ? row.optString("coc", "0") : "0";
    }

    /** AccountInfo's follow types: 50008 both follow, 50001 uid follows other, 50003 other follows uid, 50009 none. */
    private static int relation(Store store, String uid, String other) {
        boolean follows = PagesRoutes.follows(store, uid, other);
        boolean followed = PagesRoutes.follows(store, other, uid);
        return follows && followed ? 50008 : follows ? 50001 : followed ? 50003 : 50009;
    }

    private static final int PAGE_SIZE = 20;
    private static final int GROUP_QUOTA = 3;
    private static final int GROUP_MEMBERS = 100;

    private static boolean has(JSONArray uids, String uid) {
        for (int i = 0; i < uids.length(); i++) {
            if (uids.optString(i).equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** uid's role in group: 0 owner, 1 admin ("admins"), 2 member, -1 not in it. */
    private static int role(JSONObject group, String uid) {
        JSONArray admins = group.optJSONArray("admins");
        return group.optString("uidowner").equals(uid) ? 0 : admins != null && has(admins, uid) ? 1
                : has(group.optJSONArray("members"), uid) ? 2 : -1;
    }

    /** A group as GroupDetailBo.fromJson reads it, with the viewer's role (0 owner, 1 admin, 2 member, -1 not in it) and its tag ids. */
    private static JSONObject groupJson(JSONObject group, String viewer) throws org.json.JSONException {
        JSONArray members = group.optJSONArray("members");
        int role = role(group, viewer);
        JSONArray tags = new JSONArray();
        for (int i = 0; group.optJSONArray("tags") != null && i < group.optJSONArray("tags").length(); i++) {
            tags.put(new JSONObject().put("tagid", group.optJSONArray("tags").optInt(i)));
        }
        return new JSONObject().put("gid", group.optString("gid")).put("name", group.optString("name"))
                .put("desc", group.optString("desc")).put("uidowner", group.optString("uidowner"))
                .put("avatar", group.optString("avatar")).put("mbrcnt", members.length()).put("mbrlmt", group.optInt("mbrlmt"))
                .put("invitepolicy", group.optInt("invitepolicy")).put("frozen", group.optInt("frozen"))
                .put("role", role).put("myrole", role).put("tags", tags);
    }

    /** The accounts uid has blocked, as the block lists show them: uid, face, nickname, verify_type. */
    private static List<JSONObject> blocked(Store store, String uid) throws org.json.JSONException {
        List<JSONObject> users = new java.util.ArrayList<>();
        for (JSONObject block : store.select("blocks", r -> r.optString("uid").equals(uid))) {
            JSONObject user = store.first("accounts", r -> r.optString("uid").equals(block.optString("blackuid")));
            users.add(new JSONObject().put("uid", user.optString("uid")).put("face", user.optString("face"))
                    .put("nickname", user.optString("nickname")).put("verify_type", user.optInt("verify_type")));
        }
        return users;
    }
}
