// Stand-in routes for the app shell's own requests, part of the stand-in server (StandInServer): the settings
// screen's privacy switches (/url/setPrivacy), stored per account and type in the table "privacy"; the topic
// check of the add-topic screen (/create/activity), answered from the table "activities" that publishing fills.
package standin.server;

import org.json.JSONObject;

public class ShellRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // SettingSwitchMsg / SettingSetPrivicyUserMessage: tuid, token, userid, type (1 privacy, 2 private account,
        // 3 hidden visitor), op (1 on, 2 off) -> status, data 1 when the switch is set
        server.route("/url/setPrivacy", request -> {
            String uid = request.param("tuid", "");
            String token = request.param("token", "");
            JSONObject account = store.first("accounts",
                    a -> !uid.isEmpty() && uid.equals(a.optString("uid")) && token.equals(a.optString("token")));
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
    }
}
