/*
 * Starts the proxy app under Robolectric through BTProxyHost and checks, from the clients' side,
 * that it comes up and keeps delivering events. Each test starts its own host and binds clients by
 * IBTProxy key, casting each to its concrete client type. The last two tests share the fields
 * host, device, music, phone and heard, which bindClients and registerStayingApps must fill before
 * connectPhone runs. Events reach the tests only through callbacks that append strings to
 * copy-on-write lists, and the assertions read those lists after host.settle() has been called.
 * The restart test calls the clients' ServiceConnection callbacks by hand to imitate Android
 * restarting the services' process.
 */
package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.device.BTDeviceClientCallback;
import com.weltano.btproxy.music.BTMusicClient;
import com.weltano.btproxy.music.BTMusicClientCallback;
import com.weltano.btproxy.phone.BTPhoneClient;
import com.weltano.btproxy.phone.BTPhoneCommonCallback;
import com.weltano.btproxy.service.BTDeviceService;
import com.weltano.btproxy.service.BTMusicService;
import com.weltano.btproxy.service.BTPhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the app as the head unit does (BTProxyHost) and prints what came up; the README's start
 * command runs it. Boot brings up the four services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void start() {
        BTProxyHost host = BTProxyHost.start();
        BTDeviceClient client = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);

        System.out.println("platform: " + BTProxyUtils.getBTPlatform() + " (0 qcom, 1 goc)");
        // host.services is keyed by service class, as the restart test's get(service) relies on,
        // and its values are the running Service instances.
        for (Service service : host.services.values()) {
            System.out.println("running: " + service.getClass().getSimpleName());
        }
        System.out.println("adapter state (BTDeviceClient.getBTEnableState): " + client.getBTEnableState());
        System.out.println("boot receiver ran: " + host.bootReceiverRan);

        // The plain start expects platform 1, goc by the printed legend, whereas start(false) in
        // the next test expects 0.
        assertEquals(1, BTProxyUtils.getBTPlatform());
        assertEquals(4, host.services.size());
        assertTrue(host.bootReceiverRan);
    }

    /** Without the Bluetooth module's app the services run on the platform's Bluetooth API (qcom). */
    @Test
    public void withoutTheModuleTheQcomBackEndServes() {
        BTProxyHost host = BTProxyHost.start(false);
        BTDeviceClient client = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);

        assertEquals(0, BTProxyUtils.getBTPlatform());
        assertEquals(4, host.services.size());
        assertTrue(client.enableBT());
        host.settle();
        // Read only after settle: a state of STATE_TURNING_ON (11) instead of STATE_ON (12) fails
        // here.
        assertEquals(BluetoothAdapter.STATE_ON, client.getBTEnableState());
    }

    /**
     * One fixed device, used by connectPhone both to pair (name and address given separately) and
     * to connect.
     */
    private static final BTDevice PHONE = new BTDevice("Phone", "00:11:22:33:44:55");

    /**
     * Filled only by bindClients; start and withoutTheModuleTheQcomBackEndServes use locals, and
     * these stay null there.
     */
    private BTProxyHost host;
    private BTDeviceClient device;
    private BTMusicClient music;
    private BTPhoneClient phone;
    /** What the staying apps heard: "device STATE", "music STATE", "phone STATE". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** Starts the app and binds the three clients. */
    private void bindClients() {
        host = BTProxyHost.start();
        // Each cast must match its IBTProxy key, otherwise it throws ClassCastException.
        device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        music = (BTMusicClient) host.bind(IBTProxy.BTMUSIC);
        phone = (BTPhoneClient) host.bind(IBTProxy.BTPHONE);
    }

    /** Gives each client an app that stays and records its events in heard. */
    private void registerStayingApps() {
        device.registerApp(new BTDeviceClientCallback() {
            @Override
            public void onBTEnableChanged(int state) {
                // Records the client prefix and the raw state, so BluetoothAdapter.STATE_ON
                // arrives as "device 12".
                heard.add("device " + state);
            }
        });
        music.registerApp(new BTMusicClientCallback() {
            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int state) {
                heard.add("music " + state);
            }
        });
        // The phone client takes a common callback rather than registerApp, and it is removed with
        // unregisterCommonCallback.
        phone.registerCommonCallback(new BTPhoneCommonCallback() {
            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int state) {
                heard.add("phone " + state);
            }
        });
    }

    /** Bluetooth on, then a phone pairs and connects: each client gets an event. */
    private void connectPhone() {
        device.enableBT();
        // Settles after enableBT so that pairing and connecting start from the settled adapter
        // state.
        host.settle();
        host.pairPhone(PHONE.getName(), PHONE.getAddr());
        device.connectDevice(PHONE);
        // The final settle lets callers assert on heard right after connectPhone without settling
        // again.
        host.settle();
    }

    /** An app that unregisters inside an event doesn't keep that event from the apps after it. */
    @Test
    public void anAppLeavingDuringAnEventLeavesItToTheOthers() {
        bindClients();
        List<String> left = new CopyOnWriteArrayList<>();
        device.registerApp(new BTDeviceClientCallback() {
            @Override
            public void onBTEnableChanged(int state) {
                left.add("device " + state);
                device.unregisterApp(this);
            }
        });
        music.registerApp(new BTMusicClientCallback() {
            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int state) {
                left.add("music " + state);
                music.unregisterApp(this);
            }
        });
        phone.registerCommonCallback(new BTPhoneCommonCallback() {
            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int state) {
                left.add("phone " + state);
                phone.unregisterCommonCallback(this);
            }
        });
        // The staying apps register after the leaving ones, so each leaving callback unregisters
        // while its event still has later apps to reach.
        registerStayingApps();
        connectPhone();

        // Each leaving callback records one event and then unregisters, so more than 3 entries
        // means an app heard an event after leaving, and fewer means a client delivered nothing.
        assertEquals(3, left.size());
        // Every event a leaving app saw must also reach a staying app: if left holds "device 12",
        // heard must hold it too.
        assertTrue(heard.containsAll(left));
    }

    /**
     * The services' process dies and Android starts it again: the clients' apps hear the new
     * services, and a client destroyed while disconnected still releases its binding.
     */
    @Test
    public void clientsOutliveARestartOfTheServices() {
        bindClients();
        registerStayingApps();
        Map<ServiceConnection, Class<?>> connections = new LinkedHashMap<>();
        for (ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections()) {
            // Robolectric lists every connection bound through the app; the connection's enclosing
            // class tells which client made it, and any other connection maps to null and is
            // dropped.
            Class<?> client = connection.getClass().getEnclosingClass();
            Class<?> service = BTDeviceClient.class == client ? BTDeviceService.class
                    : BTMusicClient.class == client ? BTMusicService.class
                    : BTPhoneClient.class == client ? BTPhoneService.class : null;
            if (null != service) {
                connections.put(connection, service);
            }
        }
        assertEquals(3, connections.size());
        // The clients hear the disconnect before the old services are destroyed, as when the
        // process dies under them.
        connections.forEach((connection, service) ->
                connection.onServiceDisconnected(new ComponentName(host.app, service)));
        for (Service service : host.services.values()) {
            service.onDestroy();
        }
        // Replaces the host field, so connectPhone below drives the new services.
        host = BTProxyHost.start();
        connections.forEach((connection, service) -> {
            ComponentName component = new ComponentName(host.app, service);
            // Hands the clients' original ServiceConnection objects the new services' binders, so
            // they reconnect without binding again.
            connection.onServiceConnected(component, host.services.get(service).onBind(new Intent().setComponent(component)));
        });

        // registerStayingApps is not repeated, so these entries prove that callbacks registered
        // before the restart reach the new services.
        connectPhone();
        assertTrue(heard.contains("device " + BluetoothAdapter.STATE_ON));
        assertTrue(heard.contains("music 2"));
        assertTrue(heard.contains("phone 2"));

        connections.forEach((connection, service) ->
                connection.onServiceDisconnected(new ComponentName(host.app, service)));
        device.destroy();
        music.destroy();
        phone.destroy();
        // Robolectric records each unbindService call, so this passes only if destroy unbinds even
        // while its connection is marked disconnected.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().containsAll(connections.keySet()));
    }
}
