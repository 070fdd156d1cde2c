package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;

import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the head unit does (BTProxyHost) and prints what came up; the README's start
 * command runs it. Job 1: boot brings up the four services.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void start() {
        BTProxyHost host = BTProxyHost.start();
        BTDeviceClient client = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);

        System.out.println("platform: " + BTProxyUtils.getBTPlatform() + " (0 qcom, 1 goc)");
        for (Service service : host.services.values()) {
            System.out.println("running: " + service.getClass().getSimpleName());
        }
        System.out.println("adapter state (BTDeviceClient.getBTEnableState): " + client.getBTEnableState());
        System.out.println("boot receiver ran: " + host.bootReceiverRan);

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
        assertEquals(BluetoothAdapter.STATE_ON, client.getBTEnableState());
    }
}
