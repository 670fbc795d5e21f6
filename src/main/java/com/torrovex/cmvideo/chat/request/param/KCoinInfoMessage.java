/*
 * Signed POST that sends the host and video ids, plus device info, to the K-coin info URL and
 * parses the reply into a KCoinInfo. The constructor sets the callback and calls build, so the
 * message is ready to hand to HttpManager as soon as it is created.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;
import com.torrovex.money.util.KCoinInfo;

import java.util.HashMap;
import java.util.Map;

public class KCoinInfoMessage extends SessionManager.BaseSessionHttpMsg2 {
	private String hostId;
	private String videoId;

	public KCoinInfoMessage(String hostId, String videoId, AsyncActionCallback callback) {
		super(false);
		this.hostId = hostId;
		this.videoId = videoId;
		setCallback(callback);
		build();
	}

	@Override
	public String getBaseUrl() {
		return ServerAddressUtils.kCoinInfoUrl;
	}

	@Override
	public String getPostTextParam() {
		HashMap<String, String> params = new HashMap<>();
		params.put("hostid", hostId);
		params.put("videoid", videoId);
		HashMap<String, String> deviceInfo = AppUtil.getDeviceInfo();
		// Device keys are added after hostid and videoid, so a device key with the same name would
		// replace them.
		params.putAll(deviceInfo);
		return SignatureGen.sign(params);
	}

	@Override
	public int onRawResultContent(String content) {
		KCoinInfo info = KCoinInfo.parse(content);
		// The result object is set even when parsing yields null; the return code 2 is what marks
		// that case as a failure.
		setResultObject(info);
		if (info != null) {
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	public Map<String, String> getGetTextParam() {
		return null;
	}
}
