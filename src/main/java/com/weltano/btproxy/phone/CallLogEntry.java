/*
 * Parcelable record of one call log row: id, type, number, name, timestamp and photo url, filled
 * through setters after the no-arg constructor. writeToParcel writes the six fields and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order. A field added to one
 * must be added at the same place in the other.
 */
package com.weltano.btproxy.phone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call log row. Type: 1 incoming, 2 outgoing, 3 missed (as CallStateHandler writes them);
 * the timestamp is in milliseconds.
 */
public class CallLogEntry implements Parcelable {

    private int mId;
    private int mType;
    private String mNumber;
    private String mName;
    private long mTimestamp;
    private String mPhotoUrl;

    /**
     * Until the setters run, the id, type and timestamp stay 0 and the three strings stay null.
     */
    public CallLogEntry() {
    }

    protected CallLogEntry(Parcel in) {
        mId = in.readInt();
        mType = in.readInt();
        mNumber = in.readString();
        mName = in.readString();
        // The timestamp travels as a long. Reading it as an int would leave every later read
        // misaligned.
        mTimestamp = in.readLong();
        mPhotoUrl = in.readString();
    }

    public static final Creator<CallLogEntry> CREATOR = new Creator<CallLogEntry>() {
        @Override
        public CallLogEntry createFromParcel(Parcel in) {
            return new CallLogEntry(in);
        }

        @Override
        public CallLogEntry[] newArray(int size) {
            return new CallLogEntry[size];
        }
    };

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * The value is stored as given with no check, so a negative or zero value is kept as is.
     */
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mType);
        dest.writeString(mNumber);
        dest.writeString(mName);
        dest.writeLong(mTimestamp);
        dest.writeString(mPhotoUrl);
    }

    @Override
    public String toString() {
        return "CallLogEntry{mId=" + mId + ", mType=" + mType + ", mNumber=" + mNumber
                + ", mName=" + mName + ", mTimestamp=" + mTimestamp + ", mPhotoUrl=" + mPhotoUrl + "}";
    }
}
