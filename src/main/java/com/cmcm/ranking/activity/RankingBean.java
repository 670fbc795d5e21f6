/*
 * Holds one ranking entry, the type used both for list rows and for the current user's own entry;
 * its public fields are filled directly by the JSON parser. Parcelable support reads the fields in
 * exactly the order writeToParcel writes them, so a new field must take the same position in both.
 */
package com.cmcm.ranking.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class RankingBean implements Parcelable {
	public String uid;
	public String uname;
	public String nickname;
	public String sex;
	public String face;
	public String is_verified;
	/**
	 * Relation code string that the adapter compares against fixed values to pick the follow icon.
	 */
	public String is_relation;
	public RankingScore score;
	/**
	 * Stays 0 when the JSON has no "rank" key.
	 */
	public int rank;

	public RankingBean() {

	}

	protected RankingBean(Parcel in) {
		uid = in.readString();
		uname = in.readString();
		nickname = in.readString();
		sex = in.readString();
		face = in.readString();
		is_verified = in.readString();
		is_relation = in.readString();
		// writeParcelable accepts null, so an entry without a score comes back with a null score.
		score = in.readParcelable(RankingScore.class.getClassLoader());
		rank = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(uname);
		dest.writeString(nickname);
		dest.writeString(sex);
		dest.writeString(face);
		dest.writeString(is_verified);
		dest.writeString(is_relation);
		dest.writeParcelable(score, flags);
		dest.writeInt(rank);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RankingBean> CREATOR = new Parcelable.Creator<RankingBean>() {
		@Override
		public RankingBean createFromParcel(Parcel in) {
			return new RankingBean(in);
		}

		@Override
		public RankingBean[] newArray(int size) {
			return new RankingBean[size];
		}
	};

}
