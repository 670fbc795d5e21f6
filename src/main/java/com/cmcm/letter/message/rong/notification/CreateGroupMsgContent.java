/*
 * Represents a group-creation notification. The byte constructor reads the group from "grp" and
 * the owner from "owner" into the target user fields, and buildJson writes those keys back. On
 * receipt it runs the base handling and then queues a background request through
 * DataJobIntentService to load the new group. Its type is CREATE_GROUP, so the base routing sends
 * GROUP conversations to the notice store and never to the chat store. The display texts are a
 * fixed chat line and a notice naming the group.
 */
package com.cmcm.letter.message.rong.notification;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.shorts.R;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Message;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:grpnfycreate", flag = 3)
public class CreateGroupMsgContent extends BaseNotificationMsgContent {
	public CreateGroupMsgContent(Parcel in) {
		super(in);
	}

	/**
	 * super(data) has already read the metadata. This second parse of the same bytes fills the
	 * group and owner fields.
	 */
	public CreateGroupMsgContent(byte[] data) {
		super(data);

		String jsonStr = null;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);

			JSONObject obj = jsonObject.optJSONObject("grp");
			if (obj != null) parseGroupJsonObj(obj);

			obj = jsonObject.optJSONObject("owner");
			// The owner fills the target (uid) fields, not the operator fields, so operateUid
			// stays "" and getInvolvedUserIds lists only the owner.
			if (obj != null) parseUserJsonObj(obj, false);
		} catch (JSONException e) {
			e.getMessage();
		}
	}

	@Override
	public int getType() {
		return CREATE_GROUP;
	}

	@Override
	public byte[] encode() {
		JSONObject jsonObject = buildJson();
		if (jsonObject != null) {
			try {
				return jsonObject.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public JSONObject buildJson() {
		// Adds "grp" and "owner" to the base metadata object, mirroring the byte constructor.
		JSONObject jsonObject = super.buildJson();
		try {
			jsonObject.put("grp", buildGroupJsonObj());
			jsonObject.put("owner", buildUserJsonObj(false));
		} catch (JSONException e) {
			e.getMessage();
			return null;
		}
		return jsonObject;
	}

	@Override
	public void onReceiveGroupNotification(Message message) {
		// Must run first: it sets time, which lastMsgTime copies below, and it runs the receivers
		// before the load job is queued.
		super.onReceiveGroupNotification(message);
		UserInfo info = new UserInfo();
		info.userType = 4;
		info.userId = gid;
		info.lastMsgTime = time;
		// Ask the data service to load the newly created group
		DataController controller = DataController.getInstance();
		Intent intent = new Intent();
		// The job runs through the controller's context. The group is described by a UserInfo of
		// userType 4 whose userId is the group id.
		intent.setClass(controller.context, DataJobIntentService.class);
		intent.putExtra("request_param", info);
		intent.putExtra("request_type", 65);
		DataJobIntentService.enqueue(controller.context, intent);
	}

	@Override
	public String buildChatDisplayContent() {
		// The same fixed text for every creation, unlike the notice text, which includes gname.
		return BloodEyeApplication.getInstance().getString(R.string.create_group_successfully);
	}

	@Override
	public SpannableString buildNoticeDisplayContent() {
		return new SpannableString(BloodEyeApplication.getInstance().getString(
				R.string.your_fam_created, gname));
	}

	public static final Parcelable.Creator<CreateGroupMsgContent> CREATOR = new Parcelable.Creator<CreateGroupMsgContent>() {
		@Override
		public CreateGroupMsgContent createFromParcel(Parcel in) {
			return new CreateGroupMsgContent(in);
		}

		@Override
		public CreateGroupMsgContent[] newArray(int size) {
			return new CreateGroupMsgContent[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adds no fields of its own, so the parcel holds only the base fields in base order.
		super.writeToParcel(dest, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
