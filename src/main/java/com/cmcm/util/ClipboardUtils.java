/*
 * Reads and writes plain text on the system clipboard through the application's clipboard service.
 * In the cases it catches, it answers with "" or false rather than an exception.
 */
package com.cmcm.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;

public class ClipboardUtils {
    @SuppressWarnings("deprecation")
	public static String getClipboardText() {
		ClipboardManager cm = (ClipboardManager) BloodEyeApplication
				.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null) {
			return "";
		}
		boolean hasClip = false;
		try {
			hasClip = cm.hasPrimaryClip();
		} catch (Exception e) {
			hasClip = false;
			e.printStackTrace();
		}
		if (!hasClip) {
			return "";
		}
        // Only the first item of a plain-text clip is read, and only when its text is a String;
        // styled text held in another CharSequence type yields "".
        if (cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData cdata = cm.getPrimaryClip();
            final ClipData.Item item = cdata.getItemAt(0);
            CharSequence clip = item.getText();
            if (!TextUtils.isEmpty(clip) && (clip instanceof String)) {
                return (String) clip;
            }
        }
		return "";
	}
    
    @SuppressWarnings("deprecation")
	public static boolean copyToClipboard(String text) {
    	ClipboardManager cm = (ClipboardManager) BloodEyeApplication
				.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
    	if (cm != null) {
    		try {
				// The clip is labelled "test". The method returns true once setPrimaryClip returns
				// without throwing.
				cm.setPrimaryClip(ClipData.newPlainText("test", text));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }
}
