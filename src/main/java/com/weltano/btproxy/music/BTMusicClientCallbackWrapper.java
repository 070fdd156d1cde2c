/*
 * Implements the remote callback stub's three event methods as empty bodies; a subclass such as
 * the one in BTMusicClient overrides the events it handles and inherits binder dispatch from Stub.
 */
package com.weltano.btproxy.music;

import android.os.RemoteException;

import com.weltano.btproxy.common.BTDevice;

public class BTMusicClientCallbackWrapper extends IBTMusicClientCallback.Stub {
    @Override
    public void onRemoteDeviceConnectionStateChanged(BTDevice device, int connectionStatus) throws RemoteException {

    }

    @Override
    public void onPlayStateChanged(int playState) throws RemoteException {

    }

    @Override
    public void onTrackInfoChanged(BTMusicSongInfo songInfo) throws RemoteException {

    }
}
