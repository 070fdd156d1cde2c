package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.egar.CarManager;
import android.egar.PhoneStatus;
import android.media.AudioManager;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.BTPhoneCallLogCallback;
import com.weltano.btproxy.phone.BTPhoneClient;
import com.weltano.btproxy.phone.BTPhoneCommonCallback;
import com.weltano.btproxy.phone.CallLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls, incoming calls and call audio through BTPhoneClient, with a paired phone
 * connected over the Bluetooth module stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private static final String ADDR = "00:11:22:33:44:55";

    private BTProxyHost host;
    private BTPhoneClient phone;
    /** Client events in order: "call ID STATE NUMBER", "ring", "ringEnd", "audio S", "missed N", "log TYPE NUMBER COUNT". */
    private final List<String> events = new ArrayList<>();
    private ShadowMediaPlayer ringPlayer;

    /** Starts the app with the ring mode given (null: unset), turns Bluetooth on and connects a paired phone. */
    private void connectPhone(Integer ringMode) {
        if (null != ringMode) {
            // Written before start, so the service already sees it when it reads its settings.
            BTSettingsUtils.putGlobalInt("bt_ring_mode", ringMode);
        }
        // The listener is static and set before start. It keeps the shadow of the last MediaPlayer
        // created, which is the ring player asserted on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringPlayer = shadow);
        host = BTProxyHost.start();
        BTDeviceClient device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        phone = (BTPhoneClient) host.bind(IBTProxy.BTPHONE);
        phone.registerCommonCallback(new BTPhoneCommonCallback() {
            @Override
            public void onCallStateChanged(BTCall call) {
                events.add("call " + call.getId() + " " + call.getState() + " " + call.getNumber());
            }

            @Override
            public void onRingStart() {
                events.add("ring");
            }

            @Override
            public void onRingEnd() {
                events.add("ringEnd");
            }

            @Override
            public void onCallAudioStateChanged(int state) {
                events.add("audio " + state);
            }

            @Override
            public void onMissedCallsCountChanged(int count) {
                events.add("missed " + count);
            }
        });
        phone.registerCallLogCallback(new BTPhoneCallLogCallback() {
            @Override
            public void onCallLogCountChanged(int type, List<CallLogEntry> entries, int count) {
                events.add("log " + entries.get(0).getType() + " " + entries.get(0).getNumber() + " " + count);
            }
        });
        // The order matters: Bluetooth on, then the phone pairs, then the client connects it.
        device.enableBT();
        host.settle();
        host.pairPhone("Phone", ADDR);
        assertTrue(phone.connectDevice(new BTDevice("Phone", ADDR)));
        host.settle();
        // Cleared so each test sees only events caused by its own steps.
        events.clear();
    }

    private PhoneStatus carStatus() {
        return new CarManager(host.app).getEventProxy(host.app).getPhoneStatus();
    }

    /** The calls as "ID STATE NUMBER", in the module's order. */
    private String calls() {
        StringBuilder sb = new StringBuilder();
        List<BTCall> list = phone.getCurrentCalls();
        // A null list from the client is read as no calls.
        for (BTCall call : null == list ? new ArrayList<BTCall>() : list) {
            sb.append(call.getId()).append(' ').append(call.getState()).append(' ').append(call.getNumber()).append(';');
        }
        return sb.toString();
    }

    /** Dial, redial, DTMF, end by id and current call; the car is told of each call. */
    @Test
    public void callsFromTheCar() {
        connectPhone(null);
        // The dash is dropped: the calls and the car both show 10086.
        assertTrue(phone.dial("100-86"));
        host.settle();
        assertTrue(events.contains("call 1 2 10086"));
        assertTrue(events.contains("call 1 3 10086"));
        assertEquals("1 3 10086;", calls());
        // The car learns of the call through the PhoneStatus held by CarManager's event proxy.
        assertEquals("10086", carStatus().mCallNum);
        assertEquals(2, carStatus().mCallStatus);

        host.module.answerFromPhone(ADDR);
        host.settle();
        assertEquals(4, carStatus().mCallStatus);
        assertTrue(phone.sendDTMF("5"));
        // An empty DTMF string is refused.
        assertFalse(phone.sendDTMF(""));
        assertTrue(phone.terminateCallById(1));
        host.settle();
        assertEquals("", calls());
        assertEquals(0, carStatus().mCallStatus);

        assertTrue(phone.redial());
        host.settle();
        // The redialled call gets id 2. Ids are not reused after a call ends.
        assertEquals("2 3 10086;", calls());
        assertTrue(phone.terminateCall());
        host.settle();
        assertEquals("", calls());
        // A number made only of a dash is left empty and refused.
        assertFalse(phone.dial("-"));
    }

    /** Answering with a flag holds the active call; reject ends only the waiting one; bad flags are refused. */
    @Test
    public void answerWithFlagAndRejectWaitingCall() {
        connectPhone(null);
        host.module.incomingCall(ADDR, "111");
        host.settle();
        assertTrue(phone.acceptCall());
        host.settle();
        host.module.incomingCall(ADDR, "222");
        host.settle();
        // Flag 3 is refused, so the two calls stay as they were until flag 1 is accepted.
        assertFalse(phone.acceptCall(3));
        assertTrue(phone.acceptCall(1));
        host.settle();
        assertEquals("1 1 111;2 0 222;", calls());

        host.module.incomingCall(ADDR, "333");
        host.settle();
        assertTrue(phone.rejectCall());
        host.settle();
        // Rejecting removes only the newly incoming 333. The two earlier calls are listed
        // unchanged.
        assertEquals("1 1 111;2 0 222;", calls());
    }

    /** An incoming call rings ring.mp3 on the car (in-band ringtone off) until it is rejected. */
    @Test
    public void incomingCallRingsLocally() {
        connectPhone(null);
        host.module.incomingCall(ADDR, "111");
        host.settle();
        assertTrue(events.contains("call 1 4 111"));
        assertTrue(events.contains("ring"));
        assertEquals(ShadowMediaPlayer.State.STARTED, ringPlayer.getState());
        assertEquals(3, carStatus().mCallStatus);

        assertTrue(phone.rejectCall());
        host.settle();
        assertTrue(events.contains("ringEnd"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, ringPlayer.getState());

        // a phone that leaves during a ringing call gives back the media's focus and the call's sound
        host.module.incomingCall(ADDR, "222");
        host.settle();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The call's SCO stream is muted while it rings locally.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_BLUETOOTH_SCO));
        host.module.setPhoneInRange(ADDR, false);
        host.settle();
        assertEquals("", calls());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_BLUETOOTH_SCO));
    }

    /** In ring mode 2 a phone that rings in band is not rung over locally. */
    @Test
    public void inBandRingModeLeavesRingToPhone() {
        connectPhone(2);
        // Set before the call comes in, so the ring decision already sees this status.
        host.module.setPhoneStatus(ADDR, 5, 5, null, true);
        host.module.incomingCall(ADDR, "111");
        host.settle();
        assertTrue(events.contains("call 1 4 111"));
        assertFalse(events.contains("ring"));
        assertFalse(ringPlayer.isReallyPlaying());
    }

    /** With auto accept on (changed while running) a call is answered after 5 s, not before it is on. */
    @Test
    public void autoAccept() {
        connectPhone(null);
        assertFalse(phone.isAutoAcceptOn());
        host.module.incomingCall(ADDR, "111");
        // With auto accept off, the call is still incoming after 6 s.
        host.advance(Duration.ofSeconds(6));
        assertEquals("1 4 111;", calls());
        phone.rejectCall();
        host.settle();

        assertTrue(phone.setAutoAcceptOn(true));
        // Settled so the new setting reaches the service before the next call.
        host.settle();
        assertTrue(phone.isAutoAcceptOn());
        host.module.incomingCall(ADDR, "222");
        // After 4 s the call is still incoming. By 6 s it has been answered, so the delay lies
        // between the two.
        host.advance(Duration.ofSeconds(4));
        assertEquals("2 4 222;", calls());
        host.advance(Duration.ofSeconds(2));
        assertEquals("2 0 222;", calls());
    }

    /** An unanswered call counts as missed; each ended call adds a call log entry. */
    @Test
    public void missedCallsAndCallLog() {
        connectPhone(null);
        host.module.incomingCall(ADDR, "111");
        host.settle();
        host.module.endFromPhone(ADDR);
        host.settle();
        assertTrue(events.contains("missed 1"));
        // The log count is the number of entries so far, so it becomes 2 after the dialed call
        // below.
        assertTrue(events.contains("log 3 111 1"));
        assertEquals(1, phone.getMissedCallsCount());

        phone.dial("222");
        host.settle();
        phone.terminateCall();
        host.settle();
        assertTrue(events.contains("log 2 222 2"));
        // An outgoing call leaves the missed count alone.
        assertEquals(1, phone.getMissedCallsCount());

        // A negative amount is refused. Removing 5 from a count of 1 clears it to 0, not below.
        assertFalse(phone.removeMissedCallsCount(-2));
        assertTrue(phone.removeMissedCallsCount(5));
        host.settle();
        assertEquals(0, phone.getMissedCallsCount());
        assertTrue(events.contains("missed 0"));
    }

    /** A call from the phone's own number (a net call) is neither missed nor logged. */
    @Test
    public void netCallIsNotLogged() {
        connectPhone(null);
        host.module.setPhoneStatus(ADDR, 5, 5, "13800138000", false);
        // The incoming number ends with the phone's own number after a prefix, which counts as a
        // net call.
        host.module.incomingCall(ADDR, "9913800138000");
        host.settle();
        host.module.endFromPhone(ADDR);
        host.settle();
        assertEquals(0, phone.getMissedCallsCount());
        assertFalse(events.toString().contains("log"));
    }

    /** Stream type, the call's audio link moved between car and phone, microphone mute. */
    @Test
    public void callAudio() {
        connectPhone(null);
        // The stream type is read back without settling.
        assertTrue(phone.setStreamType(3));
        assertEquals(3, phone.getStreamType());

        phone.dial("10086");
        host.settle();
        assertEquals(2, phone.getAudioState());
        assertTrue(events.contains("audio 2"));
        assertTrue(phone.disconnectAudio());
        host.settle();
        assertEquals(0, phone.getAudioState());
        // Disconnecting audio that is already disconnected returns false.
        assertFalse(phone.disconnectAudio());
        assertTrue(phone.connectAudio());
        host.settle();
        assertEquals(2, phone.getAudioState());

        assertFalse(phone.isMicrophoneMute());
        assertTrue(phone.setMicrophoneMute(true));
        // The microphone mute reads back at once, without settling.
        assertTrue(phone.isMicrophoneMute());
    }
}
