// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.INfCallbackBluetooth;

interface INfCommandBluetooth {
    boolean registerBtCallback(INfCallbackBluetooth cb);
    boolean setBtEnable(boolean enable);
    int getBtState();
    boolean setBtLocalName(String name);
    String getBtLocalName();
    String getBtLocalAddress();
    boolean startBtDiscovery();
    boolean cancelBtDiscovery();
    boolean isBtDiscovering();
    int getScanMode();
    /** Paired devices keyed by address, values com.nforetek.bt.bean.DeviceInfo. */
    Map reqBtPairedDevices(int opt);
    boolean reqBtUnpair(String address);
    String getNfServiceVersionName();
    boolean setDualDeviceEnable(boolean enable);
}
