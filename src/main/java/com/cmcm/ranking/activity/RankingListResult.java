/*
 * Parcelable list result that adds one RankingBean to the paged list, so the list and that entry
 * can be parcelled together.
 */
package com.cmcm.ranking.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.bean.WrapListBean;

public class RankingListResult extends WrapListBean<RankingBean> implements Parcelable {

    RankingBean rankingBean;

    public RankingListResult() {

    }

    /**
     * Reads the superclass fields first and the bean after them, the same order writeToParcel
     * uses; changing one side alone breaks the read.
     */
    protected RankingListResult(Parcel in) {
        super(in);
        rankingBean = in.readParcelable(RankingBean.class.getClassLoader());
    }

    public static final Creator<RankingListResult> CREATOR = new Creator<RankingListResult>() {
        @Override
        public RankingListResult createFromParcel(Parcel in) {
            return new RankingListResult(in);
        }

        @Override
        public RankingListResult[] newArray(int size) {
            return new RankingListResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(rankingBean, flags);
    }
}
