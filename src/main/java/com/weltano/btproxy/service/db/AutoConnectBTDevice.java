package com.weltano.btproxy.service.db;

import android.text.TextUtils;

import com.weltano.btproxy.common.BTDevice;

/**
 * One row of the auto connect history: a bonded device, how often and when it was last connected,
 * and when it was bonded. An id of -1 marks an entry that is not a database row.
 */
public class AutoConnectBTDevice {

    /**
     * Stays -1 for entries built with the no-argument constructor until setId is called. Rows read
     * back by AutoConnectDBAdapter carry the table's autoincrement id.
     */
    private int id = -1;

    private String name;

    private String addr;

    /**
     * 0 means the device was bonded but never connected. getLastConnecetedDevice skips such rows.
     */
    private int connecetTimes = 0;

    /**
     * Milliseconds from System.currentTimeMillis. It is 0 while connecetTimes is 0.
     */
    private long lastConnecetTime = 0L;

    private long bondedTime = 0L;

    public AutoConnectBTDevice() {
    }

    public AutoConnectBTDevice(int id, String name, String addr, int connecetTimes, long lastConnecetTime,
                               long bondedTime) {
        this.id = id;
        this.name = name;
        this.addr = addr;
        this.connecetTimes = connecetTimes;
        this.lastConnecetTime = lastConnecetTime;
        this.bondedTime = bondedTime;
    }

    /**
     * Copies every field, id included, so the copy still names the same database row.
     */
    public AutoConnectBTDevice(AutoConnectBTDevice device) {
        this(device.id, device.name, device.addr, device.connecetTimes, device.lastConnecetTime,
                device.bondedTime);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public int getConnecetTimes() {
        return connecetTimes;
    }

    public void setConnecetTimes(int connecetTimes) {
        this.connecetTimes = connecetTimes;
    }

    public long getLastConnecetTime() {
        return lastConnecetTime;
    }

    public void setLastConnecetTime(long lastConnecetTime) {
        this.lastConnecetTime = lastConnecetTime;
    }

    public long getBondedTime() {
        return bondedTime;
    }

    public void setBondedTime(long bondedTime) {
        this.bondedTime = bondedTime;
    }

    /**
     * Equal to another AutoConnectBTDevice or to a BTDevice with the same address, so a history row
     * can be matched against a bonded device.
     */
    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals counts two null addresses as equal, so two entries without an address
        // match.
        if (obj instanceof AutoConnectBTDevice) {
            return TextUtils.equals(addr, ((AutoConnectBTDevice) obj).getAddr());
        }
        if (obj instanceof BTDevice) {
            return TextUtils.equals(addr, ((BTDevice) obj).getAddr());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only addr, like equals, so entries with the same address land in the same hash
        // bucket. A null addr hashes to 0.
        return null == addr ? 0 : addr.hashCode();
    }

    @Override
    public String toString() {
        return "AutoConnectBTDevice{id=" + id + ", name=" + name + ", addr=" + addr
                + ", connecetTimes=" + connecetTimes + ", lastConnecetTime=" + lastConnecetTime
                + ", bondedTime=" + bondedTime + "}";
    }
}
