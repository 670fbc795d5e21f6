/*
 * Carries a game-start message with a remaining time and a total-life count, tagged
 * app:passgamestartmsg. The values round-trip through UTF-8 JSON under the keys leftTime and
 * totalLife. Through a Parcel they travel as two ints followed by the common data.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 游戏开始的消息
* */
@MessageTag(value = "app:passgamestartmsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class TempletGameStartMsgContent extends BaseContent {

    private int mLeftTime;
    private int mTotalLife;

    public int getLeftTime() {
        return mLeftTime;
    }

    public int getTotalLife() {
        return mTotalLife;
    }

    /**
     * Only the time is set here, so mTotalLife keeps its default of 0 unless a decoding
     * constructor fills it.
     */
    public TempletGameStartMsgContent(int leftTime) {
        this.mLeftTime = leftTime;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("leftTime", mLeftTime);
			// The common data is merged between the two puts. JSON key order has no meaning, so
			// this placement does not change what decoding reads.
			writeCommonDataToJson(jsonObject);

			jsonObject.put("totalLife", mTotalLife);
		}catch (JSONException e) {
			e.getMessage();
		}
		try {
			return jsonObject.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
    }

    @Override
    public double probabilityOfSend(int priority) {
        return 1;
    }

    @Override
    public double probabilityOfShow(int priority) {
        return 1;
    }

    public TempletGameStartMsgContent(byte[] data) {

        String jsonStr = null;
        try {
            // The catch is empty, but UTF-8 is always available in Java, so jsonStr is set from
            // data in practice.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optInt returns 0 for a missing or non-numeric key, so a payload without totalLife
            // decodes with 0 lives.
            mLeftTime = jsonObject.optInt("leftTime");
            readCommonDataFromJson(jsonObject);
            mTotalLife = jsonObject.optInt("totalLife");
        }catch (JSONException e) {
            e.getMessage();
        }
    }

	/**
	 * Parcel 序列化并生成 BaseContent{ @link BaseContent}
	 *
	 * @param parcel 序列化
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		ParcelUtils.writeToParcel(parcel, mLeftTime);
		ParcelUtils.writeToParcel(parcel, mTotalLife);
		writeCommonDataToParcel(parcel);
	}

	/**
	 * 读取接口，目的是要从Parcel中构造一个实现了Parcelable的类的实例处理。
	 */
	public static final Parcelable.Creator<TempletGameStartMsgContent> CREATOR = new Parcelable.Creator<TempletGameStartMsgContent>() {

		@Override
		public TempletGameStartMsgContent createFromParcel(Parcel source) {
			return new TempletGameStartMsgContent(source);
		}

		@Override
		public TempletGameStartMsgContent[] newArray(int size) {
			return new TempletGameStartMsgContent[size];
		}
	};

	public TempletGameStartMsgContent(Parcel parcel) {
		// Reads values in exactly the order writeToParcel wrote them: leftTime, then totalLife,
		// then the common data.
		mLeftTime = ParcelUtils.readIntFromParcel(parcel);
		mTotalLife = ParcelUtils.readIntFromParcel(parcel);
		readCommonDataFromParcel(parcel);
	}
}
