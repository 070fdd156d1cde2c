/*
 * Binder stub for IBTDeviceClientCallback whose methods all do nothing, so a subclass overrides
 * only the events it handles. BTDeviceClient extends it anonymously to receive the service's
 * events and forward them to app callbacks. Each method may throw RemoteException, as the
 * interface declares.
 */
package com.weltano.btproxy.device;

import android.os.RemoteException;

import com.weltano.btproxy.common.BTDevice;

/**
 * Extending the generated Stub makes each instance a Binder that can be handed to the service in
 * registerCallback.
 */
public class BTDeviceClientCallbackWrapper extends IBTDeviceClientCallback.Stub{
    @Override
    public void onBTEnableChanged(int state) throws RemoteException {

    }

    @Override
    public void onBTDiscoveryStart() throws RemoteException {

    }

    @Override
    public void onBTDiscoveryEnd() throws RemoteException {

    }

    @Override
    public void onOneDeviceDiscovered(BTDevice device) throws RemoteException {

    }

    @Override
    public void onBTLocalNameChanged(String name) throws RemoteException {

    }

    @Override
    public void onParingRequest(BTDevice device, String pin, boolean isNeedConfirm) throws RemoteException {

    }

    @Override
    public void onBondStateChanged(BTDevice device, int state) throws RemoteException {

    }

    @Override
    public void onLocalBTConnectionStateChanged(int state) throws RemoteException {

    }

    @Override
    public void onRemoteDeviceConnectionStateChanged(BTDevice device, int state) throws RemoteException {

    }
}
