/*
 * Binds the device and music clients to one host, pairs a phone with Bluetooth on, and checks the
 * music client's connection, playback, focus handling, track info, media buttons and voice
 * commands. setUp registers a callback that writes "conn", "play" and "track" strings to events,
 * and most tests clear that list before the step they assert. Audio focus is observed and driven
 * through Robolectric's ShadowAudioManager. focusChange calls the listener from the last focus
 * request, so it only works after the service has asked for focus. session() and mediaKey() read
 * BTMusicService's private fields by reflection from its static instance, and mediaStatus() reads
 * what the car's event proxy last received.
 */
package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.egar.CarManager;
import android.egar.MediaStatus;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.music.BTMusicClient;
import com.weltano.btproxy.music.BTMusicClientCallback;
import com.weltano.btproxy.music.BTMusicSongInfo;
import com.weltano.btproxy.service.BTMusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bluetooth music through BTMusicClient on the Bluetooth module stand-in, with a
 * paired phone in range.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * One device value, reused for every connect, disconnect and state query.
     */
    private static final BTDevice PHONE = new BTDevice("Phone", ADDR);

    private BTProxyHost host;
    private BTMusicClient music;
    /**
     * Shadow of the app's AudioManager. It records focus requests and abandoned listeners, and
     * lets a test make the next request fail.
     */
    private ShadowAudioManager audio;
    /** What the app callback heard: "conn ADDR state", "play state", "track title". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = BTProxyHost.start();
        audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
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
                events.add("track " + info.getTitle());
            }
        });
        device.enableBT();
        host.settle();
        host.pairPhone("Phone", ADDR);
    }

    /** Connects music and plays (focus granted), then forgets the events so far. */
    private void connectAndPlay() {
        // Plays only after the connect has settled. playMusic must return true here, and
        // playRefusedWithoutFocus shows that this depends on focus being granted.
        music.connectDevice(PHONE);
        host.settle();
        assertTrue(music.playMusic());
        host.settle();
        events.clear();
    }

    /** What the car was last told of the media source: "type/status". */
    private String mediaStatus() {
        // A new CarManager is built each time, so the value comes from the event proxy's stored
        // status. playAndPause expects 4/1 while playing and 4/2 after a pause;
        // disconnectWhilePlayingStops expects 4/0.
        MediaStatus status = new CarManager(host.app).getEventProxy(host.app).getMediaStatus();
        return status.mMediaType + "/" + status.mMediaStatus;
    }

    private void focusChange(int change) {
        // Calls the listener of the most recent focus request directly, in place of the audio
        // system. settle then lets the service's reaction finish before the checks.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.settle();
    }

    /** The media session BTMusicService keeps while it holds focus, or null. */
    private MediaSession session() throws ReflectiveOperationException {
        // mSession is private, so it is read by reflection. A null result means the service holds
        // no session.
        Field field = BTMusicService.class.getDeclaredField("mSession");
        field.setAccessible(true);
        return (MediaSession) field.get(BTMusicService.getBTMusicService());
    }

    /**
     * Delivers a media button as the session would (Robolectric's session manager does not route
     * one from a MediaController): to the callback BTMusicService gave its active session.
     */
    private void mediaKey(int action, int keyCode) throws ReflectiveOperationException {
        // Fails at once unless the service's session is active, since only then should a key reach
        // it.
        assertTrue(session().isActive());
        // The callback is taken from the service's field and given an ACTION_MEDIA_BUTTON intent
        // carrying the KeyEvent in EXTRA_KEY_EVENT, which is the form onMediaButtonEvent reads.
        Field field = BTMusicService.class.getDeclaredField("mSessionCallback");
        field.setAccessible(true);
        MediaSession.Callback callback = (MediaSession.Callback) field.get(BTMusicService.getBTMusicService());
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        host.settle();
    }

    /** Connect and disconnect music, with the states, the current device and the callback. */
    @Test
    public void musicConnection() {
        // An empty address is refused at once, and no connect events follow from it.
        assertFalse(music.connectDevice(new BTDevice("Phone", "")));
        assertTrue(music.connectDevice(PHONE));
        host.settle();
        // containsAll is used instead of equals: the connect raises state 1 and then 2, but other
        // events may sit between them.
        assertTrue(events.containsAll(Arrays.asList("conn " + ADDR + " 1", "conn " + ADDR + " 2")));
        assertEquals(2, music.getLocalBTConnectionState());
        assertEquals(2, music.getRemoteDeviceConnectionState(PHONE));
        // A device that was never connected reads 0 even while the paired phone is connected.
        assertEquals(0, music.getRemoteDeviceConnectionState(new BTDevice("Other", "66:77:88:99:AA:BB")));
        assertEquals(ADDR, music.getCurrentDevice().getAddr());

        events.clear();
        assertTrue(music.disconnectDevice(PHONE));
        host.settle();
        assertTrue(events.containsAll(Arrays.asList("conn " + ADDR + " 3", "conn " + ADDR + " 0")));
        assertEquals(0, music.getLocalBTConnectionState());
        assertNull(music.getCurrentDevice());
    }

    /** Play with focus, pause by the user, and what clients and the car are told. */
    @Test
    public void playAndPause() {
        music.connectDevice(PHONE);
        host.settle();
        events.clear();
        assertTrue(music.playMusic());
        host.settle();
        // playMusic asks for focus on STREAM_MUSIC before the phone plays.
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertEquals(Arrays.asList("play 3"), events);
        assertEquals(3, music.getPlaybackState());
        assertEquals("4/1", mediaStatus());

        assertTrue(music.pauseMusic());
        host.settle();
        // Pause adds state 2 after 3 and sets the user-pause flag, which the next playMusic
        // clears.
        assertEquals(Arrays.asList("play 3", "play 2"), events);
        assertEquals(2, music.getPlaybackState());
        assertTrue(music.isPausedByUser());
        assertEquals("4/2", mediaStatus());

        assertTrue(music.playMusic());
        host.settle();
        assertFalse(music.isPausedByUser());
        assertEquals(3, music.getPlaybackState());
    }

    /** Without audio focus playMusic refuses and the phone does not play. */
    @Test
    public void playRefusedWithoutFocus() {
        music.connectDevice(PHONE);
        host.settle();
        events.clear();
        // Only the next request fails. playMusic then returns false, no play event is raised and
        // the state stays 2, the same value a connected phone shows before any play.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(music.playMusic());
        host.settle();
        assertTrue(events.isEmpty());
        assertEquals(2, music.getPlaybackState());
    }

    /** The phone's track, also after next and pre, reaches clients and getMusicSongInfo. */
    @Test
    public void trackInfo() {
        connectAndPlay();
        host.module.changeTrack(ADDR, "One", "Artist", "Album", 180000);
        host.settle();
        assertEquals(Arrays.asList("track One"), events);
        BTMusicSongInfo info = music.getMusicSongInfo();
        assertEquals("One", info.getTitle());
        assertEquals("Artist", info.getArtist());
        assertEquals("Album", info.getAlbum());
        assertEquals(180000, info.getDuration());

        // The module's track moves to Two. preMusic then brings back One and nextMusic returns to
        // Two, showing that both commands reach the phone's track list.
        host.module.changeTrack(ADDR, "Two", "Artist", "Album", 200000);
        assertTrue(music.preMusic());
        host.settle();
        assertEquals("One", music.getMusicSongInfo().getTitle());
        assertTrue(music.nextMusic());
        host.settle();
        assertEquals("Two", music.getMusicSongInfo().getTitle());
        // a stream with no playing time
        host.module.changeTrack(ADDR, "Radio", "Artist", "Album", -1);
        host.settle();
        assertEquals("Radio", music.getMusicSongInfo().getTitle());
        // A duration of -1 from the module is reported as 0.
        assertEquals(0, music.getMusicSongInfo().getDuration());

        music.disconnectDevice(PHONE);
        host.settle();
        // Song info is dropped on disconnect, so getMusicSongInfo returns null.
        assertNull(music.getMusicSongInfo());
    }

    /** A focus loss pauses (not as the user), a regain resumes; a duck lowers the gain. */
    @Test
    public void focusLossPausesAndRegainResumes() {
        connectAndPlay();
        // A transient loss pauses with state 2, but not as the user, and sets the module's local
        // volume to 0.0.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Arrays.asList("play 2"), events);
        assertFalse(music.isPausedByUser());
        assertEquals(0.0f, host.module.getLocalVolume(), 0f);

        // Regaining focus restores volume 1.0 and resumes with state 3, because the pause was not
        // the user's.
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Arrays.asList("play 2", "play 3"), events);
        assertEquals(1.0f, host.module.getLocalVolume(), 0f);

        // A duck only lowers the volume below 1.0; the playback state is still 3 after the next
        // gain.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(host.module.getLocalVolume() < 1.0f);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, host.module.getLocalVolume(), 0f);
        assertEquals(3, music.getPlaybackState());
    }

    /** A user pause while focus is lost stays paused when focus comes back. */
    @Test
    public void userPauseStaysPausedOnRegain() {
        connectAndPlay();
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A pause while focus is away adds no play event, because the phone is already paused. The
        // user flag then keeps the regain from resuming, so events hold only the first play 2.
        assertTrue(music.pauseMusic());
        host.settle();
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Arrays.asList("play 2"), events);
        assertEquals(2, music.getPlaybackState());
        assertTrue(music.isPausedByUser());
    }

    /** A disconnect while playing stops, gives focus up and tells the car. */
    @Test
    public void disconnectWhilePlayingStops() throws ReflectiveOperationException {
        connectAndPlay();
        // The listener is kept before the disconnect so it can be compared with the one the
        // service abandons.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        music.disconnectDevice(PHONE);
        host.settle();
        assertTrue(events.contains("play 0"));
        assertEquals(0, music.getPlaybackState());
        assertEquals(listener, audio.getLastAbandonedAudioFocusListener());
        assertEquals("4/0", mediaStatus());
        // The session is released too, so no media button can reach the service afterwards.
        assertNull(session());
    }

    /** Media buttons through the session act on key release while focus is held. */
    @Test
    public void mediaButtons() throws ReflectiveOperationException {
        connectAndPlay();
        host.module.changeTrack(ADDR, "One", "Artist", "Album", 180000);
        host.module.changeTrack(ADDR, "Two", "Artist", "Album", 200000);
        host.settle();

        // ACTION_DOWN changes nothing; each command is applied on ACTION_UP.
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(3, music.getPlaybackState());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(2, music.getPlaybackState());
        assertTrue(music.isPausedByUser());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(3, music.getPlaybackState());
        // With tracks One and then Two loaded, PREVIOUS moves back to One and NEXT forward to Two.
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("One", music.getMusicSongInfo().getTitle());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", music.getMusicSongInfo().getTitle());

        // A permanent loss releases the session, unlike the transient losses above.
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(session());
    }

    /**
     * Voice media commands are recorded to bt_voice_cmd only while focus is held, also focus
     * taken by requestFocus.
     */
    @Test
    public void voiceCommandRecordedWhileFocusHeld() {
        music.connectDevice(PHONE);
        host.settle();
        host.app.sendBroadcast(new Intent("com.weltano.voice.adapter.MEDIA_NEXT"));
        host.settle();
        // MEDIA_NEXT arrives while music is connected but without focus, so nothing is stored.
        assertNull(BTSettingsUtils.getTempString("bt_voice_cmd"));

        // Focus taken with requestFocus, without playing, is enough for the next command to be
        // recorded under its full action string.
        assertTrue(music.requestFocus());
        host.settle();
        host.app.sendBroadcast(new Intent("com.weltano.voice.adapter.MEDIA_PAUSE"));
        host.settle();
        assertEquals("com.weltano.voice.adapter.MEDIA_PAUSE", BTSettingsUtils.getTempString("bt_voice_cmd"));
    }
}
