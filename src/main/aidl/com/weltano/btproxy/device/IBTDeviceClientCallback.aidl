package com.weltano.btproxy.device;

import com.weltano.btproxy.common.BTDevice;

interface IBTDeviceClientCallback {
    void onBTEnableChanged(int state);
    void onBTDiscoveryStart();
    void onBTDiscoveryEnd();
    void onOneDeviceDiscovered(in BTDevice device);
    void onBTLocalNameChanged(String name);
    void onParingRequest(in BTDevice device, String pin, boolean isNeedConfirm);
    void onBondStateChanged(in BTDevice device, int state);
    void onLocalBTConnectionStateChanged(int state);
    void onRemoteDeviceConnectionStateChanged(in BTDevice device, int state);
}
