/*
 * Base class that apps extend and pass to registerApp to receive Bluetooth events. Every method is
 * empty, so a subclass overrides only the events it needs, and BTDeviceClient's notifyAll loops
 * call them.
 */
package com.weltano.btproxy.device;

import com.weltano.btproxy.common.BTDevice;

public class BTDeviceClientCallback {

    public BTDeviceClientCallback(){

    }

    public void onBTEnableChanged(int state) {}

    public void onBTDiscoveryStart() {}

    public void onBTDiscoveryEnd() {}

    public void onOneDeviceDiscovered(BTDevice device) {}

    public void onBTLocalNameChanged(String name) {}

    public void onParingRequest(BTDevice device, String pin, boolean isNeedConfirm) {}

    public void onBondStateChanged(BTDevice device, int state){}

    public void onLocalBTConnectionStateChanged(int state){}

    public void onRemoteDeviceConnectionStateChanged(BTDevice device, int state){}
}
