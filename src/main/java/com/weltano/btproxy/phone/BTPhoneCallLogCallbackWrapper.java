package com.weltano.btproxy.phone;

import android.os.RemoteException;

import java.util.List;

/**
 * No-op base for the remote call log callback stub, so subclasses override only the events they
 * handle.
 */
public class BTPhoneCallLogCallbackWrapper extends IBTPhoneCallLogCallback.Stub {
    @Override
    public void onCallLogSyncStart(int type) throws RemoteException {

    }

    @Override
    public void onCallLogCountChanged(int type, List<CallLogEntry> entries, int count) throws RemoteException {

    }

    /**
     * Unlike the app-facing callback, this remote event carries no entries; the stored list is
     * read separately by BTPhoneClient.
     */
    @Override
    public void onCallLogSyncEnd(int type, int reason) throws RemoteException {

    }

    @Override
    public void onCallLogChanged(List<CallLogEntry> entry) throws RemoteException {

    }
}
