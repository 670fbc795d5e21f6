/*
 * Wraps one pushed message in a Parcelable so it can cross Android process or component
 * boundaries. It carries the message, its control data, an integer flag and a command marker, and
 * the nested Callback interface declares no methods.
 */
package com.cmcm.letter.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.letter.data.IMMsg;
import com.cmcm.letter.data.IMMsgControl;

public class IMMsgParser {

    //回调
    public interface Callback {
    }

    public static class PushIMMsg implements Parcelable {
        /**
         * Lets Android rebuild instances from a Parcel; createFromParcel hands the Parcel to the
         * protected constructor.
         */
        public static final Creator<PushIMMsg> CREATOR = new Creator<PushIMMsg>() {
            @Override
            public PushIMMsg[] newArray(int size) {
                return new PushIMMsg[size];
            }

            @Override
            public PushIMMsg createFromParcel(Parcel in) {
                return new PushIMMsg(in);
            }
        };
        public IMMsg imMsg;
        public int offon;
        public IMMsgControl imMsgControl;
        public boolean isCmd;

        public PushIMMsg() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order here must match the read order in the Parcel constructor exactly:
            // message, int, control, byte.
            out.writeParcelable(this.imMsg, flags);
            out.writeInt(this.offon);
            out.writeParcelable(this.imMsgControl, flags);
            // The boolean travels as a byte 1 or 0 and is read back as true for any nonzero byte.
            out.writeByte((byte) (this.isCmd ? 1 : 0));
        }

        protected PushIMMsg(Parcel in) {
            this.imMsg = in.readParcelable(IMMsg.class.getClassLoader());
            this.offon = in.readInt();
            this.imMsgControl = in.readParcelable(IMMsgControl.class.getClassLoader());
            this.isCmd = in.readByte() != 0;
        }
    }
}
