/*
 * Reads and writes notification preferences held by ServiceConfigManager: a comma-separated list
 * of user ids not to disturb, per-sender on/off switches, a daily quiet window, and the time
 * messages were last read. The class is a lazily created singleton bound to the application
 * context. Every query reads the stored preference afresh rather than caching it.
 */
package com.cmcm.letter.util;

import android.content.Context;
import android.text.TextUtils;

import com.cm.crash.ServiceConfigManager;

import java.util.ArrayList;
import java.util.List;

public class NotifiSettingManager {
    public Context appContext;
    private static NotifiSettingManager instance = null;
    public List<String> noDisturbList;

    /**
     * Keeps the application context, so the singleton does not hold on to whichever component
     * first asked for it.
     */
    private NotifiSettingManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first context matters; later calls return the existing instance and ignore their
     * argument.
     */
    public static NotifiSettingManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotifiSettingManager(context);
        }
        return instance;
    }

    /**
     * Reloads the list on each call and stores it in noDisturbList; a null or empty list means no
     * id is muted.
     */
    public final boolean isInNoDisturbList(String userId) {
        this.noDisturbList = loadNoDisturbList();
        return this.noDisturbList != null && this.noDisturbList.size() > 0 && loadNoDisturbList().contains(userId);
    }

    /**
     * Each of the four known sender ids maps to its own stored switch, which defaults to false;
     * any other id counts as enabled.
     */
    public final boolean isTypeEnabled(String type) {
        if (type.equals("1")) {
            return ServiceConfigManager.getInstance(this.appContext).getBooleanPref("notifi_system_disturb", false);
        }
        if (type.equals("790643910363185152")) {
            return ServiceConfigManager.getInstance(this.appContext).getBooleanPref("notifi_liveme_disturb", false);
        }
        if (type.equals("790647015033274368")) {
            return ServiceConfigManager.getInstance(this.appContext).getBooleanPref("notifi_shopme_disturb", false);
        }
        if (type.equals("790648249609879552")) {
            return ServiceConfigManager.getInstance(this.appContext).getBooleanPref("notifi_eventme_disturb", false);
        }
        return true;
    }

    /**
     * Returns null for an empty preference or when the first entry is empty; "a,b" gives [a, b],
     * while ",b" gives null.
     */
    public final List<String> loadNoDisturbList() {
        String noDisturb = ServiceConfigManager.getInstance(this.appContext).getStringPref("notifi_no_disturb", "");
        try {
            if (TextUtils.isEmpty(noDisturb)) {
                return null;
            }
            List<String> list;
            String[] nos = noDisturb.split(",");
            if (nos == null || nos.length <= 0 || TextUtils.isEmpty(nos[0])) {
                return null;
            }
            list = new ArrayList<>();
            list.clear();
            for (String no : nos) {
                list.add(no);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With blocking off, every time is allowed. Otherwise only times from the end hour and minute
     * up to the start hour and minute pass. For example, with start 22:00 and end 08:00, 10:30 and
     * 22:00 are allowed, while 23:00 and 07:59 are not.
     */
    public final boolean isAllowedAtTime(int hour, int min) {
        if (!ServiceConfigManager.getInstance(this.appContext).getBooleanPref("notifi_block_time", false)) {
            return true;
        }
        int begin = ServiceConfigManager.getInstance(this.appContext).getNotifiStartHour();
        int end = ServiceConfigManager.getInstance(this.appContext).getNotifiEndHour();
        int beginMin = ServiceConfigManager.getInstance(this.appContext).getIntPref("notifi_start_min", 0);
        int endMin = ServiceConfigManager.getInstance(this.appContext).getIntPref("notifi_end_min", 0);
        if (hour < end || hour > begin || ((hour == end && min < endMin) || (hour == begin && min > beginMin))) {
            return false;
        }
        return true;
    }

    /**
     * Defaults to true when the preference was never written.
     */
    public final boolean isNotifiOpened() {
        return ServiceConfigManager.getInstance(this.appContext).getBooleanPref("notifi_manager_sp_notifi_is_opened", true);
    }

    /**
     * Stored as a long; getReadTime returns 0 until this is first called.
     */
    public final void setReadTime(long readTime) {
        ServiceConfigManager.getInstance(this.appContext).setLongPref("notifi_read_time", readTime);
    }

    public final long getReadTime() {
        return ServiceConfigManager.getInstance(this.appContext).getLongPref("notifi_read_time", 0L);
    }
}
