/*
 * Implements IAudioStream by passing stream calls to the client held by the shared
 * BTCommunicationInstance singleton. Each method fetches the singleton and then its client; if
 * either is null the call is skipped, and a RemoteException is only printed, so callers never
 * learn whether a call reached the service.
 */
package com.weltano.btproxy.service.qcom;

import android.content.Context;
import android.os.RemoteException;

import com.android.bluetooth.egar.IEgarBTClient;
import com.weltano.btproxy.service.IAudioStream;

public class A2dpStreamQcomAdapter implements IAudioStream {

    /**
     * Handed to getBTCommunicationInstance on each call, but only the context from the first such
     * call in the process is kept and used for binding.
     */
    private Context mContext;

    public A2dpStreamQcomAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void openStream() {
        // The first lookup in the process creates the singleton and starts binding; bindService
        // returns before the connection exists, so the client is still null and this first open is
        // dropped.
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            IEgarBTClient ibtClient = communicationInstance.getEgarBTClient();
            if (ibtClient != null) {
                try {
                    ibtClient.openStream();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void closeStream() {
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            IEgarBTClient ibtClient = communicationInstance.getEgarBTClient();
            if (ibtClient != null) {
                try {
                    ibtClient.closeStream();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void startAvrcpUpdate() {
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            IEgarBTClient ibtClient = communicationInstance.getEgarBTClient();
            if (null != ibtClient) {
                try {
                    ibtClient.startAvrcpUpdate();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stopAvrcpUpdate() {
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            // No remote call is made to stop AVRCP updates.
            communicationInstance.getEgarBTClient();
        }
    }

    @Override
    public void setStreamGain(float gain) {
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            IEgarBTClient ibtClient = communicationInstance.getEgarBTClient();
            if (null != ibtClient) {
                try {
                    ibtClient.setStreamGain(gain);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
