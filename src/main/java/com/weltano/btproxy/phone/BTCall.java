/*
 * Parcelable record of one call: id, state, number, direction and the net-call flag. Setters let a
 * call be updated in place, and the no-arg constructor lets it be built field by field. The Parcel
 * constructor, reached through CREATOR, reads the five fields in the order writeToParcel writes
 * them.
 */
package com.weltano.btproxy.phone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call on the connected phone. State: 0 ACTIVE, 1 HELD, 2 DIALING, 3 ALERTING, 4 INCOMING,
 * 5 WAITING, 6 HELD_BY_RESPONSE_AND_HOLD, 7 TERMINATED. The net-call flag is set by
 * CallStateHandler, not by the back ends.
 */
public class BTCall implements Parcelable {

    private int mId;
    private int mState;
    private String mNumber;
    private boolean mOutgoing;
    /**
     * The four-argument constructor does not set this flag, so a call built from back-end data
     * starts as not a net call.
     */
    private boolean mNetCall = false;

    public BTCall() {
    }

    public BTCall(int id, int state, String number, boolean outgoing) {
        mId = id;
        mState = state;
        mNumber = number;
        mOutgoing = outgoing;
    }

    /**
     * Each boolean arrives as one byte; any non-zero value reads back as true.
     */
    protected BTCall(Parcel in) {
        mId = in.readInt();
        mState = in.readInt();
        mNumber = in.readString();
        mOutgoing = in.readByte() != 0;
        mNetCall = in.readByte() != 0;
    }

    public static final Creator<BTCall> CREATOR = new Creator<BTCall>() {
        @Override
        public BTCall createFromParcel(Parcel in) {
            return new BTCall(in);
        }

        @Override
        public BTCall[] newArray(int size) {
            return new BTCall[size];
        }
    };

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public void setOutgoing(boolean outgoing) {
        mOutgoing = outgoing;
    }

    public boolean isNetCall() {
        return mNetCall;
    }

    public void setNetCall(boolean netCall) {
        mNetCall = netCall;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of the writes must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mState);
        dest.writeString(mNumber);
        // Booleans are written as 1 or 0 bytes. These two writes and the two byte reads in the
        // Parcel constructor must move together whenever a field is added, or every later field
        // shifts.
        dest.writeByte(mOutgoing ? (byte) 1 : (byte) 0);
        dest.writeByte(mNetCall ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        return "BTCall{mId=" + mId + ", mState=" + mState + ", mNumber=" + mNumber
                + ", mOutgoing=" + mOutgoing + ", mNetCall=" + mNetCall + "}";
    }
}
