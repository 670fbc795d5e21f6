/*
 * Keeps unpacked copies of named web bundles in a cache folder. Each zip comes either from the app
 * assets or from an update folder, and the update folder is refreshed from a remotely configured
 * list of downloads. Blocking work (index reads, unzips, HTTP downloads) runs on a two-thread
 * pool, while every write to the pending map, the counters and the index files happens in
 * runnables on one serial task queue. loadWeb unzips only when the source index lists a newer
 * web_version than the cache index, and reports on the main thread. updateLocalWebs filters the
 * remote list against the downloaded and bundled indexes, then downloads and MD5-checks each zip.
 * It installs each zip unless a load of the same name is unpacking, in which case the install
 * waits in that name's pending list.
 */
package com.cmcm.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cm.common.util.MD5Util;
import com.cm.crash.Commons;
import com.cm.crash.OpLog;
import com.cm.crash.RuntimeCheck;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.kinfoc.base.AsyncConsumerTask;
import com.cm.util.ArrayMap;
import com.cmcm.BloodEyeApplication;
import com.cmcm.debug.ZipHelper;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance; the constructor builds the pool, the serial
 * queue and the pending map before any method can queue work.
 */
public class WebVersionMgr {
    /**
     * Created when the class is initialized, so getInstance never returns null and needs no
     * locking.
     */
    private static WebVersionMgr instance = new WebVersionMgr();
    public static WebVersionMgr getInstance(){
        return instance;
    }

    private WebVersionMgr() {
        // Two worker threads for blocking work; while one is busy with the download loop of
        // updateLocalWebs, the other still serves loadWeb.
        executor = Executors.newFixedThreadPool(2);

        // The consumer just runs each queued Runnable, so taskQueue.add(r) later executes r on the
        // queue's consumer rather than on the caller's thread.
        AsyncConsumerTask.Builder<Runnable> builder = new AsyncConsumerTask.Builder<Runnable>();
        builder.callback = new AsyncConsumerTask.ConsumerCallback() {
            @Override
            public void consume(Object data) {
                ((Runnable) data).run();
            }
        };
        taskQueue = builder.build();

        // Keyed by web name; a name has an entry only while some loadWeb call is unpacking it.
        pendingCallbacks = new ArrayMap<String, ArrayList<Runnable>>();
        updating = false;
        pendingCount = 0;

    }
    ExecutorService executor = null;
    // serial queue that owns pendingCallbacks and pendingCount
    AsyncConsumerTask<Runnable> taskQueue = null;
    // tasks waiting for an unzip of the named web to finish
    ArrayMap<String, ArrayList<Runnable>> pendingCallbacks;
    /**
     * True from the check in updateLocalWebs until finish clears it, both on taskQueue, so a
     * second call during a run is dropped rather than queued.
     */
    private boolean updating;
    /**
     * Installs scheduled but not yet done in the current update run, plus one while its downloads
     * are still running; it is reset when each run starts filtering.
     */
    int pendingCount;
    /**
     * loadWeb posts both methods to the main looper; onSuccess receives the unpacked folder of the
     * requested name inside the cache folder.
     */
    public interface IUnzipCallback {
        void onSuccess(File unzipDst);
        void onError();
    }

    /**
     * Makes sure the cache holds an up-to-date unpacked copy of name, then reports it. fromAssets
     * picks the bundled zip and asset index as the source; otherwise the zip and index in the
     * update folder are used. The caller's thread only hands off to the pool: the up-to-date check
     * runs on taskQueue and the unzip on the pool. A null callback gets no notification at all.
     */
    final void loadWeb(final String name, final boolean fromAssets, final IUnzipCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // cacheDir holds one folder per web plus an index.json recording which versions
                // were unpacked there; webDir is the folder reported for this name.
                final File cacheDir = LivemeJSInterfaceUtil.getWebCacheDir();
                final File webDir = new File(cacheDir, name);
                // Runs on taskQueue, either straight from the hand-off below or re-queued after an
                // earlier unzip of the same name has ended.
                final Runnable loadTask = new Runnable() {
                    @Override
                    public void run() {
                        // localInfo describes what was last unpacked into the cache, and webInfo
                        // describes what the chosen source offers. Either one is null when its
                        // index file is missing or unreadable, or when the index lacks the name.
                        JSONObject localInfo = findByName(name, readIndexFile(cacheDir));
                        JSONObject webInfo = fromAssets ? findByName(name, readAssetIndex()) : findByName(name, readIndexFile(getWebDir()));
                        // A missing source entry leaves nothing to unpack. A name such as ../x
                        // would place webDir outside cacheDir. Both cases end in onError without
                        // touching any file.
                        if (webInfo == null || !isInside(cacheDir, webDir)) {
                            if (callback != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError();
                                    }
                                });
                            }
                            return;
                        }
                        // Becomes true only for the load that creates the pending list for name;
                        // only that load drains the list afterwards.
                        boolean pendingOwner = false;
                        int localWebVersion = 0;
                        // Equal versions count as current. Example: cached web_version 7 and
                        // source 7 reports version 7 and calls onSuccess at once, while source 8
                        // goes to the unzip branch. With no cached entry, localWebVersion stays 0
                        // and the unzip runs.
                        if(localInfo != null && (localWebVersion = getIntValue(localInfo, "web_version")) >= getIntValue(webInfo, "web_version")){
                            OpLog.logDebug("JSLOG", String.format("web: %s webVersion: %d", name, localWebVersion));
                            // The same event is reported after a fresh unzip, so each successful
                            // load sends one report with the version actually in use.
                            BaseTracerCacheImpl infoc = new BaseTracerCacheImpl("shorts_web_version");
                            infoc.set("webname", name);
                            infoc.set("webver", localWebVersion);
                            infoc.set("jsiver", getIntValue(localInfo, "jsi_version"));
                            infoc.report();
                            if (callback != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(webDir);
                                    }
                                });
                            }
                        } else {
                            // the first loader of a name owns its pending queue
                            if (pendingCallbacks.get(name) == null) {
                                // While this list exists, later loads of name and installs of its
                                // zip from updateLocalWebs are parked here instead of running. As
                                // a result, the zip is not replaced and webDir is not unpacked
                                // twice while this unzip is under way.
                                pendingCallbacks.put(name, new ArrayList<Runnable>());
                                pendingOwner = true;
                            }
                            final boolean finalPendingOwner = pendingOwner;
                            // The unzip leaves taskQueue for the pool so the serial queue stays
                            // free. The outer finally releases the parked tasks on every exit
                            // path, including the early returns below.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream is = null;
                                        if (fromAssets) {
                                            // Bundled zips live under web/ in the assets, named
                                            // after the web.
                                            String webAssetsPath = String.format("web/%s.zip", name);
                                            try {
                                                is = BloodEyeApplication.getInstance().getAssets().open(webAssetsPath);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // An update-folder load whose zip has not been
                                            // downloaded finds no stream and ends in onError
                                            // below.
                                            File updateFile = new File(getWebDir(), String.format("%s.zip", name));
                                            if(updateFile.exists()) {
                                                try {
                                                    is = new FileInputStream(updateFile);
                                                } catch (FileNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        if (is == null) {
                                            if(callback != null) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onError();
                                                    }
                                                });
                                            }
                                            return;
                                        }

                                        try {
                                            // The old folder is removed first so that files
                                            // dropped by the newer version do not linger. The zip
                                            // is then unpacked into cacheDir itself, not into
                                            // webDir.
                                            Commons.deleteDirectory(webDir);
                                            webDir.delete();
                                            try {
                                                ZipHelper.unzip(is, cacheDir);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // After a failed unzip the whole cache folder is
                                                // wiped, its index.json included. The next load of
                                                // any name then finds no cached entry and unpacks
                                                // again.
                                                Commons.deleteDirectory(cacheDir);
                                                cacheDir.delete();
                                                assert false;
                                                if (callback != null) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            callback.onError();
                                                        }
                                                    });
                                                }
                                                return;
                                            }
                                            // The index write runs on taskQueue, where every index
                                            // write here happens. It is added before the owner's
                                            // release in the outer finally, so parked loads that
                                            // re-run afterwards find the new version current
                                            // instead of unpacking again.
                                            taskQueue.add(new Runnable() {
                                                @Override
                                                public void run() {
                                                    writeIndexEntry(webInfo, cacheDir);
                                                    int webVersion = getIntValue(webInfo, "web_version");
                                                    int jsiVersion = getIntValue(webInfo, "jsi_version");
                                                    OpLog.logDebug("JSLOG", String.format("web: %s webVersion: %d", name, webVersion));
                                                    BaseTracerCacheImpl infoc = new BaseTracerCacheImpl("shorts_web_version");
                                                    infoc.set("webname", name);
                                                    infoc.set("webver", webVersion);
                                                    infoc.set("jsiver", jsiVersion);
                                                    infoc.report();
                                                    if (callback != null) {
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                callback.onSuccess(webDir);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } finally {
                                            // The stream is closed whether the unzip succeeded or
                                            // failed.
                                            if (is != null) {
                                                try {
                                                    is.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } finally {
                                        // Runs whether the unzip succeeded, failed or found no
                                        // zip. The list is removed before its tasks are re-queued,
                                        // so a re-run loadTask sees no list, takes ownership again
                                        // if it still has to unzip, and a parked install runs
                                        // directly.
                                        if (finalPendingOwner) {
                                            taskQueue.add(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ArrayList<Runnable> pendingTasks = pendingCallbacks.remove(name);
                                                    if (pendingTasks != null) {
                                                        for (Runnable pendingTask : pendingTasks) {
                                                            if (null != pendingTask) {
                                                                taskQueue.add(pendingTask);
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                };

                // Serializes the pending-list check with ownership. A load that arrives while name
                // is being unpacked is appended to that list and re-runs once the unzip ends.
                taskQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Runnable> pendingTasks = pendingCallbacks.get(name);
                        if(pendingTasks != null) {
                            pendingTasks.add(loadTask);
                        } else {
                            loadTask.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the first object in a JSON array text whose name field equals name exactly. It gives
     * null for an empty name or text, text that does not parse as an array, an empty array, or no
     * match; elements that are not objects are skipped.
     */
    private static JSONObject findByName(String name, String indexJson) {
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(indexJson)){
            return null;
        }
        JSONArray index = null;
        try {
            index = new JSONArray(indexJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(index == null || index.length() <= 0) {
            return null;
        }
        for(int i = 0; i < index.length(); ++i) {
            JSONObject jsonObject = null;
            try {
                jsonObject = index.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jsonObject == null) {
                continue;
            }
            String webName = getStringValue(jsonObject, "name");
            if(!TextUtils.isEmpty(webName)
                    && webName.equals(name)){
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * Reads a numeric field as an int, truncating any fraction, so 12.9 gives 12. A null object,
     * an empty key, a missing or JSON-null field, or a lookup error gives 0, which callers treat
     * as no version.
     */
    static int getIntValue(JSONObject index, String key){
        int res = 0;
        if(null != index) {
            if (TextUtils.isEmpty(key)) {
                return res;
            }
            try {
                if (!index.isNull(key)) {
                    Object object = index.get(key);
                    // The value is cast to Number, so the field must be a JSON number, not a
                    // quoted one.
                    res = ((Number)object).intValue();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same lookup as getIntValue for text fields, giving null where getIntValue gives 0; the value
     * is cast to String.
     */
    static String getStringValue(JSONObject index, String key){
        String res = null;
        if(null != index) {
            if (TextUtils.isEmpty(key)) {
                return res;
            }
            try {
                if (!index.isNull(key)) {
                    Object object = index.get(key);
                    res = (String) object;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * @return web下载文件夹
     */
    static File getWebDir() {
        // The update folder lives under the app's private files folder. A plain file holding that
        // name is deleted and the folder is created, so callers can build paths in it directly; a
        // failed mkdirs is not reported.
        File webFolder = new File(BloodEyeApplication.getInstance().getFilesDir(), "web_update");
        boolean valid = webFolder.isDirectory();
        if(!valid) {
            webFolder.delete();
            webFolder.mkdirs();
        }
        return webFolder;
    }

    /**
     * Decodes the stream as UTF-8 and joins its lines without separators, which leaves JSON text
     * intact. An empty stream gives an empty string, and a read error returns whatever was read
     * before it. Closing the reader also closes the wrapped stream.
     */
    private static String readStream(InputStream is) {
        if (null == is) {
            return null;
        }

        InputStreamReader streamReader = new InputStreamReader(is, Charset.forName("UTF-8"));
        BufferedReader bufferedReader = new BufferedReader(streamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            bufferedReader.close();
            streamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Text of dir/index.json, or null when dir is null, the path is missing or is a folder, or the
     * file cannot be opened.
     */
    private static String readIndexFile(File dir) {
        if(dir == null){
            return null;
        }
        File indexFile = new File(dir, "index.json");
        boolean valid = indexFile.isFile();
        if(!valid){
            return null;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(indexFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return readStream(is);
    }

    /**
     * Bundled index used by loadWeb for asset loads and by the second filtering stage of
     * updateLocalWebs; null when the asset cannot be opened.
     */
    static String readAssetIndex() {
        InputStream is = null;
        try {
            is = BloodEyeApplication.getInstance().getAssets().open("web/index.json");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(null == is){
            assert false;
            return null;
        }
        return readStream(is);
    }

    /**
     * Inserts or replaces webInfo in webDir/index.json by name, then rewrites the whole file.
     * Example: file [{name:a, web_version:1},{name:b}] with webInfo {name:a, web_version:2} gives
     * [{a,2},{b}], while webInfo {name:c} is appended. Both calls in this class run on taskQueue,
     * so their read-modify-write cycles are serialized.
     */
    private static void writeIndexEntry(JSONObject webInfo, File webDir) {
        if (webInfo == null || webDir == null) {
            assert false;
            return;
        }
        JSONArray index = null;
        String indexJson = readIndexFile(webDir);
        if(!TextUtils.isEmpty(indexJson)){
            try {
                index = new JSONArray(indexJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A missing or unparsable file starts from an empty array, so the first entry replaces
        // whatever was there.
        if(index==null){
            index = new JSONArray();
        }

        if(index.length()<=0){
            // With an empty index, webInfo is stored without checking its name.
            index.put(webInfo);
        }else {
            String webName = getStringValue(webInfo, "name");
            if (TextUtils.isEmpty(webName)) {
                assert false;
                return;
            }

            boolean found = false;
            for (int i = 0; i < index.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = index.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null) {
                    continue;
                }
                String name = getStringValue(jsonObject, "name");
                if (!TextUtils.isEmpty(name)
                        && name.equals(webName)) {
                    try {
                        // Replaced in place, so the entry keeps its position; only the first entry
                        // with that name is replaced.
                        index.put(i, webInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                index.put(webInfo);
            }
        }

        String writeIndex = index.toString();
        if(webDir == null){
            return;
        }
        if(writeIndex==null)writeIndex = "";
        File indexFile = new File(webDir, "index.json");
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the old file. If opening fails, nothing is written and
            // the old index stays as it was.
            fos = new FileOutputStream(indexFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(fos != null) {
            OutputStreamWriter writer = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
            try {
                writer.write(writeIndex);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts one refresh of the update folder, from the main process only. The run is gated by a
     * time interval and filtered on taskQueue, its downloads run on the pool, and its installs run
     * back on taskQueue. finish clears updating once all of these have ended.
     */
    public final void updateLocalWebs() {
        RuntimeCheck.assertMainProcess();
        taskQueue.add(new Runnable() {
            @Override
            public void run() {
                // A call during a running update is dropped; it is not retried when that run ends.
                if(updating){
                    return;
                }
                updating = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Runnable finish = new Runnable() {
                            @Override
                            public void run() {
                                updating = false;
                                OpLog.logDebug("JSLOG", "finish update local web.");
                            }
                        };
                        // The interval is multiplied by 60L first, so the millisecond product is
                        // computed as a long and a large hour count cannot overflow int.
                        int webUpdateInterval = RemoteConfig.getWebUpdateInterval();
                        long webUpdateTime = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getLongPref("web.local_web_update_time", 0);
                        // interval is given in hours
                        if(webUpdateTime <= 0 || System.currentTimeMillis() - webUpdateTime > webUpdateInterval * 60L * 60 * 1000) {
                            // Example: an interval of 6 allows a run once more than 6 × 3,600,000
                            // = 21,600,000 ms have passed; a stored 0 means no run has happened
                            // yet. The time is stored before downloading, so a run whose downloads
                            // fail still waits the full interval.
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref("web.local_web_update_time", System.currentTimeMillis());
                        } else {
                            // Too soon since the last run: the run ends through finish at once.
                            taskQueue.add(finish);
                            return;
                        }

                        // Every later exit goes through afterUpdate, which queues finish rather
                        // than running it, so updating is always cleared on taskQueue.
                        final Runnable afterUpdate = new Runnable() {
                            @Override
                            public void run() {
                                taskQueue.add(finish);
                            }
                        };
                        // A JSON array of entries whose name, url, md5, web_version and
                        // jsi_version fields are read below; an empty value ends the run.
                        String updateInfo = RemoteConfig.getWebUpdateInfo();
                        if(TextUtils.isEmpty(updateInfo)){
                            afterUpdate.run();
                            return;
                        }

                        JSONArray update = null;
                        try {
                            update = new JSONArray(updateInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // toJsonList gives null for an unparsable or empty array and leaves out
                        // elements that are not objects.
                        final ArrayList<JSONObject> toUpdate = toJsonList(update);

                        if(toUpdate == null || toUpdate.size() <= 0) {
                            afterUpdate.run();
                            return;
                        }

                        taskQueue.add(new Runnable() {
                            @Override
                            public void run() {
                                {
                                    // Reset for this run; it becomes 1 only if something is left
                                    // to download.
                                    pendingCount = 0;
                                    String localIndex = readIndexFile(getWebDir());
                                    JSONArray localIndexJson = null;
                                    if (!TextUtils.isEmpty(localIndex)) {
                                        try {
                                            localIndexJson = new JSONArray(localIndex);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // With no downloaded index, every remote entry goes on to the
                                    // bundled-index stage unchanged.
                                    if (localIndexJson != null && localIndexJson.length() > 0) {
                                        assert null != toUpdate;
                                        final HashMap<String, JSONObject> localWebs = toNameMap(localIndexJson);
                                        if (localWebs.size() > 0) {
                                            // drop entries not newer than the already downloaded copy
                                            for (int i = 0; i < toUpdate.size(); ++i) {
                                                JSONObject webInfo = toUpdate.get(i);
                                                if (webInfo == null) {
                                                    // remove(i--) steps back so the element that shifts
                                                    // into slot i is checked next.
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                String webName = getStringValue(webInfo, "name");
                                                if (TextUtils.isEmpty(webName)) {
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                JSONObject localWeb = localWebs.get(webName);
                                                if (null == localWeb) {
                                                    continue;
                                                }
                                                // Example: remote a at web_version 6 against
                                                // downloaded a at 5 stays, while remote 5 or lower
                                                // is dropped. A remote entry without a version is
                                                // dropped; a downloaded entry without one, or a name
                                                // not yet downloaded, keeps the remote entry.
                                                int webVersion = getIntValue(webInfo, "web_version");
                                                if (webVersion == 0) {
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                int localWebVersion = getIntValue(localWeb, "web_version");
                                                if (localWebVersion == 0) {
                                                    continue;
                                                }
                                                if (webVersion > localWebVersion) {
                                                    continue;
                                                }
                                                toUpdate.remove(i--);
                                            }
                                            // If this stage removed every entry, the run ends
                                            // here.
                                            if (toUpdate == null || toUpdate.size() <= 0) {
                                                afterUpdate.run();
                                                return;
                                            }
                                        }
                                    }
                                }

                                {
                                    String webIndexJson = readAssetIndex();
                                    JSONArray webIndex = null;
                                    if (!TextUtils.isEmpty(webIndexJson)) {
                                        try {
                                            webIndex = new JSONArray(webIndexJson);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (webIndex != null && webIndex.length() > 0) {
                                        assert null != toUpdate;
                                        final HashMap<String, JSONObject> localWebs = toNameMap(webIndex);
                                        if (localWebs.size() > 0) {
                                            // keep only bundled webs that are newer and whose JS interface the bundle supports
                                            for (int i = 0; i < toUpdate.size(); ++i) {
                                                JSONObject webInfo = toUpdate.get(i);
                                                if (webInfo == null) {
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                String webName = getStringValue(webInfo, "name");
                                                if (TextUtils.isEmpty(webName)) {
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                JSONObject localWeb = localWebs.get(webName);
                                                if (null == localWeb) {
                                                    // When the bundled index has entries, names absent
                                                    // from it are never downloaded.
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                int webVersion = getIntValue(webInfo, "web_version");
                                                if (webVersion == 0) {
                                                    toUpdate.remove(i--);
                                                    continue;
                                                }
                                                int localWebVersion = getIntValue(localWeb, "web_version");
                                                if (localWebVersion == 0) {
                                                    continue;
                                                }
                                                // Example with bundled a at web_version 3,
                                                // jsi_version 2: remote a at 4 with jsi 1 or 2
                                                // stays, and with jsi 3 or no jsi it is dropped, as
                                                // is remote a at 3. A bundled entry without a
                                                // web_version keeps any remote version, and one
                                                // without a jsi accepts any non-zero remote jsi.
                                                if (webVersion > localWebVersion) {
                                                    int jsiVersion = getIntValue(webInfo, "jsi_version");
                                                    if (jsiVersion != 0) {
                                                        int localJsiVersion = getIntValue(localWeb, "jsi_version");
                                                        if (localJsiVersion == 0 || jsiVersion <= localJsiVersion) {
                                                            continue;
                                                        }
                                                    }
                                                }
                                                toUpdate.remove(i--);
                                            }
                                            if (toUpdate == null || toUpdate.size() <= 0) {
                                                afterUpdate.run();
                                                return;
                                            }
                                        }
                                    }
                                }

                                if(toUpdate != null && toUpdate.size() > 0) {
                                    // Held for the download loop, so installs cannot end the run
                                    // while downloads are still running.
                                    pendingCount = 1;
                                    // Downloads run on the pool, leaving taskQueue free for loads
                                    // and installs while they proceed.
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            File webIndex = getWebDir();

                                            final File downloadDir = new File(webIndex, "download");
                                            // The folder is made a directory, then emptied and
                                            // recreated, so leftovers from an interrupted run are
                                            // gone before any zip is written.
                                            boolean valid = downloadDir.isDirectory();
                                            if (!valid) {
                                                downloadDir.delete();
                                                downloadDir.mkdirs();
                                            }

                                            Commons.deleteDirectory(downloadDir);
                                            downloadDir.mkdirs();

                                            // Run on taskQueue by each install and by the download
                                            // loop's end. When the count reaches zero, the run's
                                            // download folder is removed and finish is queued.
                                            final Runnable release = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Example with two verified downloads installed at
                                                    // once: the count goes 1 → 2 → 1 → 2 → 1, then the
                                                    // loop's release takes it to 0 and the run finishes.
                                                    // If one install is parked behind a load, the loop's
                                                    // release leaves 1, and that install's own release
                                                    // ends the run later.
                                                    --pendingCount;
                                                    if (pendingCount <= 0) {
                                                        Commons.deleteDirectory(downloadDir);
                                                        downloadDir.delete();
                                                        afterUpdate.run();
                                                    }
                                                }
                                            };

                                            // One digest is reused for every entry and reset
                                            // before each download.
                                            MessageDigest md = null;
                                            try {
                                                md = MessageDigest.getInstance("MD5");
                                            } catch (NoSuchAlgorithmException e) {
                                                e.printStackTrace();
                                            }

                                            byte[] buf = new byte[4096];
                                            // Entries are downloaded one after another on this
                                            // pool thread.
                                            for (final JSONObject jo : toUpdate) {
                                                assert null != jo;
                                                String url = getStringValue(jo, "url");
                                                String md5 = getStringValue(jo, "md5");
                                                // An entry without url or md5 queues no install, so
                                                // the count is unaffected.
                                                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
                                                    continue;
                                                }
                                                final String name = getStringValue(jo, "name");
                                                final String zipName = String.format("%s.zip", name);
                                                final File zipFile = new File(downloadDir, zipName);
                                                // Names resolving outside the download folder, such
                                                // as ../x, are skipped.
                                                if (!isInside(downloadDir, zipFile)) {
                                                    continue;
                                                }
                                                HttpURLConnection conn = null;

                                                try {
                                                    // Connection errors, and error statuses that make
                                                    // getInputStream throw, leave the stream null, so
                                                    // the entry is skipped.
                                                    conn = (HttpURLConnection) new URL(url).openConnection();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                if (null != conn) {
                                                    InputStream is = null;
                                                    try {
                                                        is = conn.getInputStream();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (null != is) {
                                                        boolean writeFail = false;
                                                        try {
                                                            OutputStream fos = null;
                                                            try {
                                                                fos = new FileOutputStream(zipFile);
                                                            } catch (FileNotFoundException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // This continue still passes through the finally
                                                            // below, which closes the response stream.
                                                            if (fos == null) {
                                                                continue;
                                                            }

                                                            try {
                                                                md.reset();

                                                                int len;
                                                                while (-1 != (len = is.read(buf))) {
                                                                    fos.write(buf, 0, len);
                                                                    md.update(buf, 0, len);
                                                                }
                                                                fos.flush();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                                writeFail = true;
                                                            } finally {
                                                                try {
                                                                    fos.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } finally {
                                                            try {
                                                                is.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // A partly written zip is deleted so that it is
                                                        // never installed.
                                                        if (writeFail) {
                                                            zipFile.delete();
                                                            continue;
                                                        }

                                                        // The hex digest is compared with the expected md5
                                                        // ignoring letter case; on a mismatch the zip is
                                                        // deleted and nothing is installed.
                                                        String hex = MD5Util.toHex(md.digest());
                                                        boolean matchH5 = hex.equalsIgnoreCase(md5);
                                                        if (!matchH5) {
                                                            zipFile.delete();
                                                            continue;
                                                        }

                                                        JSONObject webEntry = jo;
                                                        // The url is removed from the remote entry itself
                                                        // before that entry becomes the index entry, so the
                                                        // download address is not written to the update
                                                        // index.
                                                        webEntry.remove("url");
                                                        final Runnable runnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Swaps the verified zip into the update folder. The
                                                                // previous zip is renamed to the same path with a
                                                                // trailing underscore, and if moving the new zip in
                                                                // fails, that backup is renamed back. The index
                                                                // entry is written only after a successful move, and
                                                                // both outcomes release one count.
                                                                File webFile = new File(getWebDir(), zipName);
                                                                // keep the old zip as backup until the new one is in place
                                                                File tempFile = new File(String.format("%s_", webFile.getPath()));
                                                                tempFile.delete();
                                                                if (webFile.exists()) {
                                                                    webFile.renameTo(tempFile);
                                                                }
                                                                boolean complete = false;
                                                                if (zipFile.renameTo(webFile)) {
                                                                    complete = true;
                                                                    writeIndexEntry(webEntry, getWebDir());
                                                                }
                                                                if (complete) {
                                                                    tempFile.delete();
                                                                } else {
                                                                    tempFile.renameTo(webFile);
                                                                }
                                                                release.run();
                                                            }
                                                        };
                                                        // The count is raised before the install may be
                                                        // parked, so a waiting install keeps the run open.
                                                        // While loadWeb is unpacking this name, the install
                                                        // waits in its pending list, so the zip being read
                                                        // is not replaced mid-unzip.
                                                        taskQueue.add(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ++pendingCount;
                                                                ArrayList<Runnable> pendingTasks = pendingCallbacks.get(name);
                                                                if (pendingTasks != null) {
                                                                    pendingTasks.add(runnable);
                                                                } else {
                                                                    runnable.run();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            // Releases the hold of the download loop; when no
                                            // install is outstanding, clean up and finish here.
                                            taskQueue.add(release);
                                        }
                                    });
                                    // This run is ended by the last install or by the download
                                    // loop's release above, not here.
                                    return;
                                }
                                afterUpdate.run();
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Copies the object elements into a list; null input or an empty array gives null. If every
     * element fails to be an object, the result is an empty list, which the caller treats like
     * null.
     */
    private static ArrayList<JSONObject> toJsonList(JSONArray update) {
        ArrayList<JSONObject> res = null;
        if(update != null) {
            if(update.length() <= 0) {
                return null;
            }
            res = new ArrayList<JSONObject>(update.length());
            for(int i = 0; i < update.length(); ++i){
                JSONObject jo = null;
                try {
                    jo = update.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(jo == null) {
                    continue;
                }
                res.add(jo);
            }
        }
        return res;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. Appending the separator keeps a sibling such as /data/cache2 from passing as inside
     * /data/cache, and the base itself does not count as inside. A resolution error counts as
     * outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps each object's name to the object, skipping non-objects and nameless entries. With
     * duplicate names the last one wins, whereas findByName returns the first.
     */
    private static HashMap<String, JSONObject> toNameMap(JSONArray update) {
        assert null != update;
        HashMap<String, JSONObject> localWebs = new HashMap<String, JSONObject>(update.length());
        for(int i = 0; i < update.length(); ++i){
            JSONObject jo = null;
            try {
                jo = update.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jo == null) {
                continue;
            }
            String name = getStringValue(jo, "name");
            if(TextUtils.isEmpty(name)) {
                continue;
            }
            localWebs.put(name, jo);
        }
        return localWebs;
    }
}
