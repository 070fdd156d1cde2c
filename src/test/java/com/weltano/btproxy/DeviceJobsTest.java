package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.device.BTDeviceClientCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Start, Bluetooth power, local adapter, discovery and visibility, pairing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static final String ADDR = "00:11:22:33:44:55";

    private BTProxyHost host;
    private BTDeviceClient device;
    /**
     * The exact-list checks below compare order as well as content, so every event must be added
     * in the order it is reported.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Starts the app and binds the device client with a callback that records every event. */
    private void start() {
        host = BTProxyHost.start();
        device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        device.registerApp(new BTDeviceClientCallback() {
            @Override
            public void onBTEnableChanged(int state) {
                events.add("enable " + state);
            }

            @Override
            public void onBTDiscoveryStart() {
                events.add("discovery start");
            }

            @Override
            public void onBTDiscoveryEnd() {
                events.add("discovery end");
            }

            @Override
            public void onOneDeviceDiscovered(BTDevice d) {
                events.add("found " + d.getName() + " " + d.getAddr());
            }

            @Override
            public void onBTLocalNameChanged(String name) {
                events.add("name " + name);
            }

            @Override
            public void onBondStateChanged(BTDevice d, int state) {
                events.add("bond " + d.getAddr() + " " + state);
            }
        });
    }

    /** Starts the app with Bluetooth on and no events recorded yet. */
    private void startOn() {
        start();
        device.enableBT();
        host.settle();
        // Events are cleared after power-on, so the tests compare only what their own steps
        // report.
        events.clear();
    }

    /** A phone in range pairs from its side. */
    private void pair(String name, String addr) {
        assertTrue(host.pairPhone(name, addr));
    }

    private static List<String> addrs(List<BTDevice> devices) {
        List<String> addrs = new ArrayList<>();
        for (BTDevice d : devices) {
            addrs.add(d.getAddr());
        }
        return addrs;
    }

    /** Sends a broadcast to the app and tells whether it asked for BTDeviceService. */
    private boolean startsDeviceService(Intent intent) {
        ShadowApplication app = shadowOf(host.app);
        // The record is cleared first, so peekNextStartedService sees only a start caused by this
        // broadcast. Idling the main looper runs the receiver before the check.
        app.clearStartedServices();
        host.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = app.peekNextStartedService();
        // A broadcast that starts no service gives null, and a start of any other service also
        // counts as false.
        return null != next && next.getComponent().getClassName().endsWith(".BTDeviceService");
    }

    /** start_proxy and system state 2 start the device service; another state does not. */
    @Test
    public void startActionsStartTheDeviceService() {
        host = BTProxyHost.start();
        String stateChanged = "egar.intent.action.system_state_changed";

        assertTrue(startsDeviceService(new Intent("start_proxy")));
        // Only the STATE extra differs between these two broadcasts, and it alone decides whether
        // the service starts.
        assertTrue(startsDeviceService(new Intent(stateChanged).putExtra("egar.system.extra.STATE", 2)));
        assertFalse(startsDeviceService(new Intent(stateChanged).putExtra("egar.system.extra.STATE", 1)));
    }

    /** enableBT and disableBT move the adapter through its states, each reported. */
    @Test
    public void bluetoothPowersOnAndOff() {
        start();
        assertEquals(BluetoothAdapter.STATE_OFF, device.getBTEnableState());

        assertTrue(device.enableBT());
        host.settle();
        assertEquals(BluetoothAdapter.STATE_ON, device.getBTEnableState());

        assertTrue(device.disableBT());
        host.settle();
        assertEquals(BluetoothAdapter.STATE_OFF, device.getBTEnableState());
        // The list must match exactly: each power change reports its transition state before its
        // end state, and nothing else is reported.
        assertEquals(Arrays.asList("enable " + BluetoothAdapter.STATE_TURNING_ON, "enable " + BluetoothAdapter.STATE_ON,
                "enable " + BluetoothAdapter.STATE_TURNING_OFF, "enable " + BluetoothAdapter.STATE_OFF), events);
    }

    /** The local name is set and reported; address and module version are read. */
    @Test
    public void localAdapterNameAddressAndVersion() {
        startOn();

        assertTrue(device.setLocalBTName("My Car"));
        host.settle();
        assertEquals(Arrays.asList("name My Car"), events);
        assertEquals("My Car", device.getLocalBTName());
        assertTrue(BluetoothAdapter.checkBluetoothAddress(device.getMacAddress()));
        assertTrue(device.getVersion().length() > 0);
    }

    /** Discovery reports its start, each phone in range and its end; it can be cancelled. */
    @Test
    public void discoveryFindsPhonesInRange() {
        start();
        // The scan mode is NONE while the adapter is off and becomes connectable and discoverable
        // once it is on, without being asked.
        assertEquals(BluetoothAdapter.SCAN_MODE_NONE, device.getScanMode());
        device.enableBT();
        host.settle();
        events.clear();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, device.getScanMode());
        host.module.addPhone("Phone", ADDR);
        host.module.addPhone("Away", "00:11:22:33:44:66");
        // This phone is known but out of range, so discovery must not report it.
        host.module.setPhoneInRange("00:11:22:33:44:66", false);

        assertTrue(device.startDiscovery());
        // isDiscoverying is already true before any settle, and the settle lets the discovery run
        // to its end.
        assertTrue(device.isDiscoverying());
        host.settle();
        assertFalse(device.isDiscoverying());
        assertEquals(Arrays.asList("discovery start", "found Phone " + ADDR, "discovery end"), events);

        events.clear();
        assertTrue(device.startDiscovery());
        // Cancelled before the settle, so no phone is reported between the start and the end.
        assertTrue(device.cancelDiscovery());
        host.settle();
        assertFalse(device.isDiscoverying());
        assertEquals(Arrays.asList("discovery start", "discovery end"), events);
    }

    /** A discovered phone pairs, is listed as bonded, and removeBond unpairs it (not a null device). */
    @Test
    public void phonePairsAndBondIsRemoved() {
        startOn();
        host.module.addPhone("Phone", ADDR);
        device.startDiscovery();
        host.settle();

        pair("Phone", ADDR);
        assertEquals(Arrays.asList("discovery start", "found Phone " + ADDR, "discovery end",
                "bond " + ADDR + " " + BluetoothDevice.BOND_BONDING, "bond " + ADDR + " " + BluetoothDevice.BOND_BONDED),
                events);
        assertEquals(Arrays.asList(ADDR), addrs(device.getBondedDevices()));

        events.clear();
        assertTrue(device.removeBond(new BTDevice("Phone", ADDR)));
        host.settle();
        assertEquals(Arrays.asList("bond " + ADDR + " " + BluetoothDevice.BOND_NONE), events);
        assertTrue(device.getBondedDevices().isEmpty());
        // no device: refused before it reaches the back end
        assertFalse(device.removeBond(null));
    }

    /**
     * Beyond 10 bonds getBondedDevices lists 10 and unbonds the others, before any phone
     * has connected too, sparing the phone in use.
     */
    @Test
    public void bondedDevicesAreKeptToTen() {
        startOn();
        // Eleven bonds is one over the limit; "45:" + (10 + i) gives the distinct endings 45:10 to
        // 45:20.
        for (int i = 0; i < 11; i++) {
            pair("Other" + i, "00:11:22:33:45:" + (10 + i));
        }
        // The list holds 10 at once. After the settle it still holds 10, so the extra bond was
        // really removed and not only left out of the list.
        assertEquals(10, device.getBondedDevices().size());
        host.settle();
        assertEquals(10, device.getBondedDevices().size());

        // The phone that gets connected is paired after the first eleven. With ten more bonds
        // after it, it must still be among the ten listed.
        pair("Phone", ADDR);
        assertTrue(device.connectDevice(new BTDevice("Phone", ADDR)));
        host.settle();
        for (int i = 0; i < 10; i++) {
            // The endings 44:10 to 44:19 differ from ADDR's 44:55 and from the 45:10 to 45:20
            // bonds above.
            pair("Phone" + i, "00:11:22:33:44:" + (10 + i));
        }

        List<BTDevice> bonded = device.getBondedDevices();
        host.settle();
        assertEquals(10, bonded.size());
        assertTrue(addrs(bonded).contains(ADDR));
        assertEquals(10, device.getBondedDevices().size());
    }
}
