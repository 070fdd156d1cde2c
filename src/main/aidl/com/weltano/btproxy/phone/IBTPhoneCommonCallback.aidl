package com.weltano.btproxy.phone;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.phone.BTCall;

interface IBTPhoneCommonCallback {
    void onRemoteDeviceConnectionStateChanged(in BTDevice device, int status);
    void onCallStateChanged(in BTCall call);
    void onRingStart();
    void onRingEnd();
    void onCallAudioStateChanged(int state);
    void onBatteryLevelChanged(int level);
    void onNetWorkLevelChanged(int level);
    void onMissedCallsCountChanged(int count);
}
