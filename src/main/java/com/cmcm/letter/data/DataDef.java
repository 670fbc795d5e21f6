/*
 * Maps numeric table type codes to SQLite table names, most of them per account, and says which
 * codes are message types.
 */
package com.cmcm.letter.data;

import android.text.TextUtils;

import com.cmcm.user.account.AccountManager;

public class DataDef {

    /**
     * These constants are parsed from strings when the class loads, which gives -1, 0 and 1.
     */
    public static final int MINUS_ONE = Integer.parseInt("-1");
    public static final int ZERO = Integer.parseInt("0");
    public static final int ONE = Integer.parseInt("1");

    /**
     * Adds the current account uid as a suffix. For example, type 1 with uid "123" gives
     * "user_msg_123".
     */
    public static String getTableName(int type) {
        String tableName = "";
        switch (type) {
            case 1:
                tableName = "user_msg";
                break;
            case 2:
                tableName = "sys_msg";
                break;
            case 3:
                tableName = "user_info";
                break;
            case 4:
                tableName = "group_msg";
                break;
            case 5:
                tableName = "account_data";
                break;
            case 6:
                tableName = "group_member";
                break;
            case 7:
                tableName = "group_notice";
                break;
            case 9:
                tableName = "im_session";
                break;
            case 10:
                tableName = "im_user";
                break;
            case 11:
                tableName = "im_msg";
                break;
            case 12:
                tableName = "video_draft";
                break;
            // Type 8, and any code not listed, leaves the name empty, so the method returns "".
            default:
                break;
        }
        if (!TextUtils.isEmpty(tableName)) {
            if (tableName.equalsIgnoreCase("video_draft")) {
                // The draft table is shared by all accounts. The empty suffix yields
                // "video_draft_".
                return buildTableName(tableName, "");
            } else {
                return buildTableName(tableName, AccountManager.getInstance().getUid());
            }
        }

        return "";
    }

    public static String buildTableName(String prefix, String suffix) {
        // The parts are joined with a single underscore, so an empty suffix leaves a trailing
        // underscore.
        return prefix + "_" + suffix;
    }

    public static boolean isMessageType(int messageType) {
        // Codes 1, 2 and 4 (user, system and group messages) return true. All other codes return
        // false.
        switch (messageType) {
            case 2:
            case 1:
            case 4:
                return true;
        }
        return false;
    }

}
