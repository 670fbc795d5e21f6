// Stand-in, part of the stand-in server (see StandInServer): the IM server that the IM client stand-in (io.rong RongIMClient)
// talks to, for the token /serverapi/getServerToken gave out ("im_tokens"). A message sent (/im/send: conversationType,
// targetId, objectName, content = the content's own encoding) is kept in "im_pushes", one row per receiver: a private
// message for its target, a group message for the group's other members ("groups"), a chat-room message for the others in
// the room ("chatroom_members" {room, uid}, kept by /im/chatroom/join and /im/chatroom/quit). /im/pull (LetterRoutes)
// delivers each row once, as the pushed message the client builds with the registered type of its objectName. An image or
// voice message's file is uploaded first (/im/upload, kept in "im_files") and fetched by its address (/im/file?id=). Each
// answer has "code": 0 done, else the SDK's error code (22406 not in the group, 23406 not in the chat room, 405 blocked).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;

public class ImRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        server.route("/im/send", request -> {
            String uid = uidOf(store, request);
            if (uid == null) {
                return null;
            }
            String type = request.param("conversationType", "");
            String target = request.param("targetId", "");
            List<String> receivers = new java.util.ArrayList<>();
            if (type.equals("PRIVATE")) {
                if (store.first("accounts", a -> a.optString("uid").equals(target)) == null) {
                    return new JSONObject().put("code", 30003).toString();
                }
                if (store.first("blocks", b -> b.optString("uid").equals(target) && b.optString("blackuid").equals(uid)) != null) {
                    return new JSONObject().put("code", 405).toString();
                }
                receivers.add(target);
            } else if (type.equals("GROUP")) {
                JSONObject group = store.first("groups", g -> g.optString("gid").equals(target));
                JSONArray members = group == null ? new JSONArray() : group.getJSONArray("members");
                for (int i = 0; i < members.length(); i++) {
                    receivers.add(members.getString(i));
                }
                if (!receivers.remove(uid)) {
                    return new JSONObject().put("code", 22406).toString();
                }
            } else if (type.equals("CHATROOM")) {
                for (JSONObject member : store.select("chatroom_members", m -> m.optString("room").equals(target))) {
                    receivers.add(member.optString("uid"));
                }
                if (!receivers.remove(uid)) {
                    return new JSONObject().put("code", 23406).toString();
                }
            } else {
                return new JSONObject().put("code", 30003).toString();
            }
            long time = System.currentTimeMillis();
            String id = store.nextId();
            for (String receiver : receivers) {
                push(store, id, receiver, type, type.equals("PRIVATE") ? uid : target, uid, request.param("objectName", ""),
                        request.param("content", ""), time);
            }
            return new JSONObject().put("code", 0).put("messageId", Integer.parseInt(id) % 1000000000).put("sentTime", time).toString();
        });

        server.route("/im/upload", request -> {
            if (uidOf(store, request) == null) {
                return null;
            }
            String id = store.nextId();
            store.insert("im_files", new JSONObject().put("id", id).put("bytes", Base64.getEncoder().encodeToString(request.body)));
            return new JSONObject().put("code", 0).put("url", "http://" + request.headers.get("host") + "/im/file?id=" + id).toString();
        });

        server.route("/im/file", request -> {
            JSONObject file = store.first("im_files", f -> f.optString("id").equals(request.param("id")));
            return file == null ? null : Base64.getDecoder().decode(file.getString("bytes"));
        });

        server.route("/im/chatroom/join", request -> {
            String uid = uidOf(store, request);
            String room = request.param("chatRoomId", "");
            if (uid == null) {
                return null;
            }
            synchronized (store) {
                if (store.first("chatroom_members", m -> m.optString("room").equals(room) && m.optString("uid").equals(uid)) == null) {
                    store.insert("chatroom_members", new JSONObject().put("room", room).put("uid", uid));
                }
            }
            return new JSONObject().put("code", 0).toString();
        });

        server.route("/im/chatroom/quit", request -> {
            String uid = uidOf(store, request);
            String room = request.param("chatRoomId", "");
            if (uid == null) {
                return null;
            }
            synchronized (store) {
                store.table("chatroom_members").removeIf(m -> m.optString("room").equals(room) && m.optString("uid").equals(uid));
            }
            return new JSONObject().put("code", 0).toString();
        });
    }

    /** Keeps one message for its receiver uid (also what the app's servers send by the IM, e.g. a match's pairing). */
    static void push(Store store, String id, String uid, String type, String target, String sender, String objectName,
                     String content, long time) throws org.json.JSONException {
        store.insert("im_pushes", new JSONObject().put("id", id).put("uid", uid).put("conversationType", type)
                .put("targetId", target).put("senderUserId", sender).put("objectName", objectName)
                .put("content", content).put("sentTime", time).put("delivered", false));
    }

    /** The messages kept for uid and not yet delivered, added to messages as /im/pull hands them to the IM client. */
    static void pushes(Store store, String uid, JSONArray messages) throws org.json.JSONException {
        for (JSONObject push : store.select("im_pushes", p -> p.optString("uid").equals(uid) && !p.optBoolean("delivered"))) {
            push.put("delivered", true);
            messages.put(new JSONObject().put("conversationType", push.optString("conversationType"))
                    .put("targetId", push.optString("targetId")).put("senderUserId", push.optString("senderUserId"))
                    .put("objectName", push.optString("objectName")).put("sentTime", push.optLong("sentTime"))
                    .put("content", push.optString("content")));
        }
    }

    /** The user of the IM token the request carries; null for a token /serverapi/getServerToken did not give out. */
    static String uidOf(Store store, StandInServer.Request request) {
        JSONObject token = store.first("im_tokens", r -> r.optString("token").equals(request.param("token")));
        return token == null ? null : token.optString("uid");
    }
}
