// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.INfCallbackA2dp;

interface INfCommandA2dp {
    boolean registerA2dpCallback(INfCallbackA2dp cb);
    boolean reqA2dpConnect(String address);
    boolean reqA2dpDisconnect(String address);
    int getA2dpConnectionState();
    String getA2dpConnectedAddress();
    boolean setA2dpLocalVolume(float vol);
}
