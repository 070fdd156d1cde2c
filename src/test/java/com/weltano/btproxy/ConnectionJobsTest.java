/*
 * Drives the device, music and phone clients, all bound from one host, against phones paired on
 * its module, and checks connection states, callbacks and which phone auto connect picks. Each
 * test first runs start, which binds the device client, records its callbacks into events,
 * switches the adapter on and pairs the given phones. Every call that changes state is followed by
 * host.settle() or host.advance() before the checks, because results are read only after that.
 * connected() and currentPhone() turn the device client's state readings back into an address for
 * the auto connect assertions.
 */
package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import com.weltano.CarSettings.CarSettings;
import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.device.BTDeviceClientCallback;
import com.weltano.btproxy.music.BTMusicClient;
import com.weltano.btproxy.phone.BTPhoneClient;
import com.weltano.btproxy.phone.BTPhoneCommonCallback;
import com.weltano.btproxy.service.AutoConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connecting a phone, auto connect, and the phone's connection and status, through the
 * client classes on the Bluetooth module stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * Three phone addresses that differ only in their last two characters. start and phone use
     * those characters for the name, so A is paired and looked up as "Phone 01".
     */
    private static final String A = "00:11:22:33:44:01";
    private static final String B = "00:11:22:33:44:02";
    private static final String C = "00:11:22:33:44:03";

    private BTProxyHost host;
    private BTDeviceClient device;
    /** Device callbacks as "local STATE" and "ADDR STATE". */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Starts the app, switches the adapter on and pairs the phones, in this order. */
    private void start(String... phones) {
        host = BTProxyHost.start();
        // Every test binds the device client first. The music and phone clients are bound from the
        // same host inside the tests that need them.
        device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        // Callback strings look like "local 2" or "00:11:22:33:44:01 2". The tests search them
        // with contains, so order and any extra events do not matter.
        device.registerApp(new BTDeviceClientCallback() {
            @Override
            public void onLocalBTConnectionStateChanged(int state) {
                events.add("local " + state);
            }

            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int state) {
                events.add(d.getAddr() + " " + state);
            }
        });
        // The adapter is switched on and settled before the loop, so each phone is paired with
        // Bluetooth already on.
        device.enableBT();
        host.settle();
        for (String addr : phones) {
            host.pairPhone("Phone " + addr.substring(15), addr);
        }
    }

    /**
     * Builds a device equal in name and address to the one start paired; for example, B gives
     * "Phone 02" with address B.
     */
    private static BTDevice phone(String addr) {
        return new BTDevice("Phone " + addr.substring(15), addr);
    }

    /** Switches the adapter off and on again. */
    private void restartAdapter() {
        // Turning the adapter off and on is what lets auto connect try again after a user
        // disconnect, as autoConnectTriesLastConnectedPhoneFirst checks.
        device.disableBT();
        host.settle();
        device.enableBT();
        host.settle();
    }

    /** The address of the phone that is connected now, or null. */
    private String connected() {
        // Local state 2 is checked first, and only then are the phones scanned. A phone that
        // reports 2 while the local connection is not 2 still gives null.
        return 2 == device.getLocalBTConnectionState() ? currentPhone() : null;
    }

    private String currentPhone() {
        // Scans in the fixed order A, B, C and returns the first with remote state 2, or null when
        // none has it.
        for (String addr : new String[]{A, B, C}) {
            if (2 == device.getRemoteDeviceConnectionState(phone(addr))) {
                return addr;
            }
        }
        return null;
    }

    @Test
    public void connectDeviceConnectsPhoneAndMusic() {
        start(A);
        BTMusicClient music = (BTMusicClient) host.bind(IBTProxy.BTMUSIC);

        // connectDevice on the device client also connects music: the music client reports the
        // same phone at state 2 without being asked.
        assertTrue(device.connectDevice(phone(A)));
        host.settle();
        assertEquals(2, device.getLocalBTConnectionState());
        assertEquals(2, device.getRemoteDeviceConnectionState(phone(A)));
        assertEquals(2, music.getRemoteDeviceConnectionState(phone(A)));
        assertTrue(events.contains("local 2"));
        assertTrue(events.contains(A + " 2"));

        // Cleared so the disconnect assertions see only events raised after this point.
        events.clear();
        assertTrue(device.disconnectDevice(phone(A)));
        host.settle();
        assertEquals(0, device.getLocalBTConnectionState());
        assertEquals(0, device.getRemoteDeviceConnectionState(phone(A)));
        assertEquals(0, music.getRemoteDeviceConnectionState(phone(A)));
        assertTrue(events.contains("local 0"));
        assertTrue(events.contains(A + " 0"));
    }

    /**
     * The phone connected last is tried first; the user's disconnect stops auto connect
     * until the adapter is switched off and on; the history survives a restart of the service.
     */
    @Test
    public void autoConnectTriesLastConnectedPhoneFirst() {
        start(A, B, C);
        assertTrue(device.enableAutoConnect());
        assertTrue(device.isAutoConnectOn());
        // History: B, then C connected by the user; by bond order alone A would come first.
        device.connectDevice(phone(B));
        host.settle();
        device.disconnectDevice(phone(B));
        host.settle();
        device.connectDevice(phone(C));
        host.settle();
        assertEquals(C, connected());

        device.disconnectDevice(phone(C));
        // Thirty seconds pass after the user disconnects C, and no phone, not even A or B, is
        // connected.
        host.advance(Duration.ofSeconds(30));
        assertNull(connected());

        restartAdapter();
        // After the adapter restart, 11 seconds are enough for auto connect to pick C, the phone
        // connected last, ahead of A and B.
        host.advance(Duration.ofSeconds(11));
        assertEquals(C, connected());

        // Android stops the service and creates it again while BTDeviceService runs on.
        device.disconnectDevice(phone(C));
        host.settle();
        // The running AutoConnectService is taken from host.services and destroyed by hand, then a
        // fresh instance is created. C still wins, so the connection history outlives the service
        // object.
        Service old = host.services.get(AutoConnectService.class);
        old.onDestroy();
        Robolectric.buildService(AutoConnectService.class).create();
        host.advance(Duration.ofSeconds(11));
        assertEquals(C, connected());
    }

    /** The Android Auto flag holds auto connect back; with auto connect off nothing is tried. */
    @Test
    public void androidAutoFlagAndSwitchHoldAutoConnectBack() {
        start(A);
        device.enableAutoConnect();
        device.connectDevice(phone(A));
        host.settle();

        // With androidaudio_state at "1", a restart followed by 30 seconds brings no connection.
        CarSettings.CarTempSetting.putString(host.app.getContentResolver(), "androidaudio_state", "1");
        restartAdapter();
        host.advance(Duration.ofSeconds(30));
        assertNull(connected());
        // Setting the flag back to "0" and settling is enough to connect A, with no further
        // advance of time and no adapter restart.
        CarSettings.CarTempSetting.putString(host.app.getContentResolver(), "androidaudio_state", "0");
        host.settle();
        assertEquals(A, connected());

        // After disableAutoConnect, the same restart and wait connect nothing, although A is still
        // paired and was connected earlier.
        assertTrue(device.disableAutoConnect());
        assertFalse(device.isAutoConnectOn());
        restartAdapter();
        host.advance(Duration.ofSeconds(30));
        assertNull(connected());
    }

    @Test
    public void phoneConnectionAndStatus() {
        start(A);
        BTPhoneClient phone = (BTPhoneClient) host.bind(IBTProxy.BTPHONE);
        List<String> calls = new CopyOnWriteArrayList<>();
        phone.registerCommonCallback(new BTPhoneCommonCallback() {
            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int status) {
                calls.add(d.getAddr() + " " + status);
            }

            @Override
            public void onBatteryLevelChanged(int level) {
                calls.add("battery " + level);
            }

            @Override
            public void onNetWorkLevelChanged(int level) {
                calls.add("signal " + level);
            }
        });
        // Battery 4, signal 3 and the number are set on the module before connecting; they must
        // reach the phone client through the connect itself.
        host.module.setPhoneStatus(A, 4, 3, "+4930123456", false);

        assertTrue(phone.connectDevice(phone(A)));
        host.settle();
        assertEquals(2, phone.getLocalBTConnectionState());
        assertEquals(2, phone.getRemoteDeviceConnectionState(phone(A)));
        assertEquals(A, phone.getCurrentDevice().getAddr());
        assertEquals(4, phone.getBatteryLevel());
        assertEquals(3, phone.getSignalLevel());
        assertEquals("+4930123456", phone.getRemotePhoneNumber());
        assertTrue(calls.contains(A + " 2"));
        assertTrue(calls.contains("battery 4"));
        assertTrue(calls.contains("signal 3"));

        // Changing the status while connected raises the battery and signal callbacks again, here
        // with 1 and 5.
        host.module.setPhoneStatus(A, 1, 5, "+4930123456", false);
        host.settle();
        assertEquals(1, phone.getBatteryLevel());
        assertTrue(calls.contains("battery 1"));
        assertTrue(calls.contains("signal 5"));

        assertTrue(phone.disconnectDevice(phone(A)));
        host.settle();
        assertEquals(0, phone.getLocalBTConnectionState());
        // After disconnect, getCurrentDevice is null rather than the last phone.
        assertNull(phone.getCurrentDevice());
        assertTrue(calls.contains(A + " 0"));
    }
}
