// Stand-in, part of the stand-in server (see StandInServer): the platform routes: crash reports, usage reports, the
// cloud config pull, pictures (asked for, and the local reminder's), and the app update (check and package). Crash files and dump queries go to the table
// "crash_reports", usage rows to "infoc_rows"; the config values the pull hands out are the rows of "cloud_config",
// the releases the update check offers those of "app_releases", the areas "area_config" and the legal pages
// "protocol_pages" (the server's own data, kept by its operators).
package standin.server;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

public class CoreRoutes {

    static void register(StandInServer server) {
        Store store = server.store;

        // FileUploader2 (CrashReportService.uploadPending): POST ConflictCommons' dump/ANR URL (app_name, lang, type),
        // multipart, one part "filename" whose file name is the crash file's name. It reads the first line: "0" = taken.
        server.route("/common_dump.php", request -> {
            String body = new String(request.body, StandardCharsets.UTF_8);
            int name = body.indexOf("filename=\"");
            int start = body.indexOf("\r\n\r\n");
            int end = body.lastIndexOf("\r\n--");
            if (name < 0 || start < 0 || end < start) {
                return "1";
            }
            store.insert("crash_reports", new JSONObject()
                    .put("type", request.param("type", ""))
                    .put("app_name", request.param("app_name", ""))
                    .put("file", body.substring(name + 10, body.indexOf('"', name + 10)))
                    .put("content", body.substring(start + 4, end)));
            return "0";
        });

        // MyCrashHandler.reportDump (GET, the answer is not read) and the direct upload of a crash whose file could not
        // be written (CrashReportService.uploadDump: POST /dumpv1, the crash text as body).
        StandInServer.Route dumpKey = request -> {
            store.insert("crash_reports", new JSONObject()
                    .put("type", request.path.equals("/dumpv1") ? "dump" : "dumpkey")
                    .put("dumpkey", request.param("dumpkey", ""))
                    .put("prod_id", request.param("prod_id", ""))
                    .put("content", new String(request.body, StandardCharsets.UTF_8)));
            return "0";
        };
        server.route("/dump/publicnet/querydumpkey.php", dumpKey);
        server.route("/api/index", dumpKey);
        server.route("/dumpv1", dumpKey);

        // KHttpPoster (ServerAddressUtils.INFOC_REPORT_URL): one row, or a batch file of rows, one a line
        // "product=<id>&table=<name>&<columns>" (InfocDataEncoder). Each row is stored with its columns.
        server.route("/kinfoc/report", request -> {
            for (String line : new String(request.body, StandardCharsets.UTF_8).split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                JSONObject row = new JSONObject();
                for (String pair : line.split("&")) {
                    int eq = pair.indexOf('=');
                    row.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
                store.insert("infoc_rows", row);
            }
            return "ok";
        });

        // The cloud config SDK's pull (PullCloudConfig): GET with channel, product. The answer is the file the SDK
        // keeps, {"<type>": {"<section>": {"<key>": value}}}, from the rows of "cloud_config" (type, section, key,
        // value; a row with a product serves only that product).
        server.route("/cloudconfig/pull", request -> {
            JSONObject all = new JSONObject();
            for (JSONObject row : store.select("cloud_config",
                    r -> r.optString("product", request.param("product", "")).equals(request.param("product", "")))) {
                JSONObject byType = all.optJSONObject(row.optString("type"));
                if (byType == null) {
                    all.put(row.optString("type"), byType = new JSONObject());
                }
                JSONObject bySection = byType.optJSONObject(row.optString("section"));
                if (bySection == null) {
                    byType.put(row.optString("section"), bySection = new JSONObject());
                }
                bySection.put(row.optString("key"), row.opt("value"));
            }
            return all.toString();
        });

        // A picture of the asked size and colour (w, h, c = RRGGBB), as PNG: what image views load.
        server.route("/pic", request -> picture(Integer.parseInt(request.param("w", "16")),
                Integer.parseInt(request.param("h", "16")), Integer.parseInt(request.param("c", "808080"), 16), "png"));

        // The pictures of the local reminder (LocalPicPushService): a small and a big one per country.
        for (String country : new String[]{"id", "tw", "vn", "us"}) {
            server.route("/push/" + country + "small.jpg", request -> picture(64, 64, 0xE8A33D, "jpg"));
            server.route("/push/" + country + "big.jpg", request -> picture(512, 256, 0x3D7EE8, "jpg"));
        }

        // UpdateVersionMessage (POST /get/version, the common params with ver): status 200, data.need ("1" when a
        // release newer than ver is stored), ver, url (its package, below), desc.
        server.route("/get/version", request -> {
            JSONObject newest = null;
            for (JSONObject release : store.table("app_releases")) {
                if (newer(release.optString("ver"), newest != null ? newest.optString("ver") : request.param("ver", "0"))) {
                    newest = release;
                }
            }
            JSONObject data = new JSONObject().put("need", newest != null ? "1" : "0");
            if (newest != null) {
                data.put("ver", newest.optString("ver")).put("desc", newest.optString("desc"))
                        .put("url", "http://" + request.headers.get("host") + "/get/package?ver=" + newest.optString("ver"));
            }
            return new JSONObject().put("status", 200).put("msg", "").put("data", data).toString();
        });

        // The package of a release (HttpDownload of the update): its bytes; 404 while it has none.
        server.route("/get/package", request -> {
            List<JSONObject> rows = store.select("app_releases", r -> r.optString("ver").equals(request.param("ver")));
            return rows.isEmpty() || !rows.get(0).has("package") ? null
                    : rows.get(0).optString("package").getBytes(StandardCharsets.UTF_8);
        });

        // AreaConfMsg (the splash, once the user accepted the privacy terms): sig -> data {"<country>": "<area>"}, one
        // pair per row of the operators' "area_config" {country, area}; the app keeps the area of its own country.
        server.route("/area/config", request -> {
            JSONObject data = new JSONObject();
            for (JSONObject row : store.table("area_config")) {
                data.put(row.optString("country"), row.optString("area"));
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        });

        // The legal pages About opens (AboutWebViewActivity: /protocol/<name>.html?<area and language>): the html of the
        // operators' "protocol_pages" row {name, html} of that name; 404 while they have none.
        for (String name : new String[]{"eula", "cheez/privacy", "cheez/terms", "cheez/community_policy", "general_contest_rules"}) {
            server.route("/protocol/" + name + ".html", request -> {
                JSONObject page = store.first("protocol_pages", r -> r.optString("name").equals(name));
                return page == null ? null : page.optString("html");
            });
        }
    }

    private static byte[] picture(int w, int h, int rgb, String format) throws java.io.IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }
}
