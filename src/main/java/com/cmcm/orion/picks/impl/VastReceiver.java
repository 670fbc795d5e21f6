/*
 * Passes screen and volume broadcasts to weakly held listeners through one receiver registered on
 * the application context. A static userPresent flag records whether the user has been seen since
 * the last screen-off, so onUserPresent fires once per unlock, whether it comes from USER_PRESENT
 * or from SCREEN_ON with no keyguard. register creates the receiver once, and unregister removes
 * it only when the list has no entries.
 */
package com.cmcm.orion.picks.impl;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VastReceiver extends BroadcastReceiver {
    private static VastReceiver instance;
    private static boolean userPresent;
    /**
     * Weak references, so listeners can still be garbage-collected; cleared entries are skipped at
     * dispatch.
     */
    private static final List<WeakReference<Listener>> listeners = new ArrayList();

    /** Told of the screen going off, the user unlocking it, and a volume change. */
    public interface Listener {
        void onScreenOff();

        void onUserPresent();

        void onVolumeChanged();
    }

    public static void addListener(Listener l) {
        listeners.add(new WeakReference(l));
    }

    /**
     * Removes only the first entry whose referent is l, then stops.
     */
    public static void removeListener(Listener l) {
        Iterator<WeakReference<Listener>> it = listeners.iterator();
        while (it.hasNext()) {
            if (it.next().get() == l) {
                it.remove();
                return;
            }
        }
    }

    public void onReceive(Context context, Intent intent) {
        // Read before the loop because the first listener notified sets userPresent to true;
        // without this copy, later listeners in the same broadcast would miss onUserPresent.
        boolean wasPresent = userPresent;
        for (WeakReference<Listener> ref : listeners) {
            if (ref != null) {
                Listener l = ref.get();
                if (l != null) {
                    // The actions are checked inside the loop, so with no live listener nothing
                    // happens and userPresent stays as it was.
                    String action = intent.getAction();
                    // Screen-off resets presence, so the next unlock is reported again.
                    if ("android.intent.action.SCREEN_OFF".equals(action)) {
                        userPresent = false;
                        l.onScreenOff();
                    } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                        if (!wasPresent) {
                            userPresent = true;
                            l.onUserPresent();
                        }
                    } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                        l.onVolumeChanged();
                    } else if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                    } else if ("android.intent.action.SCREEN_ON".equals(action) && !wasPresent) {
                        // Locked is assumed unless the keyguard says otherwise; below API 16
                        // isKeyguardLocked is not called, so SCREEN_ON alone never reports
                        // presence there.
                        boolean isLocked = true;
                        if (context != null) {
                            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                            if (keyguardManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                isLocked = keyguardManager.isKeyguardLocked();
                            }
                        }
                        if (!isLocked) {
                            userPresent = true;
                            l.onUserPresent();
                        }
                    }
                }
            }
        }
    }

    public static void register(Context context) {
        if (context == null) {
            return;
        }
        // Only the first call registers; later calls do nothing while an instance exists.
        if (instance == null) {
            instance = new VastReceiver();
            IntentFilter i = new IntentFilter();
            i.addAction("android.intent.action.SCREEN_OFF");
            i.addAction("android.intent.action.USER_PRESENT");
            i.addAction("android.intent.action.SCREEN_ON");
            i.addAction("android.media.VOLUME_CHANGED_ACTION");
            i.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            // Registered on the application context, so the receiver is not bound to a single
            // activity.
            context.getApplicationContext().registerReceiver(instance, i);
        }
    }

    public static void unregister(Context context) {
        // Counts entries, live or cleared, so the receiver stays registered while any entry
        // remains.
        if (context != null && instance != null && listeners.size() == 0) {
            context.getApplicationContext().unregisterReceiver(instance);
            instance = null;
        }
    }
}
