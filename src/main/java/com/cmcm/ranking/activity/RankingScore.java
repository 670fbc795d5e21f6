/*
 * Parcelable holder of a total and three component scores, all plain ints that default to 0.
 */
package com.cmcm.ranking.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class RankingScore implements Parcelable {

    public int total;
    public int scoreA;
    public int scoreB;
    public int scoreC;

    public RankingScore() {

    }

    /**
     * Fields are read in the order total, scoreA, scoreB, scoreC, which matches writeToParcel; a
     * field added on one side must go at the same position on the other.
     */
    protected RankingScore(Parcel in) {
        total = in.readInt();
        scoreA = in.readInt();
        scoreB = in.readInt();
        scoreC = in.readInt();
    }

    public static final Creator<RankingScore> CREATOR = new Creator<RankingScore>() {
        @Override
        public RankingScore createFromParcel(Parcel in) {
            return new RankingScore(in);
        }

        @Override
        public RankingScore[] newArray(int size) {
            return new RankingScore[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(scoreA);
        dest.writeInt(scoreB);
        dest.writeInt(scoreC);
    }
}
