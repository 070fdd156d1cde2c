package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.music.BTMusicClient;
import com.weltano.btproxy.music.BTMusicClientCallback;
import com.weltano.btproxy.music.BTMusicSongInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    private static final String ADDR = "00:11:22:33:44:55";

    private BTProxyHost host;
    private BTMusicClient music;
    private final List<String> events = new ArrayList<>();

    private void start() {
        host = BTProxyHost.start();
        BTDeviceClient device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        music = (BTMusicClient) host.bind(IBTProxy.BTMUSIC);
        music.registerApp(new BTMusicClientCallback() {
            @Override
            public void onRemoteDeviceConnectionStateChanged(BTDevice d, int state) {
                events.add("conn " + d.getAddr() + " " + state);
            }

            @Override
            public void onPlayStateChanged(int state) {
                events.add("play " + state);
            }

            @Override
            public void onTrackInfoChanged(BTMusicSongInfo info) {
                events.add("track " + info);
            }
        });
        device.enableBT();
        host.settle();
        host.module.addPhone("Phone", ADDR);
        host.module.phoneRequestsPairing(ADDR);
        host.settle();
    }

    @Test
    public void explore() {
        start();
        System.out.println("connect " + music.connectDevice(new BTDevice("Phone", ADDR)));
        host.settle();
        System.out.println("events " + events);
        System.out.println("local " + music.getLocalBTConnectionState() + " remote "
                + music.getRemoteDeviceConnectionState(new BTDevice("", ADDR)) + " cur " + music.getCurrentDevice());
        events.clear();
        System.out.println("play " + music.playMusic());
        host.settle();
        System.out.println("events " + events + " state " + music.getPlaybackState());
        events.clear();
        host.module.changeTrack(ADDR, "T", "A", "B", 1000);
        host.settle();
        System.out.println("events " + events + " info " + music.getMusicSongInfo());
    }
}
