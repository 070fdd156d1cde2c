// Stands in for the Bluetooth module's service app (com.nforetek.bt): one call as the HFP service reports it.
package com.nforetek.bt.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NfHfpClientCall implements Parcelable {
    private final int mId;
    private final int mState;
    private final String mNumber;
    private final boolean mOutgoing;

    public NfHfpClientCall(int id, int state, String number, boolean outgoing) {
        mId = id;
        mState = state;
        mNumber = number;
        mOutgoing = outgoing;
    }

    public int getId() {
        return mId;
    }

    /** One of the call states 0..7 (BTGocConstants.CALL_STATE_*). */
    public int getState() {
        return mState;
    }

    public String getNumber() {
        return mNumber;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    @Override
    public String toString() {
        return "NfHfpClientCall{id=" + mId + ", state=" + mState + ", number=" + mNumber + ", outgoing=" + mOutgoing + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeInt(mState);
        out.writeString(mNumber);
        out.writeInt(mOutgoing ? 1 : 0);
    }

    public static final Creator<NfHfpClientCall> CREATOR = new Creator<NfHfpClientCall>() {
        @Override
        public NfHfpClientCall createFromParcel(Parcel in) {
            return new NfHfpClientCall(in.readInt(), in.readInt(), in.readString(), 0 != in.readInt());
        }

        @Override
        public NfHfpClientCall[] newArray(int size) {
            return new NfHfpClientCall[size];
        }
    };
}
