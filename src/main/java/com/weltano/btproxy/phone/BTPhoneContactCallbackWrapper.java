package com.weltano.btproxy.phone;

import android.os.RemoteException;

import java.util.List;

/**
 * No-op base for the remote contact callback stub, so subclasses override only the events they
 * handle.
 */
public class BTPhoneContactCallbackWrapper extends IBTPhoneContactCallback.Stub {
    @Override
    public void onContactSyncStart(int type) throws RemoteException {

    }

    @Override
    public void onContactCountChanged(int type, List<ContactEntry> entry, int count) throws RemoteException {

    }

    /**
     * The remote event carries no entries; the stored contacts of that type are read by
     * BTPhoneClient instead.
     */
    @Override
    public void onContactSyncEnd(int type, int reason) throws RemoteException {

    }
}
