/*
 * Hooks with empty bodies; apps override only the events they need, and BTMusicClient calls them
 * for every service event.
 */
package com.weltano.btproxy.music;

import com.weltano.btproxy.common.BTDevice;

public class BTMusicClientCallback {
    public void onRemoteDeviceConnectionStateChanged(BTDevice device, int connectionStatus){}
    public void onPlayStateChanged(int playState){}
    public void onTrackInfoChanged(BTMusicSongInfo songInfo){}
}
