/*
 * Plain data holder for one country's name, code, flag URL, live count and coordinates. It can be
 * passed in a Bundle or Intent through Parcelable. The field order written in writeToParcel is
 * read back in the same order by the Parcel constructor. CREATOR rebuilds instances from that
 * order.
 */
package com.cmcm.user.global.presenter.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class CountryBo implements Parcelable {

    public String countryName;
    public String countryImgUrl;
    public String countryCode;
    public int liveNumber;
    public double countryLnt;
    public double countryLat;

    public CountryBo(){

    }

    /**
     * The read order must match writeToParcel exactly (three strings, an int, then countryLnt
     * before countryLat). Otherwise the values end up in the wrong fields.
     */
    protected CountryBo(Parcel in) {
        countryName = in.readString();
        countryImgUrl = in.readString();
        countryCode = in.readString();
        liveNumber = in.readInt();
        countryLnt = in.readDouble();
        countryLat = in.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryName);
        dest.writeString(countryImgUrl);
        dest.writeString(countryCode);
        dest.writeInt(liveNumber);
        dest.writeDouble(countryLnt);
        dest.writeDouble(countryLat);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild CountryBo from a Parcel.
     */
    public static final Creator<CountryBo> CREATOR = new Creator<CountryBo>() {
        @Override
        public CountryBo createFromParcel(Parcel in) {
            return new CountryBo(in);
        }

        @Override
        public CountryBo[] newArray(int size) {
            return new CountryBo[size];
        }
    };
}
