// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.INfCallbackHfp;
import com.nforetek.bt.aidl.NfHfpClientCall;

interface INfCommandHfp {
    boolean registerHfpCallback(INfCallbackHfp cb);
    boolean reqHfpConnect(String address);
    boolean reqHfpDisconnect(String address);
    int getHfpConnectionState();
    String getHfpConnectedAddress();
    int getHfpRemoteBatteryIndicator();
    int getHfpRemoteSignalStrength();
    String getHfpRemoteSubscriberNumber();
    List<NfHfpClientCall> getHfpCallList();
    boolean reqHfpDialCall(String number);
    boolean reqHfpReDial();
    boolean reqHfpAnswerCall(int flag);
    boolean reqHfpRejectIncomingCall(String address);
    boolean reqHfpSendDtmf(String address, String number);
    boolean reqHfpTerminateCurrentCall(String address);
    boolean reqHfpTerminateCallById(int callId);
    int getStreamType();
    boolean setStreamType(int type);
    boolean reqHfpAudioTransferToCarkit(String address);
    boolean reqHfpAudioTransferToPhone(String address);
    int getHfpAudioConnectionState();
    boolean isHfpInBandRingtoneSupport();
}
