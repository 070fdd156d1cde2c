package com.weltano.btproxy.music;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.music.BTMusicSongInfo;

interface IBTMusicClientCallback {
    void onRemoteDeviceConnectionStateChanged(in BTDevice device, int connectionStatus);
    void onPlayStateChanged(int playState);
    void onTrackInfoChanged(in BTMusicSongInfo songInfo);
}
