/*
 * Parcelable phonebook row: id, number, name, its pinyin form, initials, photo url and a marked
 * flag, filled through setters after the no-arg constructor. writeToParcel and the protected
 * Parcel constructor handle the seven fields in one fixed order. Because the constructor is
 * protected, a subclass can reuse it for these fields and then read its own.
 */
package com.weltano.btproxy.phone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phonebook row as the clients see it. Plain fields and a no-arg constructor, because the
 * favourite lists are stored with Gson (SPUtils); service/PbapContactEntry extends it.
 */
public class ContactEntry implements Parcelable {

    private int mId;
    private String mNumber;
    private String mName;
    /**
     * Holds a sort key such as ContactsBaseUtil.getPinYin produces. Nothing here derives it from
     * mName, so a caller that changes the name must set this too.
     */
    private String mNamePinYin;
    private String mInitials;
    private String mPhotoUrl;
    /**
     * False for a new entry; a parcel restores it from one byte, where any non-zero value means
     * true.
     */
    private boolean mMarked = false;

    public ContactEntry() {
    }

    /**
     * Reads in the order writeToParcel writes; PbapContactEntry writes the same fields first.
     */
    protected ContactEntry(Parcel in) {
        mId = in.readInt();
        mNumber = in.readString();
        mName = in.readString();
        mNamePinYin = in.readString();
        mInitials = in.readString();
        mPhotoUrl = in.readString();
        mMarked = in.readByte() != 0;
    }

    /**
     * CREATOR always builds a plain ContactEntry, so a subclass that writes extra fields needs its
     * own CREATOR to read them back.
     */
    public static final Creator<ContactEntry> CREATOR = new Creator<ContactEntry>() {
        @Override
        public ContactEntry createFromParcel(Parcel in) {
            return new ContactEntry(in);
        }

        @Override
        public ContactEntry[] newArray(int size) {
            return new ContactEntry[size];
        }
    };

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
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

    public String getNamePinYin() {
        return mNamePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        mNamePinYin = namePinYin;
    }

    public String getInitials() {
        return mInitials;
    }

    public void setInitials(String initials) {
        mInitials = initials;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        mPhotoUrl = photoUrl;
    }

    public boolean isMarked() {
        return mMarked;
    }

    public void setMarked(boolean marked) {
        mMarked = marked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mNumber);
        dest.writeString(mName);
        dest.writeString(mNamePinYin);
        dest.writeString(mInitials);
        dest.writeString(mPhotoUrl);
        // This byte is the last field written and the last one read. Any new field must go at the
        // same point in both methods.
        dest.writeByte(mMarked ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        return "ContactEntry{mId=" + mId + ", mNumber=" + mNumber + ", mName=" + mName
                + ", mNamePinYin=" + mNamePinYin + ", mInitials=" + mInitials
                + ", mPhotoUrl=" + mPhotoUrl + ", mMarked=" + mMarked + "}";
    }
}
