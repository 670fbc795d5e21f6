/*
 * Holds per-section recording settings, currently a RecRate choice that defaults to normal speed,
 * in a Parcelable type.
 */
package com.ralviria.recordlib.service.model.base;

import android.os.Parcel;
import android.os.Parcelable;

public class SectionConfig implements Parcelable {

    private RecRate recRate = RecRate.NORMAL_SPEED;

    public SectionConfig() {
    }

    public RecRate getRecRate() {
        // A null stored through setRecRate is replaced here with NORMAL_SPEED, so callers never
        // receive null.
        if (recRate == null) {
            recRate = RecRate.NORMAL_SPEED;
        }
        return recRate;
    }

    public void setRecRate(RecRate recRate) {
        this.recRate = recRate;
    }

    @Override
    public SectionConfig clone() {
        SectionConfig config = new SectionConfig();
        // Enum constants are shared singletons, so copying the reference is enough for an
        // independent config.
        config.recRate = recRate;
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected SectionConfig(Parcel in) {

    }

    public static final Creator<SectionConfig> CREATOR = new Creator<SectionConfig>() {
        @Override
        public SectionConfig createFromParcel(Parcel in) {
            return new SectionConfig(in);
        }

        @Override
        public SectionConfig[] newArray(int size) {
            return new SectionConfig[size];
        }
    };

    public enum RecRate {
        LOW_SPEED(0.3f),
        HALF_SPEED(0.5f),
        NORMAL_SPEED(1.0f),
        DOUBLE_SPEED(2.0f),
        THREE_SPEED(3.0f);

        /**
         * The multiplier the constant stands for, such as 0.5 for HALF_SPEED or 2.0 for
         * DOUBLE_SPEED.
         */
        public float speed;

        RecRate(float speed) {
            this.speed = speed;
        }
    }
}
