/*
 * Carries the reply to a dance result report: the card, the card URL, the activity URL and an
 * optional Stay block. It can be passed between Android components as a Parcelable. For each
 * class, writeToParcel and the Parcel constructor must handle fields in the same order, because a
 * Parcel is read back in sequence. Stay is nested through writeParcelable and readParcelable.
 */
package com.cmcm.bodydance.msg.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BodyDanceReportBean implements Parcelable {
    private String card;
    private String cardUrl;
    private String toUrl;


    public static class Stay implements Parcelable {
        private int alert;

        //值 1 表示双倍饭钱活动期间，其它值表示：不在双倍饭钱 活动期内
        public  boolean isShowDoubleStay(){
            // The reply parser fills alert with optInt, which gives 0 when the key is missing, so
            // a reply without alert reads as false here.
            return alert == STATE_DOUBLE_STAY;
        }

        public static final int STATE_DOUBLE_STAY =1;

        public int getAlert() {
            return alert;
        }

        public void setAlert(int alert) {
            this.alert = alert;
        }

        private long total;

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public Stay() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order, alert then total, must match the reads in Stay(Parcel).
            dest.writeInt(this.alert);
            dest.writeLong(this.total);
        }

        protected Stay(Parcel in) {
            this.alert = in.readInt();
            this.total = in.readLong();
        }

        public static final Creator<Stay> CREATOR = new Creator<Stay>() {
            @Override
            public Stay createFromParcel(Parcel source) {
                return new Stay(source);
            }

            @Override
            public Stay[] newArray(int size) {
                return new Stay[size];
            }
        };
    }

    private Stay stay;

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getCardUrl() {
        return cardUrl;
    }

    public void setCardUrl(String cardUrl) {
        this.cardUrl = cardUrl;
    }

    public String getToUrl() {
        return toUrl;
    }

    public void setToUrl(String toUrl) {
        this.toUrl = toUrl;
    }

    public BodyDanceReportBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.card);
        dest.writeString(this.cardUrl);
        dest.writeString(this.toUrl);
        // writeParcelable records a null stay, and readParcelable returns null for it, so a report
        // without a Stay block survives a round trip.
        dest.writeParcelable(this.stay, flags);
    }

    protected BodyDanceReportBean(Parcel in) {
        this.card = in.readString();
        this.cardUrl = in.readString();
        this.toUrl = in.readString();
        // Stay's class loader is passed so the nested Parcelable class can be found when reading
        // it back.
        this.stay = in.readParcelable(Stay.class.getClassLoader());
    }

    public static final Creator<BodyDanceReportBean> CREATOR = new Creator<BodyDanceReportBean>() {
        @Override
        public BodyDanceReportBean createFromParcel(Parcel source) {
            return new BodyDanceReportBean(source);
        }

        @Override
        public BodyDanceReportBean[] newArray(int size) {
            return new BodyDanceReportBean[size];
        }
    };
}
