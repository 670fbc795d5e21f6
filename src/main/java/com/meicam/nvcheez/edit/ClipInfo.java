/*
 * Describes one recorded video clip: a UUID clip id, recorded-file flag, file path, speed, mute,
 * trim in and out points, and a duet capture time. clone copies every field, the id included, into
 * a new instance. The same fields pass through a Parcel in a fixed order, so draft code can keep
 * copies apart from the originals.
 */
package com.meicam.nvcheez.edit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class ClipInfo  implements Parcelable {
    private String clipId;
    /**
     * Public, and also reached through isRecFile/setRecFile; both touch this same field.
     */
    public boolean isRecFile = false;
    private String m_filePath;
    private float    m_speed;
    private boolean m_mute;
    private long   m_trimIn;
    private long   m_trimOut;
    private long   m_duetCaptureTime;

    /**
     * Each new clip gets a fresh random id; speed starts at 1, both trims at -1 and the duet
     * capture time at 0.
     */
    public ClipInfo() {
        clipId = UUID.randomUUID().toString();
        m_filePath = null;
        m_speed = 1.0f;
        m_mute = false;

        m_trimIn = -1;
        m_trimOut = -1;
    }

    /**
     * Keeps the same clipId, so a clone maps to the same draft file path as its source, while
     * changing one copy's path or trims leaves the other alone.
     */
    public ClipInfo clone() {
        ClipInfo newInfo = new ClipInfo();
        newInfo.setClipId(clipId);
        newInfo.setRecFile(isRecFile);
        newInfo.setFilePath(m_filePath);
        newInfo.setSpeed(m_speed);
        newInfo.setMute(m_mute);
        newInfo.changeTrimIn(m_trimIn);
        newInfo.changeTrimOut(m_trimOut);
        newInfo.setDuetCaptureTime(m_duetCaptureTime);
        return newInfo;
    }

    public String getClipId() {
        return clipId;
    }

    public void setClipId(String clipId) {
        this.clipId = clipId;
    }

    public boolean isRecFile() {
        return isRecFile;
    }

    public void setRecFile(boolean recFile) {
        isRecFile = recFile;
    }

    public void setFilePath(String path) {m_filePath = path; }
    public String getFilePath() { return m_filePath; }

    public void setSpeed(float speed) { m_speed = speed; }
    public float getSpeed() { return m_speed; }

    public void setMute(boolean mute) {m_mute = mute;}
    public boolean getMute() {return m_mute;}

    public void changeTrimIn(long trimIn) {m_trimIn = trimIn;}
    public long getTrimIn() {return m_trimIn;}

    public void changeTrimOut(long trimOut) {m_trimOut = trimOut;}
    public long getTrimOut() {return m_trimOut;}

    public long getDuetCaptureTime() {
        return m_duetCaptureTime;
    }

    public void setDuetCaptureTime(long duetCaptureTime) {
        m_duetCaptureTime = duetCaptureTime;
    }




    /**
     * Read order must match writeToParcel: id, rec flag, path, speed, mute, trim in, trim out,
     * duet time. Booleans travel as one byte, and any non-zero byte means true.
     */
    protected ClipInfo(Parcel in) {
        clipId = in.readString();
        isRecFile = in.readByte() != 0;
        m_filePath = in.readString();
        m_speed = in.readFloat();
        m_mute = in.readByte() != 0;
        m_trimIn = in.readLong();
        m_trimOut = in.readLong();
        m_duetCaptureTime = in.readLong();
    }

    public static final Creator<ClipInfo> CREATOR = new Creator<ClipInfo>() {
        @Override
        public ClipInfo createFromParcel(Parcel in) {
            return new ClipInfo(in);
        }

        @Override
        public ClipInfo[] newArray(int size) {
            return new ClipInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order read back by the Parcel constructor; adding a field means adding it at the same
     * place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clipId);
        dest.writeByte((byte) (isRecFile ? 1 : 0));
        dest.writeString(m_filePath);
        dest.writeFloat(m_speed);
        dest.writeByte((byte) (m_mute ? 1 : 0));
        dest.writeLong(m_trimIn);
        dest.writeLong(m_trimOut);
        dest.writeLong(m_duetCaptureTime);
    }
}
