/*
 * Gives apps a local handle to a phone service in another package. It binds to that service by
 * explicit component and forwards call, audio, device and phonebook-download requests over the
 * bound binder interface. Downloaded contacts and call logs are read back through content provider
 * queries. Apps register callbacks in three category lists; one internal binder callback per
 * category is registered with the service, and each remote event it receives is fanned out to the
 * app callbacks in that list. The client works only between onServiceConnected, which also hands
 * it to the ServiceListener, and a disconnect or destroy; outside that window methods return
 * false, null or Integer.MIN_VALUE.
 */
package com.weltano.btproxy.phone;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.common.PbapConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements IBTProxy so the ServiceListener can receive it tagged with IBTProxy.BTPHONE. Its
 * methods call through mService, which is non-null only while the binding is connected.
 */
public class BTPhoneClient implements IBTProxy {

    /**
     * Used for binding, unbinding and content provider queries; it must stay valid until destroy
     * has unbound.
     */
    private Context mContext;
    /**
     * May be null; both connection callbacks check it before notifying.
     */
    private ServiceListener mServiceListener;
    /**
     * Set only in onServiceConnected and cleared on disconnect or destroy, so a null check on it
     * is the connected-state test used by every public method.
     */
    private IBTPhoneClient mService;
    /**
     * Holds the bindService result, so destroy unbinds only a binding that was actually accepted,
     * and at most once.
     */
    private boolean mBound;

    /**
     * Copy-on-write lists let the notify loops iterate while apps register or unregister from
     * other threads without a ConcurrentModificationException.
     */
    private List<BTPhoneCommonCallback> mCommonCallbackToApps = new CopyOnWriteArrayList<>();
    private List<BTPhoneContactCallback> mContactCallbackToApps = new CopyOnWriteArrayList<>();
    private List<BTPhoneCallLogCallback> mCallLogCallbackToApps = new CopyOnWriteArrayList<>();

    /**
     * Binding starts at once, but mService stays null until the system delivers onServiceConnected
     * asynchronously, so calls made right after construction return failure values.
     */
    BTPhoneClient(Context context, ServiceListener l) {
        this.mContext = context;
        this.mServiceListener = l;
        doBind();
    }

    /**
     * The new instance is not returned; the caller gets it only through
     * ServiceListener.onServiceConnected, so a null listener leaves no way to reach it.
     */
    public static void create(Context context, ServiceListener l) {
        new BTPhoneClient(context, l);
    }

    /**
     * For each category the app list is emptied before the service's shared callback is
     * unregistered, so no app callback runs after this point even if the remote unregistration
     * throws. When mService is already null, only the lists are cleared.
     */
    public void destroy() {
        BTLog.i("Enter");
        if(null != mCommonCallbackToApps) {
            BTLog.i("mCommonCallbackToApps.clear()");
            mCommonCallbackToApps.clear();
            if(null != mService) {
                try {
                    // A RemoteException here is only logged, so the next category is still
                    // unregistered and the unbind below still runs.
                    mService.unregisterCommonCallback(mIBTPhoneCommonCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        if(null != mContactCallbackToApps) {
            BTLog.i("mContactCallbackToApps.clear()");
            mContactCallbackToApps.clear();
            if(null != mService) {
                try {
                    mService.unregisterContactCallback(mIBTPhoneContactCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        if(null != mCallLogCallbackToApps) {
            BTLog.i("mCallLogCallbackToApps.clear()");
            mCallLogCallbackToApps.clear();
            if(null != mService) {
                try {
                    mService.unregisterCallLogCallback(mIBTPhoneCallLogCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // mService is nulled before unbinding, so calls made afterwards fail fast through the null
        // checks instead of reaching a dead binder. The binding is released even before a connect
        // or after a disconnect, once.
        if(mBound) {
            BTLog.i("unbindService");
            mService = null;
            mBound = false;
            mContext.unbindService(mServiceConnection);
        }
    }

    private void doBind() {
        Intent bindintent = new Intent();
        // An explicit component is required to bind to a service in another package; an implicit
        // intent would not resolve to it.
        ComponentName component = new ComponentName("com.weltano.btproxy",
                "com.weltano.btproxy.service.BTPhoneService");
        bindintent.setComponent(component);
        // Starting the service as well as binding keeps it running independently of this binding,
        // so unbindService in destroy does not by itself stop it.
        mContext.startService(bindintent);
        // If bindService returns false, mBound stays false, onServiceConnected never fires and
        // every method keeps returning its failure value.
        mBound = mContext.bindService(bindintent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Carries the binding's lifecycle: connect installs the proxy and restores remote callbacks,
     * disconnect drops the proxy but keeps the app lists.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            BTLog.d("Enter");
            // asInterface wraps the binder in a proxy, or returns the local object when the
            // service runs in this process; either way calls go through the same interface.
            mService = IBTPhoneClient.Stub.asInterface(iBinder);
            // A service started again knows no callback; the apps still listed need theirs.
            try {
                // Only categories with at least one app callback are registered, so a reconnect
                // with empty lists leaves the service with no listeners. All three calls share one
                // try, so a RemoteException on the first skips the other two.
                if(!mCommonCallbackToApps.isEmpty()) {
                    mService.registerCommonCallback(mIBTPhoneCommonCallback);
                }
                if(!mContactCallbackToApps.isEmpty()) {
                    mService.registerContactCallback(mIBTPhoneContactCallback);
                }
                if(!mCallLogCallbackToApps.isEmpty()) {
                    mService.registerCallLogCallback(mIBTPhoneCallLogCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Runs after the callbacks are restored, so an app acting on connect already receives
            // events for the categories it had registered.
            if(null != mServiceListener) {
                mServiceListener.onServiceConnected(IBTProxy.BTPHONE, BTPhoneClient.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BTLog.d("Enter");
            // After a disconnect, every call returns its failure value until the service
            // reconnects. App callback lists are kept, and registered again on reconnect.
            mService = null;
            // The client object itself remains valid; the same instance is handed to
            // onServiceConnected again if the system rebinds.
            if(null != mServiceListener) {
                mServiceListener.onServiceDisconnected(IBTProxy.BTPHONE);
            }
        }
    };

    /**
     * A single binder callback stands for every app in the common category, so the service sees
     * one listener however many apps register. Each method logs the event with a readable
     * description and then delivers it to the app list.
     */
    private final IBTPhoneCommonCallback mIBTPhoneCommonCallback = new BTPhoneCommonCallbackWrapper() {
        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int status) throws RemoteException {
            // The log line guards against a null device before calling toString; status is
            // appended with its text description from DescribeUtils.
            BTLog.i("device=" + (null == device ? null : device.toString()) + ", status=" + status + DescribeUtils.getConnectionDescribe(status)
                    + ", mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllConnectionStateChanged(device, status);
        }

        @Override
        public void onCallStateChanged(BTCall call) throws RemoteException {
            BTLog.i("call=" + (null == call? null : call.toString()) + ", mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            // The BTCall object is passed unchanged to every app callback.
            notifyAllCallStateChanged(call);
        }

        @Override
        public void onRingStart() throws RemoteException {
            BTLog.i("mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllRingStart();
        }

        @Override
        public void onRingEnd() throws RemoteException {
            BTLog.i("mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllRingEnd();
        }

        @Override
        public void onCallAudioStateChanged(int state) throws RemoteException {
            BTLog.i("state=" + state + DescribeUtils.getAudioStateDescribe(state) + ", mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllCallAudioStateChanged(state);
        }

        @Override
        public void onBatteryLevelChanged(int level) throws RemoteException {
            BTLog.i("level=" + level + ", mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllBatteryLevelChanged(level);
        }

        @Override
        public void onNetWorkLevelChanged(int level) throws RemoteException {
            BTLog.i("level=" + level + ", mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllNetWorkLevelChanged(level);
        }

        @Override
        public void onMissedCallsCountChanged(int count) throws RemoteException {
            BTLog.i("count=" + count + ", mCommonCallbackToApps.size()=" + mCommonCallbackToApps.size());
            notifyAllMissedCallsCountChanged(count);
        }
    };

    /**
     * Shared binder callback for contact sync events; the start, count-changed and end events
     * arrive from the service in that order for one sync of a given type.
     */
    private final IBTPhoneContactCallback mIBTPhoneContactCallback = new BTPhoneContactCallbackWrapper() {
        @Override
        public void onContactSyncStart(int type) throws RemoteException {
            BTLog.i("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", mContactCallbackToApps.size()=" + mContactCallbackToApps.size());
            notifyAllContactSyncStart(type);
        }

        @Override
        public void onContactCountChanged(int type, List<ContactEntry> entry, int count) throws RemoteException {
            // Entries are printed through BTProxyUtils only when the list is non-null.
            BTLog.i("type=" + type + DescribeUtils.getPbapTypeDescribe(type)
                    + ", entry=" + (null == entry ? null : BTProxyUtils.printList(entry))
                    + ", count=" + count
                    + ", mContactCallbackToApps.size()=" + mContactCallbackToApps.size());
            notifyAllContactCountChanged(type, entry, count);
        }

        @Override
        public void onContactSyncEnd(int type, int reason) throws RemoteException {
            BTLog.i("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", reason=" + reason + DescribeUtils.getDownloadEndReasonDescribe(reason)
                    + ", mContactCallbackToApps.size()=" + mContactCallbackToApps.size());
            // At sync end the rows for that type are read back from the local content provider and
            // delivered with the end event, so apps get the full result without querying
            // themselves. The query runs on the thread delivering this event, and yields null if
            // the binding dropped in between.
            notifyAllContactSyncEnd(type, reason, getLocalContacts(type));
        }
    };

    /**
     * Shared binder callback for call-log sync events and for later call-log changes outside a
     * sync.
     */
    private final IBTPhoneCallLogCallback mIBTPhoneCallLogCallback = new BTPhoneCallLogCallbackWrapper() {

        @Override
        public void onCallLogSyncStart(int type) throws RemoteException {
            BTLog.i("type=" + type+ DescribeUtils.getPbapTypeDescribe(type) + ", mCallLogCallbackToApps.size()=" + mCallLogCallbackToApps.size());
            notifyCallLogSyncStart(type);
        }

        @Override
        public void onCallLogCountChanged(int type, List<CallLogEntry> entries, int count) throws RemoteException {
            BTLog.i("type=" + type+ DescribeUtils.getPbapTypeDescribe(type)
                    + ", entries=" + (null == entries ? null : BTProxyUtils.printList(entries))
                    + ", count=" + count
                    + ", mCallLogCallbackToApps.size()=" + mCallLogCallbackToApps.size());
            notifyCallLogCountChanged(type, entries, count);
        }

        @Override
        public void onCallLogSyncEnd(int type, int reason) throws RemoteException {
            BTLog.i("type=" + type+ DescribeUtils.getPbapTypeDescribe(type) + ", reason=" + reason + DescribeUtils.getDownloadEndReasonDescribe(reason)
                    + ", mCallLogCallbackToApps.size()=" + mCallLogCallbackToApps.size());
            // Like the contact case, the local call logs of the synced type are queried and
            // attached to the end event.
            notifyCallLogSyncEnd(type, reason, getLocalCallLogs(type));
        }

        @Override
        public void onCallLogChanged(List<CallLogEntry> entry) throws RemoteException {
            // Only the number of changed entries is logged, not their contents.
            BTLog.i("entries=" + entry.size() + ", mCallLogCallbackToApps.size()=" + mCallLogCallbackToApps.size());
            notifyCallLogChanged(entry);
        }
    };

    /**
     * Callbacks run on the thread that delivers the remote event, in registration order, over a
     * snapshot of the list. An exception thrown by one app stops delivery to the callbacks after it.
     */
    private void notifyAllConnectionStateChanged(BTDevice device, int status) {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onRemoteDeviceConnectionStateChanged(device, status);
        }
    }

    private void notifyAllCallStateChanged(BTCall call) {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onCallStateChanged(call);
        }
    }

    private void notifyAllRingStart() {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onRingStart();
        }
    }

    private void notifyAllRingEnd() {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onRingEnd();
        }
    }

    private void notifyAllCallAudioStateChanged(int state) {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onCallAudioStateChanged(state);
        }
    }

    private void notifyAllBatteryLevelChanged(int level) {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onBatteryLevelChanged(level);
        }
    }

    private void notifyAllNetWorkLevelChanged(int level) {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onNetWorkLevelChanged(level);
        }
    }

    private void notifyAllMissedCallsCountChanged(int count) {
        for(BTPhoneCommonCallback callback : mCommonCallbackToApps) {
            callback.onMissedCallsCountChanged(count);
        }
    }

    private void notifyAllContactSyncStart(int type) {
        for(BTPhoneContactCallback callback : mContactCallbackToApps) {
            callback.onContactSyncStart(type);
        }
    }

    /**
     * The same list instance is passed to every app callback, so a change one app makes to it is
     * seen by the callbacks after it.
     */
    private void notifyAllContactCountChanged(int type, List<ContactEntry> entry, int count) {
        for(BTPhoneContactCallback callback : mContactCallbackToApps) {
            callback.onContactCountChanged(type, entry, count);
        }
    }

    private void notifyAllContactSyncEnd(int type, int reasion, List<ContactEntry> entries) {
        for(BTPhoneContactCallback callback : mContactCallbackToApps) {
            callback.onContactSyncEnd(type, reasion, entries);
        }
    }

    private void notifyCallLogSyncStart(int type) {
        for(BTPhoneCallLogCallback callback : mCallLogCallbackToApps) {
            callback.onCallLogSyncStart(type);
        }
    }

    private void notifyCallLogCountChanged(int type, List<CallLogEntry> entries, int count) {
        for(BTPhoneCallLogCallback callback : mCallLogCallbackToApps) {
            callback.onCallLogCountChanged(type, entries, count);
        }
    }

    private void notifyCallLogSyncEnd(int type, int reasion, List<CallLogEntry> entries) {
        for(BTPhoneCallLogCallback callback : mCallLogCallbackToApps) {
            callback.onCallLogSyncEnd(type, reasion, entries);
        }
    }

    private void notifyCallLogChanged(List<CallLogEntry> entries) {
        for(BTPhoneCallLogCallback callback : mCallLogCallbackToApps) {
            callback.onCallLogChanged(entries);
        }
    }

    /**
     * The service is asked to register the shared binder callback on every call, even when apps
     * are already listed; the app callback is added only if the service returns true. Example: two
     * distinct apps register, so the service receives the same binder twice and the list holds two
     * entries.
     */
    public boolean registerCommonCallback(BTPhoneCommonCallback callback) {
        BTLog.d("callback=" + callback);
        // The connection check comes first, so a null callback on an unbound client is logged as
        // an unbound-service failure.
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if(null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        boolean ret = false;
        try {
            ret = mService.registerCommonCallback(mIBTPhoneCommonCallback);
            if(ret) {
                // A duplicate app callback is not added again but the call still reports success,
                // so one unregister removes it fully.
                if(mCommonCallbackToApps.contains(callback)) {
                    BTLog.w("callback=" + callback + " already exists!");
                } else {
                    mCommonCallbackToApps.add(callback);
                }
                return ret;
            } else {
                // When the service refuses, the app list is left unchanged and nothing will be
                // delivered to this callback.
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the app callback locally and unregisters the shared binder callback only when the
     * last app leaves. Example: two apps listed, one unregisters, size becomes 1 and the service
     * is not called; the second unregisters, size becomes 0 and the remote unregistration runs.
     */
    public boolean unregisterCommonCallback(BTPhoneCommonCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if(null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        // An unknown callback fails without touching the service, so unregistering twice returns
        // false the second time.
        if(!mCommonCallbackToApps.contains(callback)) {
            BTLog.w("mCommonCallbackToApps cannot find this callback=" + callback + ", so the operation failed!!!");
            return false;
        }

        mCommonCallbackToApps.remove(callback);
        if (mCommonCallbackToApps.size() <= 0) {
            try {
                // Any exception from the remote unregistration is logged and swallowed; the method
                // still returns true since the local removal already happened.
                mService.unregisterCommonCallback(mIBTPhoneCommonCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Same flow as registerCommonCallback for contact sync events: remote registration of the
     * shared callback first, then the app is listed if the service accepted.
     */
    public boolean registerContactCallback(BTPhoneContactCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if(null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        boolean ret = false;
        try {
            ret = mService.registerContactCallback(mIBTPhoneContactCallback);

            if(ret) {
                if(mContactCallbackToApps.contains(callback)) {
                    BTLog.w("callback=" + callback + " already exists!");
                } else {
                    mContactCallbackToApps.add(callback);
                }
                return ret;
            } else {
                return ret;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Contact counterpart of unregisterCommonCallback; the service is told only when the contact
     * list becomes empty.
     */
    public boolean unregisterContactCallback(BTPhoneContactCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if(null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        if(!mContactCallbackToApps.contains(callback)) {
            BTLog.w("mContactCallbackToApps cannot find this callback=" + callback + ", so the operation failed!!!");
            return false;
        }

        mContactCallbackToApps.remove(callback);
        if (mContactCallbackToApps.size() <= 0) {
            try {
                mService.unregisterContactCallback(mIBTPhoneContactCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Call-log counterpart of the register flow; a refused remote registration returns the
     * service's false without listing the app.
     */
    public boolean registerCallLogCallback(BTPhoneCallLogCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if(null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        boolean ret = false;
        try {
            ret = mService.registerCallLogCallback(mIBTPhoneCallLogCallback);

            if(ret) {
                if(mCallLogCallbackToApps.contains(callback)) {
                    BTLog.w("callback=" + callback + " already exists!");
                } else {
                    mCallLogCallbackToApps.add(callback);
                }
                return ret;
            } else {
                return ret;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Call-log counterpart of the unregister flow; after the last removal the service stops
     * delivering call-log events to this client.
     */
    public boolean unregisterCallLogCallback(BTPhoneCallLogCallback callback) {
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if(null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }

        if(!mCallLogCallbackToApps.contains(callback)) {
            BTLog.w("mBtClientCallbackToApps cannot find this callback, so the operation failed!!!");
            return false;
        }

        mCallLogCallbackToApps.remove(callback);
        if (mCallLogCallbackToApps.size() <= 0) {
            try {
                mService.unregisterCallLogCallback(mIBTPhoneCallLogCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Forwards the device to the service as given, including null; the result is the service's
     * answer, or false when unbound or the remote call throws.
     */
    public boolean connectDevice(BTDevice device) {
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.connectDevice(device);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean disconnectDevice(BTDevice device) {
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.disconnectDevice(device);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Integer.MIN_VALUE is returned both when unbound and when the remote call throws, so callers
     * cannot tell those two cases apart, only that no state was obtained.
     */
    public int getLocalBTConnectionState() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getLocalBTConnectionState();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Same sentinel rule as getLocalBTConnectionState; a valid state always comes from the
     * service.
     */
    public int getRemoteDeviceConnectionState(BTDevice device) {
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getRemoteDeviceConnectionState(device);
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Null means unbound, a remote failure, or whatever the service itself returns for no current
     * device.
     */
    public BTDevice getCurrentDevice() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getCurrentDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Battery and signal getters share the Integer.MIN_VALUE failure value.
     */
    public int getBatteryLevel() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getBatteryLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    public int getSignalLevel() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getSignalLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Null covers both an unbound client and a failed remote call.
     */
    public String getRemotePhoneNumber() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getRemotePhoneNumber();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The returned list comes straight from the binder call; null is returned on failure rather
     * than an empty list.
     */
    public List<BTCall> getCurrentCalls() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        try {
            return mService.getCurrentCalls();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Integer.MIN_VALUE signals failure here, so a count of zero is a real answer from the
     * service.
     */
    public int getMissedCallsCount() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getMissedCallsCount();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The num argument is passed to the service as is; how many calls are cleared is decided
     * there.
     */
    public boolean removeMissedCallsCount(int num) {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.removeMissedCallsCount(num);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The number string is forwarded without validation; checks on its format are left to the
     * service.
     */
    public boolean dial(String num) {
        BTLog.d("num=" + num);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.dial(num);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean redial() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.redial();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean acceptCall() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.acceptCall();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This overload maps to a separately named remote method, since the binder interface carries
     * acceptCallWithFlag rather than an overloaded acceptCall.
     */
    public boolean acceptCall(int flag) {
        BTLog.d("flag=" + flag);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.acceptCallWithFlag(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Call-control methods from here share one shape: connection check, one remote call, false on
     * any RemoteException.
     */
    public boolean holdCall() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.holdCall();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean rejectCall() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.rejectCall();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendDTMF(String dtmf) {
        BTLog.d("dtmf=" + dtmf);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.sendDTMF(dtmf);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean terminateCall() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.terminateCall();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The id is logged under the label index but passed to the service unchanged.
     */
    public boolean terminateCallById(int id) {
        BTLog.d("index=" + id);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.terminateCallById(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Failure is reported as Integer.MIN_VALUE, distinct from any stream type the service returns.
     */
    public int getStreamType() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getStreamType();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The stream type value is not checked here; the service decides whether to accept it.
     */
    public boolean setStreamType(int streamType) {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.setStreamType(streamType);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same failure value as the other int getters.
     */
    public int getAudioState() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getAudioState();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    public boolean connectAudio() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.connectAudio();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean disconnectAudio() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.disconnectAudio();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An unbound client reports false, which is indistinguishable from the microphone not being
     * muted.
     */
    public boolean isMicrophoneMute() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.isMicrophoneMute();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setMicrophoneMute(boolean on) {
        BTLog.d("on=" + on);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.setMicrophoneMute(on);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * As with isMicrophoneMute, false here may mean unbound rather than the setting being off.
     */
    public boolean isAutoAcceptOn() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.isAutoAcceptOn();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setAutoAcceptOn(boolean on) {
        BTLog.d("on=" + on);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.setAutoAcceptOn(on);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Integer.MIN_VALUE when unbound or when the remote call fails.
     */
    public int getDownloadType() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }

        try {
            return mService.getDownloadType();
        } catch (RemoteException e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Only starts the download; progress and results arrive later through the contact callbacks.
     */
    public boolean downloadContact(int type) {
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type));
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.downloadContact(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Combines a phonebook type with an entry id; both are forwarded without range checks.
     */
    public boolean downloadContactById(int type, int id) {
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", id=" + id);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.downloadContactById(type, id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Results arrive through the call-log callbacks, ending with onCallLogSyncEnd and the locally
     * stored rows.
     */
    public boolean downloadCallLog(int type) {
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type));
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.downloadCallLog(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancels whichever download the service has running; no category is passed.
     */
    public boolean cancelDownload() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.cancelDownload();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up one contact by exact number in the local content provider. The binding is required
     * even though the data comes through ContentResolver, not the binder. Returns null when
     * unbound, when no row matches, or when the query throws before an entry is created.
     */
    public ContactEntry findContactByNum(String num) {
        BTLog.d("num=" + num);
        if(null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        ContactEntry entry = null;
        try {
            Cursor cursor = null;
            ContentResolver cr = mContext.getContentResolver();
            String[] keys = new String[1];
            String[] values = new String[1];
            // Column names go in the projection slot and their values in the selection-args slot,
            // matched by index; here that is the single pair number to num.
            keys[0] = "number";
            values[0] = num;
            cursor = cr.query(PbapConstants.getUriContactQueryByExact(), keys, null, values, null);

            if (null != cursor) {
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so no entry is
                // built and null is returned.
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    entry = new ContactEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    entry.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setNamePinYin(cursor.getString(cursor.getColumnIndex("namePinYin")));
                    entry.setInitials(cursor.getString(cursor.getColumnIndex("initials")));
                    entry.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl")));
                }
                // Only the first matching row is read; further matches are ignored.
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Builds a fuzzy query from column-to-value pairs. Null or empty input returns null, while a
     * query with no matches returns an empty list, so callers can tell bad input from no result.
     */
    public List<ContactEntry> findContactsByFuzzy(ContentValues whereValues) {
        BTLog.d("whereValues=" + (null == whereValues ? null : whereValues.toString()));
        if(null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        List<ContactEntry> list = new ArrayList<>();
        try {
            Cursor cursor = null;
            ContentResolver cr = mContext.getContentResolver();

            // This check sits after the list is created, so a rejected input returns null and the
            // list is discarded.
            if(null == whereValues || 0 == whereValues.size()) {
                BTLog.e("whereValues is null or whereValues.length is 0!!!");
                return null;
            }

            // Example: whereValues {name: "an", number: "12"} gives keys [name, number] and values
            // ["an", "12"]; the keySet order is not fixed, but both arrays are filled in the same
            // loop, so each key stays aligned with its value.
            String[] keys = new String[whereValues.size()];
            String[] values = new String[whereValues.size()];
            int index = 0;
            for (String key : whereValues.keySet()) {
                keys[index] = key;
                values[index] = whereValues.getAsString(key);
                index++;
            }

            // Pairs are passed the same way as in findContactByNum, with the keys in the
            // projection slot and the values in the selection-args slot.
            cursor = cr.query(PbapConstants.getUriContactQueryByFuzzy(), keys, null, values, null);

            if (null != cursor) {
                cursor.moveToFirst();
                // Each row becomes one ContactEntry with the same six columns as the exact lookup;
                // the loop stops when the cursor moves past the last row.
                while(!cursor.isAfterLast()) {
                    ContactEntry entry = new ContactEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    entry.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setNamePinYin(cursor.getString(cursor.getColumnIndex("namePinYin")));
                    entry.setInitials(cursor.getString(cursor.getColumnIndex("initials")));
                    entry.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl")));
                    list.add(entry);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns whatever was collected; after a mid-read exception this may be a partial list.
        return list;
    }

    /**
     * Reads every stored contact of one phonebook type; it is also used by the sync-end handler to
     * attach results to the event.
     */
    public List<ContactEntry> getLocalContacts(int type) {
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type));
        if(null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        List<ContactEntry> list = new ArrayList<>();
        try {
            ContentResolver cr = mContext.getContentResolver();
            // The type is sent as its decimal string in the selection slot, for example type 2
            // becomes "2"; no projection or selection args are passed.
            Cursor cursor = cr.query(PbapConstants.getUriContactQueryAll(),
                    null, type + "", null, null);

            if (null != cursor) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    ContactEntry entry = new ContactEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    entry.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    entry.setNamePinYin(cursor.getString(cursor.getColumnIndex("namePinYin")));
                    entry.setInitials(cursor.getString(cursor.getColumnIndex("initials")));
                    entry.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl")));
                    list.add(entry);
                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Empty when no rows exist or the query throws; null only when unbound.
        return list;
    }

    /**
     * Call-log counterpart of getLocalContacts, used by onCallLogSyncEnd; each row also carries a
     * call type and a timestamp.
     */
    public List<CallLogEntry> getLocalCallLogs(int type) {
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type));
        if(null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }

        List<CallLogEntry> list = new ArrayList<>();

        try {
            Cursor cursor = null;
            ContentResolver cr = mContext.getContentResolver();
            // As for contacts, the type goes as a decimal string in the selection slot of the
            // call-log query.
            cursor = cr.query(PbapConstants.getUriCallLogQueryAll(),
                    null, type + "", null, null);

            if (null != cursor) {
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    CallLogEntry entry = new CallLogEntry();
                    entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    entry.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    entry.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                    entry.setName(cursor.getString(cursor.getColumnIndex("name")));
                    // The timestamp is read as a long.
                    entry.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    entry.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photoUrl")));
                    list.add(entry);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * The auto-download getters and setters forward to the service and return false when unbound,
     * so false from a getter does not prove the setting is off.
     */
    public boolean isAutoDownloadContactOn() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.isAutoDownloadContactOn();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The new setting takes effect in the service; this client keeps no copy of it.
     */
    public boolean setAutoDownloadContact(boolean on) {
        BTLog.d("on=" + on);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.setAutoDownloadContact(on);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Call-log counterpart of isAutoDownloadContactOn with the same false-on-failure rule.
     */
    public boolean isAutoDownloadCallLogOn() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.isAutoDownloadCallLogOn();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Forwards the flag; false means unbound, a failed remote call, or the service refusing.
     */
    public boolean setAutoDownloadCallLog(boolean on) {
        BTLog.d("on=" + on);
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.setAutoDownloadCallLog(on);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the given entries to the service across the binder; the list is not checked for null
     * or emptiness here.
     */
    public boolean refreshCollectedList(List<ContactEntry> entries) {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }

        try {
            return mService.refreshCollectedList(entries);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
