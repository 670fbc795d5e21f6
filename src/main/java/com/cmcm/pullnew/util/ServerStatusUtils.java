/*
 * Maps a server error code to text for the user: codes 2001 through 2006 resolve to localized
 * string resources, and every other code falls back to the message the server sent.
 */
package com.cmcm.pullnew.util;

import android.content.Context;
import android.content.res.Resources;

import com.cmcm.shorts.R;

/**
 * 处理服务器返回的错误信息
 *
 */
public class ServerStatusUtils {
    public static String getErrorMessage(Context context, int errorCode, String errorMessage) {
        String res = "";
        switch (errorCode) {
            case 2001:
                res = context.getResources().getString(R.string.pull_error_2001);
                break;
            case 2002:
                res = context.getResources().getString(R.string.pull_error_2002);
                break;
            case 2003:
                res = context.getResources().getString(R.string.pull_error_2003);
                break;
            case 2004:
                res = context.getResources().getString(R.string.pull_error_2004);
                break;
            case 2005:
                res = context.getResources().getString(R.string.pull_error_2005);
                break;
            case 2006:
                res = context.getResources().getString(R.string.pull_error_2006);
                break;
            // Any code outside 2001 to 2006, including zero or negative codes, returns
            // errorMessage unchanged, so a null server message comes back as null.
            default:
                res = errorMessage;
                break;
        }

        return res;
    }
}
