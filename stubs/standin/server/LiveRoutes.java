// Stand-in routes for the live room and coins, part of the stand-in server (StandInServer): the coin packs on sale
// (/query/commodities, rows of the table "commodities") with the caller's coin balance (the "gold" of the caller's row
// in "accounts", which only a confirmed purchase or a spend changes).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveRoutes {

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
    }
}
