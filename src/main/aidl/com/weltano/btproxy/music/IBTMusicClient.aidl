package com.weltano.btproxy.music;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.music.BTMusicSongInfo;
import com.weltano.btproxy.music.IBTMusicClientCallback;

interface IBTMusicClient {
    boolean registerCallback(IBTMusicClientCallback callback);
    boolean unregisterCallback(IBTMusicClientCallback callback);
    boolean connectDevice(in BTDevice device);
    boolean disconnectDevice(in BTDevice device);
    int getLocalBTConnectionState();
    int getRemoteDeviceConnectionState(in BTDevice device);
    BTDevice getCurrentDevice();
    boolean playMusic();
    boolean pauseMusic();
    boolean nextMusic();
    boolean preMusic();
    int getPlaybackState();
    BTMusicSongInfo getMusicSongInfo();
    boolean isPausedByUser();
    boolean requestFocus();
}
