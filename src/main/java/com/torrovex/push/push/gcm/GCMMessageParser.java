/*
 * Turns a GCM Bundle into a PushMessage by reading the string stored under the key msg and parsing
 * it.
 */
package com.torrovex.push.push.gcm;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.push.push.base.PushMessageParser;
import com.torrovex.push.push.pushapi.PushMessage;

public class GCMMessageParser extends PushMessageParser {

	private static String messageKey = "msg";

	public static PushMessage parse(Object msg) {
		PushMessage result = null;

		boolean ret = false;
		// Returns null for non-Bundle input, a missing or empty msg value, or a failed parse.
		if (msg != null && msg instanceof Bundle) {

			Bundle b = (Bundle) msg;
			String sData = b.getString(messageKey);
			LogHelper.d("GCMPushMessage", "the sData = " + sData);

			GCMLog.getInstance().flushLog();

			if (!TextUtils.isEmpty(sData)) {
				PushMessage pushMessage = new PushMessage();
				ret = pushMessage.parse(sData);
				if (ret) {
					result = pushMessage;
				}
			}
		}
		return result;
	}
}
