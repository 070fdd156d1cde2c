/*
 * Implements the remote common callback's eight events with empty bodies. A subclass that cares
 * only about call state, for example, overrides onCallStateChanged and inherits silent no-ops for
 * the other seven.
 */
package com.weltano.btproxy.phone;

import android.os.RemoteException;

import com.weltano.btproxy.common.BTDevice;

/**
 * No-op base for the remote common callback stub, so subclasses override only the events they
 * handle.
 */
public class BTPhoneCommonCallbackWrapper extends IBTPhoneCommonCallback.Stub {
    /**
     * Overrides keep the throws RemoteException clause but do not need to throw; an event a
     * subclass ignores simply returns.
     */
    @Override
    public void onRemoteDeviceConnectionStateChanged(BTDevice device, int status) throws RemoteException {

    }

    @Override
    public void onCallStateChanged(BTCall call) throws RemoteException {

    }

    @Override
    public void onRingStart() throws RemoteException {

    }

    @Override
    public void onRingEnd() throws RemoteException {

    }

    @Override
    public void onCallAudioStateChanged(int state) throws RemoteException {

    }

    @Override
    public void onBatteryLevelChanged(int level) throws RemoteException {

    }

    @Override
    public void onNetWorkLevelChanged(int level) throws RemoteException {

    }

    @Override
    public void onMissedCallsCountChanged(int count) throws RemoteException {

    }
}
