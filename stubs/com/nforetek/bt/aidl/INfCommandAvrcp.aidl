// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.INfCallbackAvrcp;

interface INfCommandAvrcp {
    boolean registerAvrcpCallback(INfCallbackAvrcp cb);
    boolean reqAvrcpConnect(String address);
    boolean reqAvrcpDisconnect(String address);
    boolean reqAvrcpPlay();
    boolean reqAvrcpPause();
    boolean reqAvrcpForward();
    boolean reqAvrcpBackward();
    boolean reqAvrcpRegisterEventWatcher(byte eventId, long interval);
}
