/*
 * Keeps a process-wide registry of push message handles and resolves the handle for a message
 * type. The single instance is created from the first non-null Context. addHandle stores entries,
 * and callers such as GCMPushMessageHandler call getHandle with a type read from the message. The
 * constructor also creates a commonmsg folder under the app's data directory.
 */
package com.torrovex.push.push.commonmsg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.torrovex.push.push.pushapi.IPushHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunctionHandleManager {

    private final String moduleName = "commonmsg";

    /**
     * Each entry built by addHandle gets type 1.
     */
    private ArrayList<HandleEntry> handleEntries = new ArrayList<HandleEntry>();
    private static FunctionHandleManager instance = null;
    private static final Object lock = new Object();

    private Handler handler = null;
    /**
     * Stays null if the package lookup in the constructor fails.
     */
    private String dataPath = null;
    private List<String> pendingNames = null;
    private Context context = null;

    private FunctionHandleManager(Context context) {
        super();
        this.context = context;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo pi = pm.getApplicationInfo(context.getPackageName(), 0);
                // Built as dataDir, separator, commonmsg, separator, so the path ends with a
                // separator.
                dataPath = pi.dataDir + File.separator + moduleName + File.separator;

                File fileFolder = new File(dataPath);
                // The mkdirs result is not checked; a folder that already exists is left as it is.
                fileFolder.mkdirs();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null context before the first creation returns null; after that, the first context is kept
     * and later contexts are ignored.
     */
    public static synchronized FunctionHandleManager getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new FunctionHandleManager(context);
            }
        }
        return instance;
    }

    public final synchronized boolean addHandle(IPushHandle handle) {
        if (handle == null) {
            return false;
        }
        HandleEntry handleEntry = new HandleEntry(handle);
        boolean isExist = false;

        // Looks for any entry of type 1, not for this particular handle. Every entry added here
        // has type 1, so only the first call adds and returns true, and later calls return false.
        Iterator<HandleEntry> it = handleEntries.iterator();
        while (it.hasNext()) {
            HandleEntry entry = it.next();
            if (entry.type == 1) {
                isExist = true;
                break;
            }
        }

        boolean changed = !isExist;

        if (changed) {
            handleEntries.add(handleEntry);

        }

        return changed;
    }

    /**
     * Returns the stored handle of the first entry whose type matches; negative or unknown types
     * give null.
     */
    public final IPushHandle getHandle(int type) {
        if (type < 0) {
            return null;
        }

        IPushHandle handle = null;
        HandleEntry tempHandleEntry = null;
        Iterator<HandleEntry> it = handleEntries.iterator();
        while (it.hasNext()) {
            HandleEntry entry = it.next();
            if (entry.type == type) {
                handle = entry.handle;
                tempHandleEntry = entry;
                break;
            }
        }

        // 没有现成的handle时,按类名反射创建
        if (handle == null) {
            // Reflection runs only when a matching entry has a null handle and a non-empty
            // className. The class needs a public no-argument constructor and must implement
            // IPushHandle, otherwise the exception is printed and null is returned. The new
            // instance is not stored back, so each call creates another one.
            if (tempHandleEntry != null) {

                if (tempHandleEntry.handle == null) {
                    if (tempHandleEntry.className != null) {
                        if (tempHandleEntry.className.length() > 0) {
                            try {
                                Class cls = Class.forName(tempHandleEntry.className);
                                handle = (IPushHandle) cls.getConstructor().newInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return handle;
    }

    /**
     * The only constructor fixes type at 1 and priority at -1 and leaves className null.
     */
    final class HandleEntry {
        IPushHandle handle = null;
        String className = null;
        int type;
        int priority = -1;

        public HandleEntry(IPushHandle h) {
            handle = h;
            type = 1;
            priority = -1;
        }
    }
}
