/*
 * Static entry points whose names start with onCMIM or report forward results and reports to
 * listeners that the application registers through the setters. Each callback reads the relevant
 * static slot into a local, checks it and forwards. Send and chat-room results carry an opaque
 * context object; when it is a CMIMSendMessageContext, performCallback delivers the result to the
 * listener stored inside it, either on the calling thread or posted to the main looper. Report
 * callbacks copy raw values into report objects, and getLogHeaderInfo assembles device, locale and
 * app lines for log headers.
 */
package com.cmcm.cmim;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Map;

public final class CMIMBridger {
	public static CMIMModuleEventListener mEventListener = null;
	public static CMIMUploadLogFilterListener mUploadLogFilterListener = null;

	/**
	 * These private slots are read into a local before each use, so the value checked for null is
	 * the value that gets called.
	 */
	private static CMIMReportListener mReportListener = null;
	private static CMIMReceiveMessageListener mReceiveMessageListener = null;

	public static void setReportListener(CMIMReportListener listener) {
		mReportListener = listener;
	}

	public static void setEventListener(CMIMModuleEventListener listener) {
		mEventListener = listener;
	}

	public static void setReceiveMessageListener(
			CMIMReceiveMessageListener listener) {
		mReceiveMessageListener = listener;
	}

	public static void setUploadLogFilterListener(
			CMIMUploadLogFilterListener listener) {
		mUploadLogFilterListener = listener;
	}

	/**
	 * Returns 20 slots, with slots 1, 18 and 19 left null. Without a config clone, the account,
	 * user, device and app ids stay null and appear as the text null, for example CMIM_INIT_UID
	 * null.
	 */
	public static Object[] getLogHeaderInfo() {
		String logHeaders[] = new String[20];

		String aid = null;
		String appid = null;
		String did = null;
		String uid = null;

		CMIMConfig cmimConfig = CMIMSDK.getInstance().cloneConfig();
		if (cmimConfig != null) {
			aid = cmimConfig.accountId;
			appid = CMIMBaseHelper.getInstance().getAppId();
			// Called only for its caching effect in CMIMBaseHelper; the key is not put in any
			// header.
			CMIMBaseHelper.getInstance().getAppKey();
			uid = cmimConfig.userId;
			did = cmimConfig.deviceId;
		}

		// Records wall-clock milliseconds at the moment the headers are built.
		logHeaders[0] = "CMIM_INIT_UTC " + System.currentTimeMillis();
		logHeaders[2] = "CMIM_INIT_COUNTRY " + Locale.getDefault().getCountry();
		logHeaders[3] = "CMIM_INIT_DISPLAY_COUNTRY "
				+ Locale.getDefault().getDisplayCountry();
		logHeaders[4] = "CMIM_INIT_ISO3_COUNTRY "
				+ Locale.getDefault().getISO3Country();
		logHeaders[5] = "CMIM_INIT_LANGUAGE "
				+ Locale.getDefault().getLanguage();
		logHeaders[6] = "CMIM_INIT_DISPLAY_LANGUAGE "
				+ Locale.getDefault().getDisplayLanguage();
		logHeaders[7] = "CMIM_INIT_ISO3_LANGUAGE "
				+ Locale.getDefault().getISO3Language();
		logHeaders[8] = "CMIM_INIT_MODEL " + Build.MODEL;
		logHeaders[9] = "CMIM_INIT_BRAND " + Build.BRAND;
		logHeaders[10] = "CMIM_INIT_OSVER " + Build.VERSION.RELEASE;
		logHeaders[11] = "CMIM_INIT_OSSDKVER " + Build.VERSION.SDK_INT;
		logHeaders[12] = "CMIM_INIT_APPVER "
				+ CMIMBaseHelper.getInstance().getVersionName();
		// Shows 0 when the version code could not be read.
		logHeaders[13] = "CMIM_INIT_APPVERCODE "
				+ CMIMBaseHelper.getInstance().getVersionCode();
		logHeaders[14] = "CMIM_INIT_APPID " + appid;
		logHeaders[15] = "CMIM_INIT_AID " + aid;
		logHeaders[16] = "CMIM_INIT_UID " + uid;
		logHeaders[17] = "CMIM_INIT_DID " + did;

		return logHeaders;
	}

	public static int onCMIMMessageReceived(int systemid, long msgid,
			int app_type, int sys_type, String from, String to,
			byte mime_type[], byte title[], byte content[], byte abstract_[],
			byte extendbuf[], long fetch_time, long analyze_time,
			long callback_time, long end_time, long delay, int notify_type,
			int sound_type, int vibration_type) {

		return 0;
	}

	public static void onCMIMConnectCallback(boolean isTimeout) {

	}

	public static void onCMIMAuthCallback(int expireTime, int errorCode,
			String preLogin, String logId, long accountID) {

	}

	/**
	 * Chat-room results reuse the send-message path: nickname and server fill the from and to
	 * slots, with 0 for the message id and the send time.
	 */
	public static void onCMIMCreateChatroomCallback(int error_code,
			int room_id, String nickname, String server, Object context) {
		if (context == null) {
			return;
		}

		// The check passes when context is a CMIMSendMessageContext, which is then cast and handed
		// on.
		if (context.getClass().isAssignableFrom(
				CMIMSendMessageContext.class)) {
			performCallback(error_code, nickname, server, 0, 0,
					(CMIMSendMessageContext) context);
		}
	}

	/**
	 * Routed the same way as onCMIMCreateChatroomCallback.
	 */
	public static void onCMIMJoinChatroomCallback(int error_code,
			int room_number, String nickname, String server, Object context) {
		if (context == null) {
			return;
		}

		if (context.getClass().isAssignableFrom(
				CMIMSendMessageContext.class)) {
			performCallback(error_code, nickname, server, 0, 0,
					(CMIMSendMessageContext) context);
		}
	}

	/**
	 * Routed the same way as onCMIMCreateChatroomCallback.
	 */
	public static void onCMIMLeaveChatroomCallback(int error_code,
			int room_id, String nickname, String server, Object context) {
		if (context == null) {
			return;
		}

		if (context.getClass().isAssignableFrom(
				CMIMSendMessageContext.class)) {
			performCallback(error_code, nickname, server, 0, 0,
					(CMIMSendMessageContext) context);
		}
	}

	/**
	 * The listener finally receives the error code, to, the message held in the context and the
	 * context's own object.
	 */
	public static void onCMIMSendMessageCallback(int error_code, int app_id,
			String from, String to, long server_id, long msg_id,
			long create_time, long send_time, long local_id, Object context) {

		if (context == null) {
			return;
		}

		if (context.getClass().isAssignableFrom(
				CMIMSendMessageContext.class)) {
			performCallback(error_code, from, to, msg_id, send_time,
					(CMIMSendMessageContext) context);
		}
	}

	/**
	 * With no receive listener registered, the answer is false and no other check runs.
	 */
	public static boolean onCMIMFilterReceiveMessage(int systemid, int msgid,
			int app_type, int sys_type, String from, String to,
			String content, byte extendbuf[], int notify_type,
			int sound_type, int vibration_type) {

		CMIMReceiveMessageListener listener = mReceiveMessageListener;
		if (listener != null) {
			// This systemid and msgid pair is answered false before any other check, without
			// asking the listener.
			if ((40 == systemid) && (100 == msgid)) {
				return false;
			}

			// Empty content, or a null or empty extension buffer, is answered true without
			// consulting the listener.
			if (content == null || content.isEmpty()) {
				return true;
			}

			if (extendbuf == null) {
				return true;
			}

			if (extendbuf.length <= 0) {
				return true;
			}

			CMIMMessageDispatcher dispatcher = CMIMMessageDispatcher
					.getInstance();
			// The listener's filter decides, and it is also given the dispatcher's current pending
			// count.
			int pendingCount = dispatcher.getPendingCount();
			return listener.onCMIMReceiveMessageFilter(systemid, msgid,
					app_type, sys_type, from, to, content, extendbuf,
					pendingCount, notify_type, sound_type, vibration_type);
		}

		return false;
	}

	/**
	 * Builds a CMIMReportConnState only when a report listener is set, copying every argument
	 * field by field; localDNS lands in localDns.
	 */
	public static void reportConnectState(long timestamp, long conntype,
			long connstate, long nettype, long netchangecount,
			long netchangedelay, long netchangetype, String host, String dnsip,
			long port, long parse_delay, long connect_delay, long send_delay,
			long recv_delay, long full_delay, long report_number,
			String localDNS, int wifiStrengths, int mobileStrengths) {
		CMIMReportListener listener = mReportListener;
		if (listener == null) {
			return;
		}

		CMIMReportConnState report = new CMIMReportConnState();

		report.timestamp = timestamp;
		report.conntype = conntype;
		report.connstate = connstate;
		report.nettype = nettype;
		report.netchangecount = netchangecount;
		report.netchangedelay = netchangedelay;
		report.netchangetype = netchangetype;
		report.host = host;
		report.dnsip = dnsip;
		report.port = port;
		report.parse_delay = parse_delay;
		report.connect_delay = connect_delay;
		report.send_delay = send_delay;
		report.recv_delay = recv_delay;
		report.full_delay = full_delay;
		report.report_number = report_number;
		report.localDns = localDNS;
		report.wifiStrengths = wifiStrengths;
		report.mobileStrengths = mobileStrengths;

		if (mReportListener != null) {
			listener.onCMIMReportConnectState(report);
		}

		return;
	}

	/**
	 * Parses the JSON result into a map, drops rurl and sets appid from CMIMBaseHelper. Null,
	 * empty or unparsable input, or a missing config clone, ends the call early.
	 */
	public static void reportMessageState(String result) {
		if (result == null || result.isEmpty()) {
			return;
		}

		Map<String, String> msgMap = CMIMJsonHelper.fromJsonToMap(result);
		if (msgMap == null || msgMap.isEmpty()) {
			return;
		}

		CMIMConfig cmimConfig = CMIMSDK.getInstance().cloneConfig();
		if (cmimConfig == null) {
			return;
		}

		msgMap.remove("rurl");
		msgMap.put("appid", CMIMBaseHelper.getInstance().getAppId());

		// Goes on only at exactly 39 entries. For example, 39 keys including rurl but lacking
		// appid drop to 38 and return to 39; if appid was already present it is overwritten, the
		// count is 38 and the call stops.
		if (39 != msgMap.size()) {
			return;
		}

		CMIMReportListener listener = mReportListener;
		if (listener != null) {
			CMIMReportMessageState messageState = null;
			listener.onCMIMReportMessageState(messageState);
		}
	}

	/**
	 * Delivers a send result at most once per context, because the listener is cleared on the
	 * context before delivery and a second result for the same context finds null.
	 */
	private static void performCallback(final int error, final String from,
			final String toID, final long msg_id, final long send_time,
			final CMIMSendMessageContext ctx) {
		if (ctx == null) {
			return;
		}

		// The listener and the context object are read into finals before the clearing, so the
		// runnable still holds them after the context's field is nulled.
		final CMIMSendMessageListener listener = ctx.listener;
		if (listener == null) {
			return;
		}

		final Object context = ctx.context;
		// clear the listener so the callback is delivered only once
		ctx.listener = null;

		// With isRunOnUIThread, a Handler on the main looper posts the call so it runs later on
		// the main thread; otherwise it runs on the calling thread before this method returns.
		// ctx.msg is read when the call actually runs.
		if (ctx.isRunOnUIThread) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					listener.onCMIMSendMessageCallback(error, toID, ctx.msg, context);
				}
			};

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		} else {
			listener.onCMIMSendMessageCallback(error, toID, ctx.msg, context);
		}
	}

	/**
	 * Result codes for authentication.
	 */
	public static final int CMIM_AUTH_SUCCESSED = 0;
	public static final int CMIM_AUTH_TOKEN_EXPIRED = 1;

	public interface CMIMReportCallback {
		void reportConnectState(long timestamp, long conntype, long connstate,
				long nettype, long netchangecount, long netchangedelay,
				long netchangetype, String host, String dnsip, long port,
				long parse_delay, long connect_delay, long send_delay,
				long recv_delay, long full_delay, long report_number,
				String localDNS, int wifiStrengths, int mobileStrengths);
	}

	/**
	 * Plain holder filled field by field by reportConnectState.
	 */
	public static class CMIMReportConnState {
		public long timestamp;
		public long conntype;
		public long connstate;
		public long nettype;
		public long netchangecount;
		public long netchangedelay;
		public long netchangetype;
		public String host;
		public String dnsip;
		public long port;
		public long parse_delay;
		public long connect_delay;
		public long send_delay;
		public long recv_delay;
		public long full_delay;
		public long report_number;
		public String localDns;
		public int wifiStrengths;
		public int mobileStrengths;
	}

	/**
	 * Per-request message state. end records result codes, elapsed time and network conditions at
	 * completion, and calls report when the network changed.
	 */
	public static class CMIMReportMessageState {
		public int netchanged;
		public int rcode;
		public int ecode;
		public int estatus;
		public String rname;
		public int rid;
		public String url;
		public int delay;
		public long pid;
		public long timestamp;
		protected boolean isReported;
		public int begin_strength = 10000;
		public int begin_nettype;
		public int end_strength;
		public int end_nettype = 10000;

		/**
		 * delay is the elapsed milliseconds since timestamp, cast to int; it stays unchanged when
		 * timestamp is 0.
		 */
		public void end(int error, int status, int code, boolean isNetChanged) {
			rcode = error;
			ecode = code;
			estatus = status;

			if (0 != timestamp) {
				delay = (int) (System.currentTimeMillis() - timestamp);
			}

			CMIMNetworkHelper.CMIMNetworkInfo info = CMIMNetworkHelper.getNetworkInfo(true);

			CMIMBaseHelper statics = CMIMBaseHelper.getInstance();
			// 0 means no usable network; in that case, or when info is null, end_strength keeps
			// its previous value.
			end_nettype = statics.getNetworkType();
			if ((info != null) && (end_nettype > 0)) {
				// Types 2 to 1999 take info.timeout as the strength, and all other positive types
				// take info.signal; for example, type 1 gives signal, type 5 gives timeout and
				// type 2000 gives signal.
				if ((end_nettype > 1) && (end_nettype < 2000)) {
					end_strength = info.timeout;
				} else {
					end_strength = info.signal;
				}
			}

			// report runs only when isNetChanged is true.
			if (isNetChanged) {
				report();
			}
		}

		public void begin(String uri, String urn) {
		}

		public void report() {
		}
	}

	public interface CMIMQuerySessionMessageListener {
		void onCMIMQuerySessionMessageCallback(int error_code, int app_id,
				int count, String tid);
	}

	public interface CMIMModuleEventListener {
		void onCMIMAuthFailed(int error_code, int extra, String tid,
				boolean needKick);

		void onCMIMAuthSuccessed(String accountId, String userId, long uid);

		void onCMIMTokenExpired(String tid, String token, String cacheKey);

		void onQueryCMIMToken();
	}

	/**
	 * The boolean from onCMIMReceiveMessageFilter is returned unchanged by
	 * onCMIMFilterReceiveMessage.
	 */
	public interface CMIMReceiveMessageListener {
		int onCMIMReceiveMessageHandler(CMIMMsg msg, int size,
				int pendingCount, int networkContext, int networkState);

		boolean onCMIMReceiveMessageFilter(int systemid, int msgid,
				int app_type, int sys_type, String from, String to,
				String content, byte extendbuf[], int pendingCount,
				int notify_type, int sound_type, int vibration_type);
	}

	/**
	 * Travels as the opaque context of a send or chat-room request. performCallback nulls listener
	 * after the first delivery and uses isRunOnUIThread to choose the thread.
	 */
	public static class CMIMSendMessageContext {
		public CMIMSendMessageListener listener;

		public CMIMMsg msg;
		public Object context;

		public boolean isRunOnUIThread;

		public String tid;
	}

	public interface CMIMSendMessageListener {
		void onCMIMSendMessageCallback(int errorCode, String to, CMIMMsg msg,
				Object context);
	}

	public interface CMIMReportListener {
		void onCMIMReportConnectState(CMIMReportConnState reportState);

		void onCMIMReportMessageState(CMIMReportMessageState reportState);
	}

	public static interface CMIMUploadLogFilterListener {

		public Map<String,String> onCMIMUploadLogFilterDirectory(String dirName);

		public Map<String,String> onCMIMUploadLogFilterFile(String fileName);

	}
}
