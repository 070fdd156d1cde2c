package com.weltano.btproxy.device;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.device.IBTDeviceClientCallback;

interface IBTDeviceClient {
    boolean registerCallback(IBTDeviceClientCallback callback);
    boolean unregisterCallback(IBTDeviceClientCallback callback);
    boolean enableBT();
    boolean disableBT();
    int getBTEnableState();
    boolean setLocalBTName(String name);
    String getLocalBTName();
    boolean setPin(String pin);
    String getPin();
    String getMacAddress();
    boolean enableAutoConnect();
    boolean disableAutoConnect();
    boolean isAutoConnectOn();
    boolean startDiscovery();
    boolean cancelDiscovery();
    boolean isDiscoverying();
    boolean setScanMode(int mode);
    int getScanMode();
    List<BTDevice> getBondedDevices();
    boolean removeBond(in BTDevice device);
    boolean connectDevice(in BTDevice device);
    boolean disconnectDevice(in BTDevice device);
    int getLocalBTConnectionState();
    int getRemoteDeviceConnectionState(in BTDevice device);
    String getVersion();
}
