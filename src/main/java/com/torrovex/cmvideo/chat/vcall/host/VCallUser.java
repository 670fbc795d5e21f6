/*
 * Holds one user entry for the call list, built either from a JSON object in the server reply or
 * from an InteractEntryMsgContent. compareTo puts users with verify type 3 or 6 ahead of all
 * others, then orders by larger contribution, then by later timestamp. The helpers parse the
 * numeric strings again on each comparison. equals matches users by userId, ignoring case.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.text.SpannableStringBuilder;

import com.torrovex.cmvideo.chat.msgcontent.InteractEntryMsgContent;

import org.json.JSONException;
import org.json.JSONObject;

public class VCallUser implements Comparable{

	String userId;
	String nickname;
	String faceUrl;
	/**
	 * verifyType and contribution default to "0", which compareTo can parse on an instance whose
	 * fields were never filled.
	 */
	String verifyType = "0";
	String contribution = "0";
	private String regType;
	boolean hasSpecialFlag = false;
	private boolean hasRegType = false;
	private String sortKey;
	String level;
	SpannableStringBuilder styledName;
	boolean isSpecial = false;
	long timestamp;
	public int rankType = 2;

	@Override
	public int compareTo(Object o) {
		VCallUser ru = (VCallUser)o;
		if (this == o) return 0;
		// For example, A with verifyType 3 and contribution 10 sorts before B with verifyType 1
		// and contribution 500, because the group check decides first. Two type-1 users with
		// contributions 500 and 10 put 500 first, and equal contributions put the larger timestamp
		// first.
		if (compareVerifyType(ru) == 0) {
			if (compareContribution(ru) != 0) return compareContribution(ru);
			Long t = timestamp - ru.timestamp;
			if (t > 0) return -1;
			if (t < 0) return 1;
			return 0;
		}
		return compareVerifyType(ru);
	}

	public VCallUser() {

	}

	/**
	 * Builds an entry from the message content with regType "0" and isSpecial set. The numeric
	 * values become strings by concatenation with "".
	 */
	public VCallUser(InteractEntryMsgContent gift) {
		this.userId = gift.getUid();
		this.nickname = gift.getNickName();
		this.faceUrl = gift.getFaceUrl();
		this.regType = "0";
		this.verifyType = "" + gift.getVerifyType();
		this.contribution = "" + gift.getContribution();
		this.level = "" + gift.getCommonData().userLevel;
		this.sortKey = "" + gift.getCurrentExp();
		isSpecial = true;

	}

	/**
	 * Every key is read with getString, so any missing key throws JSONException, which is caught
	 * and turned into a null return.
	 */
	public static VCallUser fromJson(JSONObject obj) {
		try {
			VCallUser info = new VCallUser();
			info.userId = obj.getString("uid");
			info.nickname = obj.getString("nickname");
			info.faceUrl = obj.getString("face");
			info.regType = obj.getString("reg_type");
			info.verifyType = obj.getString("verify_type");
			info.contribution = obj.getString("contribution");
			info.level = obj.getString("level");
			info.sortKey = obj.getString("sort");

			return info;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	// uid相同，才认为是同一个。
    @Override
    public boolean equals(Object o) {
        if ((this == o)) return true;
        if (!(o instanceof VCallUser)) return false;
		VCallUser ru = (VCallUser) o;
        // userId must be non-null on this side, because equalsIgnoreCase is called on it.
        if (!this.userId.equalsIgnoreCase(ru.userId)) return false;
        return true;
    }

	private int compareVerifyType(VCallUser ru) {
		Integer a = Integer.parseInt(this.verifyType);
		Integer b = Integer.parseInt(ru.verifyType);

		// Two users both inside the 3-or-6 group, or both outside it, count as equal here. Only a
		// mismatch decides, and then the group member comes first.
		if (isSpecialVerifyType(a) && isSpecialVerifyType(b)) return 0;

		if (!isSpecialVerifyType(a) && isSpecialVerifyType(b)) return 1;
		if (isSpecialVerifyType(a) && !isSpecialVerifyType(b)) return -1;

		return 0;
	}
	private static boolean isSpecialVerifyType(Integer a) {
		return a == 3 || a == 6;
	}

	private int compareContribution(VCallUser v) {
		Long a = Long.parseLong(this.contribution);
		Long b = Long.parseLong(v.contribution);

		Long result = a - b;

		// A larger contribution returns -1, which places it earlier in an ascending sort.
		if (result > 0) return -1;
		if (result < 0) return 1;
		return 0;

	}
}
