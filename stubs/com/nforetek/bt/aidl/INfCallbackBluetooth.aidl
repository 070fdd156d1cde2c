// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

interface INfCallbackBluetooth {
    void onBluetoothServiceReady();
    void onAdapterStateChanged(int prevState, int newState);
    void onAdapterDiscoverableModeChanged(int prevState, int newState);
    void onAdapterDiscoveryStarted();
    void onAdapterDiscoveryFinished();
    void retPairedDevices(int elements, in String[] address, in String[] name, in int[] supportProfile, in byte[] category);
    void onDeviceFound(String address, String name, byte category);
    void onDeviceBondStateChanged(String address, String name, int prevState, int newState);
    void onDeviceUuidsUpdated(String address, String name, int supportProfile);
    void onLocalAdapterNameChanged(String name);
    void onDeviceOutOfRange(String address);
    void onDeviceAclDisconnected(String address);
    void onBtRoleModeChanged(int mode);
    void onBtAutoConnectStateChanged(String address, int prevState, int newState);
    void onMainDevicesChanged(String address, String name);
}
