/*
 * Carries one contact as the manager receives it: the base entry's fields plus an index, a uid, a
 * list of numbers, and a photo held as a type code and raw bytes. It is Parcelable, so
 * writeToParcel and the Parcel constructor form a pair that must read fields back in exactly the
 * order they were written.
 */
package com.weltano.btproxy.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltano.btproxy.phone.ContactEntry;

import java.util.Arrays;

public class PbapContactEntry extends ContactEntry {

    /**
     * 0 means no index is assigned yet; the manager then gives the entry the next running index of
     * its sync.
     */
    private int mIndex = 0;

    private String mUid = "";

    private String[] mNumbers;
    /**
     * Integer.MIN_VALUE marks an unset type; the manager skips saving a photo whose type still has
     * this value.
     */
    private int mPhotoType = Integer.MIN_VALUE;
    private byte[] mPhoto = null;

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String[] getNumbers() {
        return mNumbers;
    }

    public void setNumbers(String[] numbers) {
        mNumbers = numbers;
    }

    public int getPhotoType() {
        return mPhotoType;
    }

    public void setPhotoType(int photoType) {
        mPhotoType = photoType;
    }

    public byte[] getPhotoBytes() {
        return mPhoto;
    }

    public void setPhotoBytes(byte[] photo) {
        // An empty array is stored as null, so the getter returns either null or at least one
        // byte.
        mPhoto = null == photo || photo.length <= 0 ? null : photo;
    }

    public PbapContactEntry() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(getNumber());
        dest.writeString(getName());
        dest.writeString(getNamePinYin());
        dest.writeString(getInitials());
        dest.writeString(getPhotoUrl());
        // The boolean goes out as one byte, 1 or 0, and comes back true for any non-zero byte.
        dest.writeByte(this.isMarked() ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mIndex);
        dest.writeString(this.mUid);
        dest.writeStringArray(this.mNumbers);
    }

    protected PbapContactEntry(Parcel in) {
        setId(in.readInt());
        setNumber(in.readString());
        setName(in.readString());
        setNamePinYin(in.readString());
        setInitials(in.readString());
        setPhotoUrl(in.readString());
        setMarked(in.readByte() != 0);
        this.mIndex = in.readInt();
        this.mUid = in.readString();
        this.mNumbers = in.readStringArray();
    }

    public static final Parcelable.Creator<PbapContactEntry> CREATOR =
            new Parcelable.Creator<PbapContactEntry>() {
                @Override
                public PbapContactEntry createFromParcel(Parcel source) {
                    return new PbapContactEntry(source);
                }

                @Override
                public PbapContactEntry[] newArray(int size) {
                    return new PbapContactEntry[size];
                }
            };

    @Override
    public String toString() {
        // Prints the photo as its byte length, or null when there is none, rather than its bytes,
        // and prints the numbers array through Arrays.toString.
        return "PbapContactEntry{" +
                "mId='" + getId() + '\'' +
                ", mIndex='" + mIndex + '\'' +
                ", mUid='" + mUid + '\'' +
                ", mNumber='" + getNumber() + '\'' +
                ", mNumbers='" + Arrays.toString(mNumbers) + '\'' +
                ", mName='" + getName() + '\'' +
                ", mNamePinYin='" + getNamePinYin() + '\'' +
                ", mInitials='" + getInitials() + '\'' +
                ", mPhotoType=" + mPhotoType +
                ", mPhoto=" + (null == mPhoto ? null : mPhoto.length) +
                ", mPhotoUrl='" + getPhotoUrl() + '\'' +
                ", mMarked=" + isMarked() +
                '}';
    }
}
