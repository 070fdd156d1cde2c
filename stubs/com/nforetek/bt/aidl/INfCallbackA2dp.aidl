// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

interface INfCallbackA2dp {
    void onA2dpServiceReady();
    void onA2dpStateChanged(String address, int prevState, int newState);
}
