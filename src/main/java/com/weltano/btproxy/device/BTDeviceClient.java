/*
 * Client-side proxy that binds to a Bluetooth service in another package and forwards each request
 * through the IBTDeviceClient binder interface. Construction starts and binds the service, but the
 * binder reaches mServiceConnection later. The ServiceListener is handed this client only at that
 * point, so calls made earlier find mService null and return false, null or Integer.MIN_VALUE. A
 * single binder callback, mIbtClientCallback, receives the service's events and fans each one out
 * to every app callback in a copy-on-write list. registerApp and unregisterApp keep the remote
 * registration in step with that list, and destroy() clears the list, unregisters and unbinds.
 */
package com.weltano.btproxy.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.common.IBTProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instance reaches apps as the IBTProxy argument of ServiceListener.onServiceConnected, which
 * passes BTDeviceClient.this.
 */
public class BTDeviceClient implements IBTProxy {
    /**
     * Used to start, bind and unbind the service, so it must stay valid until destroy() has run.
     */
    private Context mContext;
    /**
     * May be null; both connection callbacks check it before notifying.
     */
    private IBTProxy.ServiceListener mServiceListener;
    /**
     * Binder proxy to the service. It is null before the first connection, after a disconnect and
     * after destroy(), and every forwarding method checks it first.
     */
    private IBTDeviceClient mService;
    /**
     * Holds the result of bindService, so destroy() unbinds only a binding that was accepted, and
     * does so once.
     */
    private boolean mBound;

    /**
     * App callbacks that receive the fanned-out service events; registerApp keeps duplicates out,
     * and the connection callback re-registers remotely only while this is non-empty.
     */
    private List<BTDeviceClientCallback> mBtClientCallbackToApps;

    /**
     * The new client is not returned here; the caller receives it only through the listener's
     * onServiceConnected once the binding completes.
     */
    public static void create(Context context, IBTProxy.ServiceListener listener) {
        new BTDeviceClient(context, listener);
    }

    /**
     * Shared by the other constructor so the callback list exists before doBind() can lead to a
     * connection callback that reads it.
     */
    private BTDeviceClient() {
        mBtClientCallbackToApps = new CopyOnWriteArrayList<BTDeviceClientCallback>();
    }

    /**
     * Context and listener are stored before doBind() because the connection callbacks use the
     * listener and destroy() needs the context to unbind.
     */
    BTDeviceClient(Context context, IBTProxy.ServiceListener listener) {
        this();
        this.mContext = context;
        this.mServiceListener = listener;
        BTLog.d("Enter JAR_VERSION=V1.2");
        doBind();
    }

    /**
     * The app list is cleared before the remote callback is unregistered so no further events
     * reach apps. The binding is released even before a connect or after a disconnect; a second
     * destroy() skips the unbind.
     */
    public void destroy() {
        BTLog.i("Enter");
        if (mBtClientCallbackToApps != null) {
            mBtClientCallbackToApps.clear();
            // Without a binder there is no remote registration to undo, so only the local list is
            // cleared.
            if (mService != null) {
                try {
                    mService.unregisterCallback(mIbtClientCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mBound) {
            BTLog.i("unbindService");
            // Android does not call onServiceDisconnected for an explicit unbind, so mService is
            // reset here; later calls then fail fast with their failure values.
            mService = null;
            mBound = false;
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * The explicit component targets the service class in the proxy package. startService runs
     * first so the service keeps running independently of this binding. bindService only requests
     * the connection; the binder arrives later in mServiceConnection, and its boolean result is
     * kept in mBound.
     */
    private void doBind() {
        Intent bindintent = new Intent();

        ComponentName component = new ComponentName("com.weltano.btproxy",
                "com.weltano.btproxy.service.BTDeviceService");

        bindintent.setComponent(component);

        mContext.startService(bindintent);

        mBound = mContext.bindService(bindintent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Both events report id 1 to the listener. On disconnect mService becomes null, so later calls
     * return failure values until a reconnect. A service started again knows no callback, so the
     * remote callback is registered again while apps are listed.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Replacing mService here also covers a reconnect after onServiceDisconnected. The remote
        // callback is registered before the listener is told, so by the time the app sees the
        // connection its events are already wired up.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = IBTDeviceClient.Stub.asInterface(rawBinder);
            if (!mBtClientCallbackToApps.isEmpty()) {
                try {
                    mService.registerCallback(mIbtClientCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if(mServiceListener != null){
                mServiceListener.onServiceConnected(IBTProxy.BTDEVICE, BTDeviceClient.this);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            BTLog.d("Enter");
            mService = null;
            if(mServiceListener != null){
                mServiceListener.onServiceDisconnected(IBTProxy.BTDEVICE);
            }
        }
    };

    /**
     * Needs a live connection and a non-null callback, otherwise it returns false. The one shared
     * remote callback is registered with the service on every call. The app is listed only if the
     * service returns true; a callback already listed is not added twice, yet the call still
     * returns true. A RemoteException leaves ret false and the list unchanged.
     */
    public boolean registerApp(BTDeviceClientCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }

        if(null == callback){
            BTLog.e("allback is null, so the operation failed!!!");
            return false;
        }

        boolean ret = false;
        try {
            ret  = mService.registerCallback(mIbtClientCallback);
            if(ret == true) {
                if(mBtClientCallbackToApps.contains(callback)){
                    BTLog.w("callback=" + callback + " already exists!!!");
                }else{
                    mBtClientCallbackToApps.add(callback);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns false when disconnected, for null, or for a callback that was never listed. Once the
     * app is removed the result is true even if the remote unregister below throws, because that
     * exception is only printed.
     */
    public boolean unregisterApp(BTDeviceClientCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }

        if(null == callback){
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        if(! mBtClientCallbackToApps.contains(callback)){
            BTLog.w("mBtClientCallbackToApps cannot find this callback=" + callback + ", " +
                    "so the operation failed!!!");
            return false;
        }
        mBtClientCallbackToApps.remove(callback);

        // Drop the remote callback once no app is listening any more
        if(mBtClientCallbackToApps.size() <= 0){
            try {
                mService.unregisterCallback(mIbtClientCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Every forwarding method from here down follows this shape. It returns the failure value
     * (false here) when there is no binder, and otherwise returns the service's answer. A
     * RemoteException also yields the failure value, so a refusal by the service and a lost
     * connection look the same to the caller.
     */
    public boolean enableBT() {
        BTLog.d("Enter");
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.enableBT();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean disableBT() {
        BTLog.d("Enter");
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.disableBT();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Integer.MIN_VALUE is the failure value for every int query in this class: this one,
     * getScanMode, getLocalBTConnectionState and getRemoteDeviceConnectionState.
     */
    public int getBTEnableState() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getBTEnableState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The name is forwarded as given; no null or length check happens on this side.
     */
    public boolean setLocalBTName(String name){
        BTLog.d("name=" + name);
        if(null == mService){
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.setLocalBTName(name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null result means no binder or a failed call, and it can also be whatever the service
     * returns.
     */
    public String getLocalBTName(){
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return null;
        }
        try {
            return mService.getLocalBTName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The pin is forwarded unchecked, and it is written to the debug log above.
     */
    public boolean setPin(String pin){
        BTLog.d("pin=" + pin);
        if(null == mService){
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.setPin(pin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getPin(){
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getPin();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getMacAddress(){
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getMacAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean enableAutoConnect() {
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.enableAutoConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean disableAutoConnect() {
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.disableAutoConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isAutoConnectOn() {
        BTLog.d("Enter");
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.isAutoConnectOn();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean startDiscovery() {
        BTLog.d("Enter");
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.startDiscovery();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean cancelDiscovery() {
        BTLog.d("Enter");
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.cancelDiscovery();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isDiscoverying() {
        BTLog.d("Enter");
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.isDiscoverying();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * mode is passed through unchecked, so the service decides which values it accepts.
     */
    public boolean setScanMode(int mode) {
        BTLog.d("mode=" + mode);
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.setScanMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int getScanMode() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getScanMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns null on failure rather than an empty list, so callers must check for null before
     * iterating.
     */
    public List<BTDevice> getBondedDevices() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getBondedDevices();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * device may be null; it is logged null-safely and passed to the service as is, and the same
     * holds for the other device methods below.
     */
    public boolean removeBond(BTDevice device) {
        BTLog.d("device=" + (null == device ? null : device.toString()));
        boolean ret = false;
        if (null == mService) {
            BTLog.e("service is null!!!");
            return ret;
        }

        try {
            ret = mService.removeBond(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean connectDevice(BTDevice device){
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if(null == mService){
            BTLog.e("service is null!!!");
            return false;
        }


        try {
            return mService.connectDevice(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean disconnectDevice(BTDevice device){
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if(null == mService){
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.disconnectDevice(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getLocalBTConnectionState(){
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getLocalBTConnectionState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Integer.MIN_VALUE here can mean no binder or a RemoteException, not a state reported for the
     * device.
     */
    public int getRemoteDeviceConnectionState(BTDevice device){
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if(null == mService){
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }


        try {
            return mService.getRemoteDeviceConnectionState(device);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Asks the service for its version; this is separate from the JAR_VERSION text that the
     * constructor logs.
     */
    public String getVersion() {
        BTLog.d("Enter");
        if(null == mService){
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The single binder object that the service calls back into, shared by all apps. Each override
     * logs the event with the current app count and hands it to the matching notifyAll method.
     * Incoming binder calls run on a binder thread, so app callbacks are invoked there and not on
     * the main thread.
     */
    private final IBTDeviceClientCallback mIbtClientCallback = new BTDeviceClientCallbackWrapper() {

        @Override
        public void onBTEnableChanged(int state) {
            BTLog.i("state=" + state + DescribeUtils.getBTEnableStateDescribe(state)
                    + ", mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllBTEnableChanged(state);
        }

        @Override
        public void onBTDiscoveryStart() {
            BTLog.i("mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllBTDiscoveryStart();
        }

        @Override
        public void onBTDiscoveryEnd() {
            BTLog.i("mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllBTDiscoveryEnd();
        }

        @Override
        public void onOneDeviceDiscovered(BTDevice device) {
            BTLog.i("device=" + device + ", mBtClientCallbackToApps.size()=" +
                    mBtClientCallbackToApps.size());
            notifyAllOneDeviceDiscovered(device);
        }

        @Override
        public void onBTLocalNameChanged(String name) {
            BTLog.i("name=" + name + ", mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllLocalNameChanged(name);
        }

        @Override
        public void onParingRequest(BTDevice device, String pin, boolean isNeedConfirm) throws RemoteException {
            BTLog.i("device=" + (null == device ? null : device.toString()) +
                    ", pin=" + pin + ", isNeedConfirm=" + isNeedConfirm + ", " +
                    "mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllParingRequest(device, pin, isNeedConfirm);
        }

        @Override
        public void onBondStateChanged(BTDevice device, int state) {
            BTLog.i("device=" + (null == device ? null : device.toString()) +
                    ", state=" + state + DescribeUtils.getBonedStateDescribe(state) + ", " +
                    "mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllBondStateChanged(device, state);
        }

        @Override
        public void onLocalBTConnectionStateChanged(int state) {
            BTLog.i("state=" + state + DescribeUtils.getConnectionDescribe(state)
                    + ", mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllLocalBTConnectionStateChanged(state);
        }

        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int state) {
            BTLog.i("device=" + device + ", state=" + state +
                    DescribeUtils.getConnectionDescribe(state) + ", " +
                    "mBtClientCallbackToApps.size()=" + mBtClientCallbackToApps.size());
            notifyAllRemoteDeviceConnectionStateChanged(device, state);
        }
    };

    /**
     * The loops iterate a snapshot of the list, so an app may register or unregister during
     * delivery or from another thread.
     */
    private void notifyAllBTEnableChanged(int state){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            // An exception thrown by one app callback leaves this loop, so apps later in the list
            // miss the event; the same holds for every notifyAll method below.
            callback.onBTEnableChanged(state);
        }
    }

    private void notifyAllBTDiscoveryStart() {
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onBTDiscoveryStart();
        }
    }

    private void notifyAllBTDiscoveryEnd(){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onBTDiscoveryEnd();
        }
    }

    private void notifyAllOneDeviceDiscovered(BTDevice device){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onOneDeviceDiscovered(device);
        }
    }

    private void notifyAllLocalNameChanged(String name){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onBTLocalNameChanged(name);
        }
    }

    private void notifyAllParingRequest(BTDevice device, String pin, boolean isNeedConfirm){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onParingRequest(device, pin, isNeedConfirm);
        }
    }

    private void notifyAllBondStateChanged(BTDevice device, int state) {
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onBondStateChanged(device, state);
        }
    }

    private void notifyAllLocalBTConnectionStateChanged(int state){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onLocalBTConnectionStateChanged(state);
        }
    }

    private void notifyAllRemoteDeviceConnectionStateChanged(BTDevice device, int state){
        for(BTDeviceClientCallback callback : mBtClientCallbackToApps){
            callback.onRemoteDeviceConnectionStateChanged(device, state);
        }
    }

}
