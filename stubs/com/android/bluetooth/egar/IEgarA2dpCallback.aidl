// Stand-in for the vendor Bluetooth app's A2DP stream callback (com.android.bluetooth.egar),
// written from service/qcom/BTCommunicationInstance.
package com.android.bluetooth.egar;

interface IEgarA2dpCallback {
    /** event: A2dpStreamFocusHandler's message code. */
    void onA2dpStreamEvent(int event);
}
