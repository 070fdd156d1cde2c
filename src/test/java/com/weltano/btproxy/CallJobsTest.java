package com.weltano.btproxy;

import android.egar.CarManager;
import android.egar.PhoneStatus;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.BTPhoneClient;
import com.weltano.btproxy.phone.BTPhoneCommonCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private static final String ADDR = "00:11:22:33:44:55";

    @Test
    public void probe() {
        BTProxyHost host = BTProxyHost.start();
        BTDeviceClient device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        BTPhoneClient phone = (BTPhoneClient) host.bind(IBTProxy.BTPHONE);
        List<String> ev = new ArrayList<>();
        phone.registerCommonCallback(new BTPhoneCommonCallback() {
            @Override public void onCallStateChanged(BTCall call) { ev.add("call " + call); }
            @Override public void onRingStart() { ev.add("ring"); }
            @Override public void onRingEnd() { ev.add("ringEnd"); }
            @Override public void onCallAudioStateChanged(int s) { ev.add("audio " + s); }
            @Override public void onMissedCallsCountChanged(int c) { ev.add("missed " + c); }
            @Override public void onRemoteDeviceConnectionStateChanged(BTDevice d, int s) { ev.add("conn " + s); }
        });
        System.out.println("enable " + device.enableBT()); host.settle();
        host.module.addPhone("Phone", ADDR);
        System.out.println("pair " + host.module.phoneRequestsPairing(ADDR)); host.settle();
        System.out.println("connect " + phone.connectDevice(new BTDevice("Phone", ADDR))); host.settle();
        System.out.println("state " + phone.getRemoteDeviceConnectionState(new BTDevice("Phone", ADDR)));
        System.out.println("dial " + phone.dial("10086")); host.settle();
        System.out.println("calls " + phone.getCurrentCalls());
        PhoneStatus st = new CarManager(host.app).getEventProxy(host.app).getPhoneStatus();
        System.out.println("status " + (st == null ? null : st.mCallNum + "/" + st.mCallStatus));
        System.out.println("events " + ev);
    }
}
