// Stand-in (compile time only) for the vendor framework's android.bluetooth.BluetoothHeadsetClient,
// where dial and redial return boolean, calls end by id and audio connects without a device
// (SDK 35 differs). Under Robolectric android-all's class runs. Abstract only so that
// android-all's hidden BluetoothProfile members need no declaration here.
package android.bluetooth;

import android.os.Bundle;

import java.util.List;

public abstract class BluetoothHeadsetClient implements BluetoothProfile {

    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED";
    public static final String ACTION_AUDIO_STATE_CHANGED =
            "android.bluetooth.headsetclient.profile.action.AUDIO_STATE_CHANGED";
    public static final String ACTION_AG_EVENT = "android.bluetooth.headsetclient.profile.action.AG_EVENT";
    public static final String ACTION_CALL_CHANGED =
            "android.bluetooth.headsetclient.profile.action.AG_CALL_CHANGED";
    public static final String EXTRA_CALL = "android.bluetooth.headsetclient.extra.CALL";

    /**
     * Every method in this stub throws, whereas the framework's BluetoothHeadsetClient carries out
     * the HFP client request and returns its result.
     */
    public boolean connect(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean disconnect(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public List<BluetoothDevice> getConnectedDevices() {
        throw new RuntimeException("Stub!");
    }

    public int getConnectionState(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public List<BluetoothHeadsetClientCall> getCurrentCalls(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public Bundle getCurrentAgEvents(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean acceptCall(BluetoothDevice device, int flag) {
        throw new RuntimeException("Stub!");
    }

    public boolean holdCall(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean rejectCall(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean terminateCall(BluetoothDevice device, int index) {
        throw new RuntimeException("Stub!");
    }

    public boolean dial(BluetoothDevice device, String number) {
        throw new RuntimeException("Stub!");
    }

    public boolean redial(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean sendDTMF(BluetoothDevice device, byte code) {
        throw new RuntimeException("Stub!");
    }

    public int getAudioState(BluetoothDevice device) {
        throw new RuntimeException("Stub!");
    }

    public boolean connectAudio() {
        throw new RuntimeException("Stub!");
    }

    public boolean disconnectAudio() {
        throw new RuntimeException("Stub!");
    }
}
