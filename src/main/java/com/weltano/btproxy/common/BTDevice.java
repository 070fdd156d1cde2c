/*
 * Holds a remote device's name and address and carries them between processes as a Parcelable.
 * writeToParcel writes the name and then the address, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.weltano.btproxy.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote Bluetooth device as the clients see it: its name and its address.
 */
public class BTDevice implements Parcelable {

    private String name;

    private String addr;

    public BTDevice(String name, String addr) {
        this.name = name;
        this.addr = addr;
    }

    /**
     * The two reads must stay in the order writeToParcel writes them; swapping either side would
     * put the address into the name field.
     */
    protected BTDevice(Parcel in) {
        name = in.readString();
        addr = in.readString();
    }

    public static final Creator<BTDevice> CREATOR = new Creator<BTDevice>() {
        @Override
        public BTDevice createFromParcel(Parcel in) {
            return new BTDevice(in);
        }

        @Override
        public BTDevice[] newArray(int size) {
            return new BTDevice[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(addr);
    }

    @Override
    public String toString() {
        return "BTDevice{name=" + name + ", addr=" + addr + "}";
    }
}
