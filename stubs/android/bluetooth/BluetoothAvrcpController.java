// Stand-in (compile time only) for the vendor framework's android.bluetooth.BluetoothAvrcpController,
// which has sendPassThroughCmd and the track event (SDK 35 lacks them). Under Robolectric
// android-all's class runs. Abstract only so that android-all's hidden BluetoothProfile members
// need no declaration here.
package android.bluetooth;

public abstract class BluetoothAvrcpController implements BluetoothProfile {

    public static final String ACTION_TRACK_EVENT =
            "android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT";
    /** A MediaMetadata. */
    public static final String EXTRA_METADATA =
            "android.bluetooth.avrcp-controller.profile.extra.METADATA";
    /** A PlaybackState. */
    public static final String EXTRA_PLAYBACK =
            "android.bluetooth.avrcp-controller.profile.extra.PLAYBACK";

    /** keyState 0 press, 1 release. */
    public void sendPassThroughCmd(BluetoothDevice device, int keyCode, int keyState) {
        throw new RuntimeException("Stub!");
    }
}
