// Stands in for the Bluetooth module's service app (com.nforetek.bt): one phonebook entry as the PBAP service reports it.
package com.nforetek.bt.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class NfPbapContact implements Parcelable {
    private final String mFirstName;
    private final String mMiddleName;
    private final String mLastName;
    private final String[] mNumbers;
    private final int mPhotoType;
    private final byte[] mPhoto;

    /** photoType: BTGocConstants.PBAP_PHOTO_TYPE_*; photo may be null. */
    public NfPbapContact(String firstName, String middleName, String lastName, String[] numbers,
            int photoType, byte[] photo) {
        mFirstName = firstName;
        mMiddleName = middleName;
        mLastName = lastName;
        mNumbers = numbers;
        mPhotoType = photoType;
        mPhoto = photo;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String[] getNumberArray() {
        return mNumbers;
    }

    public int getPhotoType() {
        return mPhotoType;
    }

    public byte[] getPhotoByteArray() {
        return mPhoto;
    }

    @Override
    public String toString() {
        return "NfPbapContact{" + mFirstName + "|" + mMiddleName + "|" + mLastName + ", numbers="
                + Arrays.toString(mNumbers) + ", photoType=" + mPhotoType + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFirstName);
        out.writeString(mMiddleName);
        out.writeString(mLastName);
        out.writeStringArray(mNumbers);
        out.writeInt(mPhotoType);
        out.writeByteArray(mPhoto);
    }

    public static final Creator<NfPbapContact> CREATOR = new Creator<NfPbapContact>() {
        @Override
        public NfPbapContact createFromParcel(Parcel in) {
            return new NfPbapContact(in.readString(), in.readString(), in.readString(),
                    in.createStringArray(), in.readInt(), in.createByteArray());
        }

        @Override
        public NfPbapContact[] newArray(int size) {
            return new NfPbapContact[size];
        }
    };
}
