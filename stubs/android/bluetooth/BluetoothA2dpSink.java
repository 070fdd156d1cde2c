// Stand-in (compile time only) for the vendor framework's android.bluetooth.BluetoothA2dpSink,
// which has ACTION_PLAYING_STATE_CHANGED (SDK 35 lacks it). Under Robolectric android-all's class runs.
// Abstract only so that android-all's hidden BluetoothProfile members need no declaration here.
package android.bluetooth;

import java.util.List;

public abstract class BluetoothA2dpSink implements BluetoothProfile {

    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED";
    public static final String ACTION_PLAYING_STATE_CHANGED =
            "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED";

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
}
