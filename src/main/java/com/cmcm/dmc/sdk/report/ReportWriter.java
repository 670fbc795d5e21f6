/*
 * Builds JSON report files and starts their upload. Records come from a database cursor
 * (buildFromCursor) or from a single ReportData (writeSingle, which encrypts the data field). Both
 * turn each record into a JSON object string and pass the list to writeReport. writeReport wraps
 * them with a sequence ID, an optional env, a cached header and freshly built extras. uploadFile
 * runs a ReportSendTask on a new thread, which reports back through a ReportCallback.
 */
package com.cmcm.dmc.sdk.report;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.cmcm.dmc.sdk.base.IoUtils2;
import com.cmcm.dmc.sdk.base.PrefsManager;
import com.cmcm.dmc.sdk.base.SdkEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportWriter {
    private static final int DEFAULT_LIMIT = 10000;
    /**
     * Static, so a header built once is shared by every writer. A failed build stores "", and the
     * build is retried on the next write.
     */
    private static String cachedHeader;
    private static String cachedExtras;

    private Context context;
    private List receiverList;
    Handler handler;

    public ReportWriter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    private String buildExtras() {
        try {
            JSONObject extras = new JSONObject();
            // The value is the current wall-clock time in seconds since the epoch.
            extras.put("uptime", System.currentTimeMillis() / 1000);
            extras.put("oslanguage", Locale.getDefault().toString());
            // Raw offset in milliseconds, without any daylight-saving adjustment.
            extras.put("timezone", TimeZone.getDefault().getRawOffset());
            extras.put("network", IoUtils2.getNetworkType(context));
            extras.put("receiverOn", new JSONArray(receiverList));

            // On a JSONException the previous cachedExtras is returned, which is null if extras
            // were never built.
            cachedExtras = extras.toString();
        } catch (JSONException e) {
            // do nothing
        }
        return cachedExtras;
    }

    /**
     * Writes {"SequenceID":"N","env":…,"header":…,"extras":…,"body":[…]} by plain string appends,
     * so each item must already be valid JSON. The size check runs after each item, so the file
     * can exceed limit by one item and the items after it are dropped. For example, with limit
     * 512000 and three 300000-byte items, only two are written.
     */
    private void writeReport(List items, File temp, int limit) throws IOException {
        ReportFileWriter writer = null;
        try {
            writer = ReportFileWriter.open(temp);

            // Stored counter plus one; only ReportUploader advances the counter, after a
            // successful upload.
            writer.write(String.format("{\"SequenceID\":\"%s\",", PrefsManager.getInstance()
                    .getInt("report_sequence") + 1));
            if (!TextUtils.isEmpty(SdkEnvironment.environment)) {
                writer.write(String.format("\"env\":\"%s\",", SdkEnvironment.environment));
            }
            ensureHeader();
            writer.write("\"header\":");
            // A failed or empty header is written as JSON null.
            writer.write(TextUtils.isEmpty(cachedHeader) ? "null" : cachedHeader);
            writer.write(",\"extras\":");
            writer.write(buildExtras());
            writer.write(",\"body\":[");
            for (int i = 0; i < items.size(); i++) {
                if (i != 0) {
                    writer.write(",");
                }
                Object item = items.get(i);
                writer.write((String) item);
                if (writer.size() > limit) {
                    break;
                }
            }
            writer.write("]}");
        } finally {
            // Closing runs even when a write throws; the IOException still reaches the caller.
            IoUtils2.closeQuietly(writer);
        }
    }

    private void ensureHeader() {
        if (TextUtils.isEmpty(cachedHeader)) {
            try {
                cachedHeader = ReportHeader.build(context);
            } catch (Throwable ignored) {
                cachedHeader = "";
            }
        }
    }

    /**
     * Returns the guid of every row read, including rows whose JSON failed to build, while the
     * file holds only the rows that converted. The cursor is read forward from its current
     * position and is not closed here.
     */
    public List buildFromCursor(Cursor cursor, File outFile, int limit) {
        List items = new ArrayList();
        int indexVer = cursor.getColumnIndex("ver");
        int indexProto = cursor.getColumnIndex("proto");
        int indexTime = cursor.getColumnIndex("timestamp");
        int indexGUID = cursor.getColumnIndex("guid");
        int indexType = cursor.getColumnIndex("type");
        int indexData = cursor.getColumnIndex("data");
        List<String> guids = new ArrayList<String>(cursor.getCount());
        while (cursor.moveToNext()) {
            String guid = cursor.getString(indexGUID);
            guids.add(guid);

            JSONStringer jsonStringer = new JSONStringer();
            try {
                jsonStringer.object();

                jsonStringer.key("version").value(cursor.getInt(indexVer));
                jsonStringer.key("protocol").value(cursor.getInt(indexProto));
                jsonStringer.key("timestamp").value(cursor.getLong(indexTime));
                jsonStringer.key("guid").value(guid);
                jsonStringer.key("type").value(cursor.getString(indexType));
                jsonStringer.key("data").value(cursor.getString(indexData));
                jsonStringer.endObject();

                items.add(jsonStringer.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no items no file is written, but the guids are still returned.
        if (items.size() > 0) {
            try {
                writeReport(items, outFile, limit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return guids;
    }

    public void writeSingle(ReportData d, File outFile, int limit) {
        List items = new ArrayList();
        JSONStringer jsonStringer = new JSONStringer();

        try {
            jsonStringer.object();

            // Every single report gets these fixed version and protocol numbers, whereas cursor
            // rows carry their stored values.
            jsonStringer.key("version").value((long) 2000005);
            jsonStringer.key("protocol").value((long) 1000000);
            jsonStringer.key("timestamp").value(d.getTimestamp());
            jsonStringer.key("guid").value(d.getGuid());
            jsonStringer.key("type").value(d.getType());
            String data = d.getData();
            String result = null;
            // Null or empty data is written as JSON null; otherwise the bytes, taken in the
            // platform default charset, are encrypted and the resulting string is stored.
            if (!TextUtils.isEmpty(data)) {
                result = EncryptorHolder.getEncryptor().encrypt(data.getBytes());
            }
            jsonStringer.key("data").value(result);
            jsonStringer.endObject();

            items.add(jsonStringer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (items.size() > 0) {
            try {
                writeReport(items, outFile, limit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; the send runs on a new thread and the result arrives through callback.
     */
    public void uploadFile(String url, File tempFile, ReportCallback callback) {
        Thread st = new Thread(new ReportSendTask(this, tempFile, url, callback));
        st.start();
    }

    /**
     * The list is read by each later buildExtras call, so it appears in the extras of every later
     * report.
     */
    public void setReceiverList(List list) {
        this.receiverList = list;
    }
}
