/*
 * Lets apps control a Bluetooth music service that runs in the com.weltano.btproxy package.
 * Creating an instance starts and binds that service, and the ServiceListener receives the
 * instance once the binding connects. Every public call first checks mService and returns false,
 * null or Integer.MIN_VALUE when there is no connection or the remote call throws RemoteException.
 * Apps add BTMusicClientCallback objects to a list. A single shared binder callback is registered
 * with the service when an app registers, or when the service reconnects while apps are listed,
 * and it is unregistered when the list empties. That callback passes each service event on to
 * every listed app callback, and destroy() unregisters it and unbinds.
 */
package com.weltano.btproxy.music;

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

public class BTMusicClient implements IBTProxy {

    /**
     * Context used for startService, bindService and unbindService; Android requires the unbind to
     * go through the same context that bound.
     */
    private Context mContext;
    /**
     * App callbacks in the order they were added, without duplicates; the copy-on-write list lets
     * the binder callback iterate while apps add or remove entries.
     */
    private List<BTMusicClientCallback> mBTMusicClientCallbackToApps = new CopyOnWriteArrayList<BTMusicClientCallback>();
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or destroy();
     * every public call tests it before use.
     */
    private IBTMusicClient mService;
    /**
     * Holds the bindService result, not whether a connection is live; onServiceDisconnected leaves
     * it true.
     */
    private boolean mBound;

    /**
     * May be null; both connection callbacks check it before use.
     */
    private ServiceListener mServiceListener;

    //绑定服务创建对象
    BTMusicClient(Context context, ServiceListener listener) {
        mContext = context;
        mServiceListener = listener;
        doBind();
    }

    /**
     * The new instance is not returned; callers get it as the second argument of
     * ServiceListener.onServiceConnected, so with a null listener nothing can reach it.
     */
    public static void create(Context context, ServiceListener listener) {
        new BTMusicClient(context, listener);
    }

    public void destroy() {
        BTLog.i("Enter");
        // The list is cleared before the remote unregister, so any event still arriving during
        // teardown loops over an empty list and reaches no app.
        if(mBTMusicClientCallbackToApps != null){
            BTLog.i("mBTMusicClientCallbackToApps.clear()");
            mBTMusicClientCallbackToApps.clear();
            if (mService != null) {
                try {
                    mService.unregisterCallback(mIBTMusicClientCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Also before a connect or after a disconnect: the binding is held until it is released.
        if (mBound){
            BTLog.i("unbindService");
            // Cleared before unbinding so later calls on this object return their fallbacks
            // instead of using the released binder.
            mService = null;
            mBound = false;
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * startService keeps the service alive apart from this binding; bindService with
     * BIND_AUTO_CREATE creates it if needed and delivers the binder asynchronously to
     * mServiceConnection, and a false result means no connection callback will follow.
     */
    private void doBind() {
        Intent bindintent = new Intent();
        ComponentName component = new ComponentName("com.weltano.btproxy", "com.weltano.btproxy.service.BTMusicService");
        bindintent.setComponent(component);
        mContext.startService(bindintent);
        mBound = mContext.bindService(bindintent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //服务连接及断开回调
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            BTLog.d("Enter");
            mService = IBTMusicClient.Stub.asInterface(service);
            // A service started again knows no callback; the apps still listed need it.
            if (!mBTMusicClientCallbackToApps.isEmpty()) {
                try {
                    mService.registerCallback(mIBTMusicClientCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The listener is told only after the shared callback has been re-registered, so the
            // client it receives is ready for use.
            if (mServiceListener != null) {
                mServiceListener.onServiceConnected(IBTProxy.BTMUSIC, BTMusicClient.this);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            BTLog.d("Enter");
            // From here every public call returns its fallback; the app list and the binding are
            // kept, so a restarted service calls onServiceConnected again and the apps are
            // re-registered there.
            mService = null;
            if (mServiceListener != null){
                mServiceListener.onServiceDisconnected(IBTProxy.BTMUSIC);
            }
        }
    };

    //服务侧回调应用函数
    private final IBTMusicClientCallback mIBTMusicClientCallback = new BTMusicClientCallbackWrapper() {
        // All three overrides log the event and the list size, then pass it to the matching
        // notifyAll method; they run on the thread that delivers the binder call, not necessarily
        // the main thread.
        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int connectionStatus) throws RemoteException {
            BTLog.i("device=" + device + ", state=" + connectionStatus + DescribeUtils.getConnectionDescribe(connectionStatus) + ", mBTMusicClientCallbackToApps.size()=" + mBTMusicClientCallbackToApps.size());
            notifyAllConnectionStateChanged(device, connectionStatus);
        }

        public void onPlayStateChanged(int playState) throws RemoteException {
            BTLog.i("state=" + playState + DescribeUtils.getBTPlaybackStateDescribe(playState) + ", mBTMusicClientCallbackToApps.size()=" + mBTMusicClientCallbackToApps.size());
            notifyAllPlayStateChanged(playState);
        }

        public void onTrackInfoChanged(BTMusicSongInfo songInfo) throws RemoteException {
            BTLog.i("songInfo=" + songInfo + ", mBTMusicClientCallbackToApps.size()=" + mBTMusicClientCallbackToApps.size());
            notifyAllTrackInfoChanged(songInfo);
        }
    };

    /**
     * Iterates a snapshot of the list, so an app callback may register or unregister from inside a
     * notification or from another thread.
     */
    private void notifyAllConnectionStateChanged(final BTDevice device, final int newState) {
        // An exception thrown by one app callback ends the loop, so callbacks after it miss that
        // event.
        for (BTMusicClientCallback callback : mBTMusicClientCallbackToApps) {
            callback.onRemoteDeviceConnectionStateChanged(device, newState);
        }
    }
    private void notifyAllPlayStateChanged(final int playState) {
        for (BTMusicClientCallback callback : mBTMusicClientCallbackToApps) {
            callback.onPlayStateChanged(playState);
        }
    }

    /**
     * The same songInfo object goes to every app callback, so a change one app makes through its
     * setters is seen by the apps called after it.
     */
    private void notifyAllTrackInfoChanged(final BTMusicSongInfo songInfo) {
        for (BTMusicClientCallback callback : mBTMusicClientCallbackToApps) {
            callback.onTrackInfoChanged(songInfo);
        }
    }

    //应用侧注册回调
    public boolean registerApp(BTMusicClientCallback callback) {
        // Fails without a connection because the shared callback must be registered remotely
        // before the app is listed; the remote registration is repeated on every call, and a false
        // result leaves the list unchanged.
        BTLog.d("callback=" + callback);
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if (null == callback) {
            BTLog.e("callback is null, so the operation failed!!!");
            return false;
        }
        boolean ret = false;
        try {
            ret = mService.registerCallback(mIBTMusicClientCallback);
            if (false == ret) {
                return ret;
            }
            // A duplicate is not added again, but ret is already true here, so the caller cannot
            // tell it apart from a first registration.
            if (mBTMusicClientCallbackToApps.contains(callback)) {
                BTLog.w("callback=" + callback + " already exists!");
            }else {
                mBTMusicClientCallbackToApps.add(callback);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        return ret;
    }

    public boolean unregisterApp(BTMusicClientCallback callback) {
        BTLog.d("callback=" + callback);
        // Also requires a connection, so while the service is disconnected an app cannot be
        // removed from the list.
        if (null == mService) {
            BTLog.d("Remote device is null!");
            return false;
        }
        if (null == callback) {
            BTLog.e("callback=" + callback + " is null, so the operation failed!!!");
            return false;
        }
        if (!mBTMusicClientCallbackToApps.contains(callback)) {
            BTLog.w("mBTMusicClientCallbackToApps cannot find this callback=" + callback + ", so the operation failed!!!");
            return false;
        }

        mBTMusicClientCallbackToApps.remove(callback);
        if(mBTMusicClientCallbackToApps.size() <= 0){   //用来说监听对象为空时的状态
            try {
                // The last app leaving drops the remote registration; a failure here is only
                // logged, and true is still returned because the app is already off the list.
                mService.unregisterCallback(mIBTMusicClientCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    //应用侧调用的函数
    public boolean connectDevice(BTDevice device) {
        // A null device only changes the log text; it is passed to the service unchanged.
        BTLog.d("device=" + (null == device ? null : device.toString()));
        if (null == mService) {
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
        }
        return false;
    }

    public int getLocalBTConnectionState() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            // Integer.MIN_VALUE here and after a RemoteException stands for "no answer"; callers
            // should check for it before treating the result as a state.
            return Integer.MIN_VALUE;
        }
        try {
            return mService.getLocalBTConnectionState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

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
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A null result covers three cases: no connection, a failed remote call, or the service itself
     * returning null.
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
        }
        return null;
    }

    /**
     * As with the other controls, false covers a refused request, a missing connection and a
     * RemoteException alike.
     */
    public boolean playMusic() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.playMusic();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean pauseMusic() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.pauseMusic();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean nextMusic() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.nextMusic();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean preMusic() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.preMusic();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the same Integer.MIN_VALUE fallback as the connection-state getters.
     */
    public int getPlaybackState() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return Integer.MIN_VALUE;
        }
        try {
            return mService.getPlaybackState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Null can mean no connection, a failed call, or no track info from the service.
     */
    public BTMusicSongInfo getMusicSongInfo() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return null;
        }
        try {
            return mService.getMusicSongInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Check whether playback was paused by the user
     * @return true : user paused; false : otherwise, or when the service is unavailable.
     */
    public boolean isPausedByUser() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.isPausedByUser();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False does not tell a denied request apart from a missing connection or a RemoteException.
     */
    public boolean requestFocus() {
        BTLog.d("Enter");
        if (null == mService) {
            BTLog.e("service is null!!!");
            return false;
        }
        try {
            return mService.requestFocus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

}
