// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.NfHfpClientCall;

interface INfCallbackHfp {
    void onHfpServiceReady();
    void onHfpStateChanged(String address, int prevState, int newState);
    void onHfpAudioStateChanged(String address, int prevState, int newState);
    void onHfpVoiceDial(String address, boolean isVoiceDialOn);
    void onHfpErrorResponse(String address, int code);
    void onHfpRemoteTelecomService(String address, boolean isTelecomServiceOn);
    void onHfpRemoteRoamingStatus(String address, boolean isRoamingOn);
    void onHfpRemoteBatteryIndicator(String address, int currentValue, int maxValue, int minValue);
    void onHfpRemoteSignalStrength(String address, int currentStrength, int maxStrength, int minStrength);
    void onHfpCallChanged(String address, in NfHfpClientCall call);
}
