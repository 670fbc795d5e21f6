// Stand-in routes for the recorder's stickers, part of the stand-in server (StandInServer): the sticker catalogue that
// StickerManager asks for (POST to the server's root with isgift=3, rows of the table "stickers": id, name, type,
// status, usetype, img, url, as StickerConfig reads them) and the cover images those rows name (/sticker/cover?id=,
// the row's "cover" bytes, Base64); the editor's sound effects (/alt/bgm, rows of "sound_effects": index, name, voice,
// author, image, link, length, musicId, as BgmMsg reads them, a page of pagesize) and their sound files
// (/sound/voice?id=, the row's "sound" bytes, Base64). The operator's songs (/bgm: "songs"), image stickers
// (/video/chartlet: "chartlets"), text boards (/water/markList: "watermarks") and video posters (/poster/list:
// "video_posters").
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class MediaRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // StickerManager.fetchConfig: ?isgift=3 -> status 200, msg "success", data[] (StickerBean)
        server.route("/", request -> {
            if (!"3".equals(request.param("isgift"))) {
                return null;
            }
            JSONArray data = new JSONArray();
            for (JSONObject sticker : store.table("stickers")) {
                data.put(sticker);
            }
            return new JSONObject().put("status", 200).put("msg", "success").put("data", data).toString();
        });

        // StickerManager.downloadStickerImages: a sticker's img -> the cover's bytes
        server.route("/sticker/cover", request -> {
            JSONObject sticker = store.first("stickers", s -> s.optString("id").equals(request.param("id")));
            return sticker == null ? null : Base64.getDecoder().decode(sticker.getString("cover"));
        });

        // BgmMsg type 1: page, pagesize -> status 200, data.list[], data.hasnext
        server.route("/alt/bgm", request -> {
            int page = Integer.parseInt(request.param("page", "1"));
            int size = Integer.parseInt(request.param("pagesize", "10"));
            java.util.List<JSONObject> rows = store.table("sound_effects");
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
                list.put(rows.get(i));
            }
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                    .put("hasnext", page * size < rows.size() ? 1 : 0)).toString();
        });

        // a sound effect's voice -> the file's bytes
        server.route("/sound/voice", request -> {
            JSONObject sound = store.first("sound_effects", s -> s.optString("musicId").equals(request.param("id")));
            return sound == null ? null : Base64.getDecoder().decode(sound.getString("sound"));
        });

        // BgmMsg type 0 (the recorder's and editor's song list): page, pagesize -> status 200, data.list[], data.hasnext:
        // the operator's songs, rows of "songs" (index, name, voice, author, image, link, length, musicId)
        server.route("/bgm", request -> page(store.table("songs"), Integer.parseInt(request.param("page", "1")),
                Integer.parseInt(request.param("pagesize", "10"))));

        // VideoChartletMessage (the editor's image stickers): page, pageSize -> data {list[] {index, name, img}, hasnext}:
        // rows of "chartlets"
        server.route("/video/chartlet", request -> page(store.table("chartlets"), Integer.parseInt(request.param("page", "1")),
                Integer.parseInt(request.param("pageSize", "50"))));

        // WaterMarkMessage (the editor's text boards): type, page, pagesize -> data {list[] of StickerEntity (index, name,
        // image, url, ...), hasnext}: rows of "watermarks" of that type
        server.route("/water/markList", request -> page(store.select("watermarks", w -> w.optString("type").equals(request.param("type", ""))),
                Integer.parseInt(request.param("page", "1")), Integer.parseInt(request.param("pagesize", "10"))));

        // PosterMsg (the poster editor's posters, type "poster"): type, page, pagesize -> data {list[] of
        // VideoPosterEditBean (index, name, image: its cover, url: its zip, a layout .json and a picture), hasnext}: rows of
        // "video_posters" of that type
        server.route("/poster/list", request -> page(store.select("video_posters", p -> p.optString("type").equals(request.param("type", ""))),
                Integer.parseInt(request.param("page", "1")), Integer.parseInt(request.param("pagesize", "10"))));
    }

    /** One page (from 1) of rows as status 200, data {list, hasnext}. */
    private static String page(java.util.List<JSONObject> rows, int page, int size) throws org.json.JSONException {
        page = Math.max(1, page);
        size = Math.max(1, size);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
            list.put(rows.get(i));
        }
        return new JSONObject().put("status", 200).put("data", new JSONObject().put("list", list)
                .put("hasnext", page * size < rows.size() ? 1 : 0)).toString();
    }
}
