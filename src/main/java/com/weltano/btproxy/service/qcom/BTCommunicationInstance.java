/*
 * Holds one process-wide connection to a Bluetooth system service bound by explicit component
 * name, and keeps the AIDL client it yields. On connect the binder is wrapped as the client and an
 * A2DP callback is registered; on disconnect the client is set to null, so getEgarBTClient returns
 * null before the first connect and after any disconnect. Stream events from the service are
 * posted as messages to the A2dpStreamFocusHandler singleton when one exists.
 */
package com.weltano.btproxy.service.qcom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.bluetooth.egar.IEgarA2dpCallback;
import com.android.bluetooth.egar.IEgarBTClient;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.service.A2dpStreamFocusHandler;

public class BTCommunicationInstance {

    private IEgarBTClient mEgarBTClient;
    private Context mContext;
    private static BTCommunicationInstance sBTCommunicationInstance = null;

    /**
     * The static synchronized modifier already takes the class lock, so concurrent first calls
     * create exactly one instance; later context arguments are ignored.
     */
    public static synchronized BTCommunicationInstance getBTCommunicationInstance(Context context) {
        if (sBTCommunicationInstance == null) {
            synchronized (BTCommunicationInstance.class) {
                if (sBTCommunicationInstance == null) {
                    sBTCommunicationInstance = new BTCommunicationInstance(context);
                }
            }
        }
        return sBTCommunicationInstance;
    }

    private BTCommunicationInstance(Context context) {
        mContext = context;
        // Java runs field initializers before this constructor body, so mServiceConnection is
        // already set when bindService reads it.
        doBind();
    }

    private void doBind() {
        Intent bindintent = new Intent();
        ComponentName com = new ComponentName("com.android.bluetooth",
                "com.android.bluetooth.egar.EgarBTService");
        bindintent.setComponent(com);
        // The boolean result of bindService is not read; if the service cannot be bound no
        // callback arrives and the client stays null.
        mContext.bindService(bindintent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BTLog.d("ServiceConnected!");
            mEgarBTClient = IEgarBTClient.Stub.asInterface(service);
            try {
                mEgarBTClient.registerA2dpCallback(mA2dpCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BTLog.d("ServiceDisconnected mIbtClient reset to null");
            mEgarBTClient = null;
        }
    };

    private IEgarA2dpCallback mA2dpCallback = new IEgarA2dpCallback.Stub() {
        @Override
        public void onA2dpStreamEvent(int event) throws RemoteException {
            A2dpStreamFocusHandler a2dpStreamFocusHandler =
                    A2dpStreamFocusHandler.getA2dpStreamFocusHandler();
            BTLog.i("EagarA2dpCallback+++++++: event=" + event
                    + ", a2dpStreamFocusHandler=" + a2dpStreamFocusHandler);
            // Events that arrive while no handler exists are dropped.
            if (null != a2dpStreamFocusHandler) {
                a2dpStreamFocusHandler.obtainMessage(event).sendToTarget();
            }
        }
    };

    public IEgarBTClient getEgarBTClient() {
        return mEgarBTClient;
    }
}
