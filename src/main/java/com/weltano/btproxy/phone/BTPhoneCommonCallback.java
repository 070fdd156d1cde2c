package com.weltano.btproxy.phone;

import com.weltano.btproxy.common.BTDevice;

/**
 * App-facing listener with empty defaults, so a subclass overrides only the events it needs.
 * Instances are held in BTPhoneClient's list and compared with equals for duplicates.
 */
public class BTPhoneCommonCallback {

    /**
     * A subclass that overrides equals changes how BTPhoneClient's list detects duplicate
     * registrations.
     */
    public BTPhoneCommonCallback() {

    }

    public void onRemoteDeviceConnectionStateChanged(BTDevice device, int status) {}

    public void onCallStateChanged(BTCall call) {}

    public void onRingStart() {}

    public void onRingEnd() {}

    public void onCallAudioStateChanged(int state) {}

    public void onBatteryLevelChanged(int level) {}

    public void onNetWorkLevelChanged(int level) {}

    public void onMissedCallsCountChanged(int count) {}
}
