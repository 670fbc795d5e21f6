/*
 * Holds one shared manager that starts chat-related HTTP requests and turns each reply into an
 * event on the default EventBus. Each request method builds a request message around an
 * AsyncActionCallback, hands it to HttpManager and returns at once. The callback later posts, in
 * most cases, either the parsed result or a failure object of the same type, so subscribers listen
 * by type and must check the object's fields to tell success from failure. A successful token
 * request also stores the token in accessToken, the only state the manager keeps.
 */
package com.torrovex.cmvideo.chat.request;

import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.request.param.KCoinInfoMessage;
import com.torrovex.cmvideo.chat.request.param.RequestAccessToken;
import com.torrovex.cmvideo.chat.request.param.RequestContributeInfo;
import com.torrovex.cmvideo.chat.request.result.ContributeInfoResult;
import com.torrovex.cmvideo.chat.request.result.AccessTokenResult;
import com.torrovex.money.util.KCoinInfo;

import de.greenrobot.event.EventBus;

public class ChatRequestManager {

	/**
	 * The JVM initializes InstanceHolder only when getInstance first reads it, so the single
	 * instance is created lazily, and class initialization makes that creation thread-safe.
	 */
	static final class InstanceHolder {
		private static ChatRequestManager instance = new ChatRequestManager();
	}

	private static final String serverTokenUrl = ServerAddressUtils.serverApiHost + "/serverapi/getServerToken";
	public static final String videoSortUsersUrl = ServerAddressUtils.apiHost + "/contribution/getVideoSortUsers";
	public static final String praiseMsgCountUrl = ServerAddressUtils.apiHost + "/message/praisemsgcount";

	public static final String praiseMsgCountAltUrl = ServerAddressUtils.alternateApiHost + "/message/praisemsgcount";

	public static ChatRequestManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Null until a token request succeeds; each later success overwrites it, and failed requests
	 * leave the previous value in place.
	 */
	public String accessToken = null;

	private ChatRequestManager() {
	}

	/**
	 * Returns true as soon as the request is handed to HttpManager; the outcome arrives later as
	 * an AccessTokenResult event.
	 */
	public final boolean requestAccessToken(String userId, String username, String portraitUri) {
		final ChatRequestManager manager = this;

		RequestAccessToken message = new RequestAccessToken(serverTokenUrl,
				userId, username, portraitUri,
				new AsyncActionCallback() {

					@Override
					public final void onResult(int status, Object msg) {
						LogHelper.d("getRoomYunAccessToken",
								"getServerToken " + status);
						if (status == 1) {
							String result = (String)msg;
							// With status 1 but an empty body the callback returns without posting
							// anything, so subscribers get no event for that request.
							if (TextUtils.isEmpty(result)) {
								return;
							}
							AccessTokenResult tokenResult = AccessTokenResult.parse(result);
							// A body that does not parse, reports failure or lacks data is
							// replaced by a fresh AccessTokenResult with status 0, and accessToken
							// is not touched.
							if (tokenResult == null || !tokenResult.isSuccess() || tokenResult.data == null) {
								AccessTokenResult error = new AccessTokenResult();
								error.status = 0;
								EventBus.getDefault().post(error);
								return;
							}
							manager.accessToken = tokenResult.data.token;
							EventBus.getDefault().post(tokenResult);
						} else {
							// Any status other than 1 gets the same status-0 result as a bad body.
							AccessTokenResult error = new AccessTokenResult();
							error.status = 0;
							EventBus.getDefault().post(error);
						}
					}
				});

		HttpManager httpManager = HttpManager.getInstance();
		httpManager.add(message);
		return true;
	}

	/**
	 * Returns true once the request is handed over; the result comes later as a KCoinInfo event.
	 */
	public final boolean requestKCoinInfo(String hostId, String videoId) {
		KCoinInfoMessage msg = new KCoinInfoMessage(hostId, videoId,
				new AsyncActionCallback() {

					@Override
					public final void onResult(int status, Object msg) {
						if (status == 1) {
							KCoinInfo info = (KCoinInfo)msg;
							if (info != null) {
								EventBus.getDefault().post(info);
							} else {
								// Status 1 with a null object still posts a default KCoinInfo, so
								// a KCoinInfo is posted for every reply and subscribers cannot
								// tell failure by type.
								EventBus.getDefault().post(new KCoinInfo());
							}
						} else {
							EventBus.getDefault().post(new KCoinInfo());
						}
					}
				});
		HttpManager httpManager = HttpManager.getInstance();
		httpManager.add(msg);
		return true;
	}

	/**
	 * Always ends in a ContributeInfoResult on the EventBus: a failed request or an unparsable
	 * body gives one whose isSuccess() is false.
	 */
	public final void requestContributeInfo(String hostId, String videoId) {
		RequestContributeInfo msg = new RequestContributeInfo(NetVideoStatUtils.contributionInfoUrl, hostId, videoId,
				new AsyncActionCallback() {
					@Override
					public final void onResult(int status, Object msg) {
						ContributeInfoResult result = null;
						// The instanceof test also rejects a null msg, which then falls through to
						// the error result.
						if (status == 1 && msg instanceof String) {
							result = ContributeInfoResult.parse((String) msg);
						}
						if (result == null) {
							result = new ContributeInfoResult();
							result.setError();
						}
						EventBus.getDefault().post(result);
					}
				});
		HttpManager.getInstance().add(msg);
	}
}
