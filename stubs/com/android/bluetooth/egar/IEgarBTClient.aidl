// Stand-in for the vendor Bluetooth app's EgarBTService client interface (com.android.bluetooth.egar),
// written from service/qcom (BTCommunicationInstance, A2dpStreamQcomAdapter, BTPhoneQcomImpl).
package com.android.bluetooth.egar;

import com.android.bluetooth.egar.IEgarA2dpCallback;

interface IEgarBTClient {
    void registerA2dpCallback(IEgarA2dpCallback callback);
    void openStream();
    void closeStream();
    void startAvrcpUpdate();
    void setStreamGain(float gain);
    /** The current phonebook download task. */
    int checkCurrentTask();
}
