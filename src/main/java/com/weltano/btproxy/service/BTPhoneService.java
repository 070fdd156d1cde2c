/*
 * Runs as an Android Service that other apps bind to for Bluetooth phone functions such as
 * connecting devices, dialing, handling calls, audio routing and phonebook or call-log download.
 * start() picks a platform implementation from BTProxyUtils.getBTPlatform() and stores it in the
 * static sIbtPhoneServiceImpl. Binder calls pass through BTPhoneServiceBinder to the service's own
 * methods, which check their input and the implementation and then delegate. Events come back
 * through the single mInnerListner. It calls in-process inner listeners directly on the reporting
 * thread, and posts messages that ListenerHandler turns into RemoteCallbackList broadcasts on its
 * own thread. Feature switches live in global int settings, and favourite contacts are persisted
 * per device address through SPUtils.
 */
package com.weltano.btproxy.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTPhoneConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.CallNumberUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.common.SPUtils;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.phone.ContactEntry;
import com.weltano.btproxy.phone.IBTPhoneCallLogCallback;
import com.weltano.btproxy.phone.IBTPhoneClient;
import com.weltano.btproxy.phone.IBTPhoneCommonCallback;
import com.weltano.btproxy.phone.IBTPhoneContactCallback;
import com.weltano.btproxy.service.goc.BTPhoneGocImpl;
import com.weltano.btproxy.service.qcom.BTPhoneQcomImpl;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙电话的主Service类, 供其他应用连接并调用本应用的蓝牙电话功能
 *
 * @see com.weltano.btproxy.service.BTDeviceService
 */
public class BTPhoneService extends Service {

    /**
     * Static handle to the running instance, assigned at the start of start(). The binder and
     * other components reach the service only through it, so it is null until onCreate has run.
     */
    private static BTPhoneService sBtPhoneService = null;

    /**
     * 获取该单例BTPhoneService
     *
     * @return BTPhoneService的单例
     */
    public static BTPhoneService getBTPhoneService() {
        // Returns null if onCreate has not yet run in this process.
        return sBtPhoneService;
    }

    /**
     * The platform implementation that almost every phone command is forwarded to. Delegating
     * methods null-check it, and stop() clears it, so it is non-null only between start() and
     * stop().
     */
    private static IBTPhoneServiceImpl sIbtPhoneServiceImpl;
    /**
     * Background thread whose looper drives mCallStateHandler. It is started in start() and quit
     * in stop().
     */
    private HandlerThread mCallStateThread;//处理电话状态的线程
    /**
     * Created in start() with the same inner listener as the platform implementation.
     * getCurrentCalls and the missed-call methods consult it and fall back to raw or default
     * values when it is null.
     */
    private CallStateHandler mCallStateHandler = null;//处理电话状态的handler

    /*
     * 在初始化的时候赋值
     * @see android.media.AudioManager
     */
    private AudioManager mAudioManager;

    //通讯录管理
    private PbapManager mPbapManager = null;

    //当前设备的收藏联系人
    private List<ContactEntry> mCollectedContacts = new CopyOnWriteArrayList<>();

    /**
     * Lifecycle entry point. All setup happens in start(), after the superclass call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        BTLog.i("Enter");
        start();
    }

    /**
     * Field initializers such as mInnerListner and the callback lists have already run when this
     * executes, so the listener handed to the implementation is fully built. mListenerHandler is
     * assigned only near the end, after the platform implementation has been created.
     */
    private void start() {
        sBtPhoneService = this;
        // Used only by the microphone mute methods. Those bypass the platform implementation
        // entirely.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Platform code read once at start. Changing it later has no effect until the service is
        // created again.
        final int platform = BTProxyUtils.getBTPlatform();
        // 0: Qcom平台, 1: Goc平台
        if (0 == platform) {
            sIbtPhoneServiceImpl = BTPhoneQcomImpl.getInstance(this, mInnerListner);
        } else if (1 == platform) {
            sIbtPhoneServiceImpl = BTPhoneGocImpl.getInstance(this, mInnerListner);
        } else {
            // Any value other than 0 or 1 takes this branch. For example, a platform value of 2
            // logs this warning and ends up with the same implementation as platform 0.
            BTLog.w("platform is unknow, so init BTPhoneQcomImpl");
            sIbtPhoneServiceImpl = BTPhoneQcomImpl.getInstance(this, mInnerListner);
        }
        // A HandlerThread must be started before getLooper() can return its looper. Reversing
        // these two lines would leave the handler without a running looper.
        mCallStateThread = new HandlerThread("CallStateHandlerThread");
        mCallStateThread.start();
        // The call state handler shares mInnerListner with the platform implementation, so its
        // events reach the same fan-out as the implementation's own.
        mCallStateHandler = new CallStateHandler(this, mCallStateThread.getLooper(), mInnerListner);
        // Second thread, used only for broadcasting to remote clients. Client callbacks therefore
        // never run on the thread that reported the event.
        mListenerHandlerThread = new HandlerThread("ListenerHandlerThread");
        mListenerHandlerThread.start();
        mListenerHandler = new ListenerHandler(mListenerHandlerThread.getLooper());
        // Receives the same inner listener. Within this class it is only referenced again by
        // dump().
        mPbapManager = new PbapManager(this, mInnerListner);
        BTLog.i("Exit");
    }

    @Override
    public void onDestroy() {
        // Tear-down is done in stop() after the superclass call.
        super.onDestroy();
        BTLog.i("Enter");
        stop();
    }

    /**
     * Both handler threads are quit here. sIbtPhoneServiceImpl is cleared, so every
     * delegating method afterwards takes its null branch and returns false, null or
     * Integer.MIN_VALUE.
     */
    private void stop() {
        // quit() stops both loopers and discards messages still queued, so client notifications
        // that were posted but not yet handled are never delivered.
        mCallStateThread.quit();
        mListenerHandlerThread.quit();
        if (null != mCallStateHandler) {
            // The handler gets its own onDestroy before the reference is dropped. After that,
            // getMissedCallsCount returns 0 and getCurrentCalls skips the call-state merge.
            mCallStateHandler.onDestroy();
            mCallStateHandler = null;
        }
        sIbtPhoneServiceImpl = null;
        BTLog.i("Exit");
    }

    /**
     * BTPhoneService的Binder类
     *
     * @see IBTPhoneClient
     */
    private static class BTPhoneServiceBinder extends IBTPhoneClient.Stub {
        @Override
        public boolean registerCommonCallback(IBTPhoneCommonCallback callback) throws RemoteException {
            return sBtPhoneService.registerCommonCallback(callback);
        }

        @Override
        public boolean unregisterCommonCallback(IBTPhoneCommonCallback callback) throws RemoteException {
            return sBtPhoneService.unregisterCommonCallback(callback);
        }

        @Override
        public boolean registerContactCallback(IBTPhoneContactCallback callback) throws RemoteException {
            return sBtPhoneService.registerContactCallback(callback);
        }

        @Override
        public boolean unregisterContactCallback(IBTPhoneContactCallback callback) throws RemoteException {
            return sBtPhoneService.unregisterContactCallback(callback);
        }

        @Override
        public boolean registerCallLogCallback(IBTPhoneCallLogCallback callback) throws RemoteException {
            return sBtPhoneService.registerCallLogCallback(callback);
        }

        @Override
        public boolean unregisterCallLogCallback(IBTPhoneCallLogCallback callback) throws RemoteException {
            return sBtPhoneService.unregisterCallLogCallback(callback);
        }

        @Override
        public boolean connectDevice(BTDevice device) throws RemoteException {
            // Maps to connectDeviceByUser rather than connectDevice, so a successful client
            // request is also reported to AutoConnectService.
            return sBtPhoneService.connectDeviceByUser(device);
        }

        @Override
        public boolean disconnectDevice(BTDevice device) throws RemoteException {
            // Likewise routed through the user variant, so AutoConnectService learns of successful
            // client-initiated disconnects.
            return sBtPhoneService.disconnectDeviceByUser(device);
        }

        @Override
        public int getLocalBTConnectionState() throws RemoteException {
            return sBtPhoneService.getLocalBTConnectionState();
        }

        @Override
        public int getRemoteDeviceConnectionState(BTDevice device) throws RemoteException {
            return sBtPhoneService.getRemoteDeviceConnectionState(device);
        }

        @Override
        public BTDevice getCurrentDevice() throws RemoteException {
            return sBtPhoneService.getCurrentDevice();
        }

        @Override
        public int getBatteryLevel() throws RemoteException {
            return sBtPhoneService.getBatteryLevel();
        }

        @Override
        public int getSignalLevel() throws RemoteException {
            return sBtPhoneService.getSignalLevel();
        }

        @Override
        public String getRemotePhoneNumber() throws RemoteException {
            return sBtPhoneService.getRemotePhoneNumber();
        }

        @Override
        public List<BTCall> getCurrentCalls() throws RemoteException {
            // The returned list has already passed through mCallStateHandler when that handler
            // exists.
            return sBtPhoneService.getCurrentCalls();
        }

        @Override
        public int getMissedCallsCount() throws RemoteException {
            // Comes from mCallStateHandler, not from the platform implementation.
            return sBtPhoneService.getMissedCallsCount();
        }

        @Override
        public boolean removeMissedCallsCount(int num) throws RemoteException {
            return sBtPhoneService.removeMissedCallsCount(num);
        }

        @Override
        public boolean dial(String num) throws RemoteException {
            // The service normalises the number through CallNumberUtils before dialing.
            return sBtPhoneService.dial(num);
        }

        @Override
        public boolean redial() throws RemoteException {
            return sBtPhoneService.redial();
        }

        @Override
        public boolean acceptCall() throws RemoteException {
            return sBtPhoneService.acceptCall();
        }

        @Override
        public boolean acceptCallWithFlag(int flag) throws RemoteException {
            // The service accepts only the three FLAG_ACCEPT constants and returns false for any
            // other flag.
            return sBtPhoneService.acceptCallWithFlag(flag);
        }

        @Override
        public boolean holdCall() throws RemoteException {
            return sBtPhoneService.holdCall();
        }

        @Override
        public boolean rejectCall() throws RemoteException {
            return sBtPhoneService.rejectCall();
        }

        @Override
        public boolean sendDTMF(String dtmf) throws RemoteException {
            return sBtPhoneService.sendDTMF(dtmf);
        }

        @Override
        public boolean terminateCall() throws RemoteException {
            return sBtPhoneService.terminateCall();
        }

        @Override
        public boolean terminateCallById(int id) throws RemoteException {
            return sBtPhoneService.terminateCallById(id);
        }

        @Override
        public int getStreamType() throws RemoteException {
            return sBtPhoneService.getStreamType();
        }

        @Override
        public boolean setStreamType(int streamType) throws RemoteException {
            return sBtPhoneService.setStreamType(streamType);
        }

        @Override
        public int getAudioState() throws RemoteException {
            // Returns Integer.MIN_VALUE when no platform implementation is present.
            return sBtPhoneService.getAudioState();
        }

        @Override
        public boolean connectAudio() throws RemoteException {
            return sBtPhoneService.connectAudio();
        }

        @Override
        public boolean disconnectAudio() throws RemoteException {
            return sBtPhoneService.disconnectAudio();
        }

        @Override
        public boolean isMicrophoneMute() throws RemoteException {
            // Answered by the system AudioManager, not by the Bluetooth platform implementation.
            return sBtPhoneService.isMicrophoneMute();
        }

        @Override
        public boolean setMicrophoneMute(boolean on) throws RemoteException {
            return sBtPhoneService.setMicrophoneMute(on);
        }

        @Override
        public boolean isAutoAcceptOn() throws RemoteException {
            return sBtPhoneService.isAutoAcceptOn();
        }

        @Override
        public boolean setAutoAcceptOn(boolean on) throws RemoteException {
            // Writes the global setting directly and always reports true.
            return sBtPhoneService.setAutoAcceptOn(on);
        }

        @Override
        public int getDownloadType() throws RemoteException {
            return sBtPhoneService.getDownloadType();
        }

        @Override
        public boolean downloadContact(int type) throws RemoteException {
            // Only PBAP_PHONE_MEMORY_CONTACT and PBAP_PHONE_MEMORY_CONTACT_PHOTO pass the
            // service's check.
            return sBtPhoneService.downloadContact(type);
        }

        /**
         * The service-level downloadContactById takes the id only.
         */
        @Override
        public boolean downloadContactById(int type, int id) throws RemoteException {
            // Because type is dropped, any type value passes through. The service only rejects ids
            // that are zero or negative.
            return sBtPhoneService.downloadContactById(id);
        }

        @Override
        public boolean downloadCallLog(int type) throws RemoteException {
            // The service method is private, so this binder path and the connection-state listener
            // are its only callers shown.
            return sBtPhoneService.downloadCallLog(type);
        }

        @Override
        public boolean cancelDownload() throws RemoteException {
            return sBtPhoneService.cancelDownload();
        }

        @Override
        public boolean isAutoDownloadContactOn() throws RemoteException {
            return sBtPhoneService.isAutoDownloadContactOn();
        }

        @Override
        public boolean setAutoDownloadContact(boolean on) throws RemoteException {
            return sBtPhoneService.setAutoDownloadContact(on);
        }

        @Override
        public boolean isAutoDownloadCallLogOn() throws RemoteException {
            return sBtPhoneService.isAutoDownloadCallLogOn();
        }

        @Override
        public boolean setAutoDownloadCallLog(boolean on) throws RemoteException {
            return sBtPhoneService.setAutoDownloadCallLog(on);
        }

        @Override
        public boolean refreshCollectedList(List<ContactEntry> entries) throws RemoteException {
            // Persists the list for the current device and replaces the in-memory favourites.
            return sBtPhoneService.refreshCollectedList(entries);
        }
    }

    /**
     * One binder instance per service. Every bind receives this same object.
     */
    private BTPhoneServiceBinder mServiceBinder = new BTPhoneServiceBinder();


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        BTLog.d("Enter");
        // The intent is not inspected, so every bind gets the same binder regardless of action or
        // extras.
        return mServiceBinder;
    }

    /**
     * 记录app端注册的所有普通回调
     */
    private RemoteCallbackList<IBTPhoneCommonCallback> mCommonCallbacks = new RemoteCallbackList<>();

    /**
     * 注册普通回调
     *
     * @param callback 需要注册的普通回调
     * @return true，注册成功；false，注册失败
     * @see IBTPhoneCommonCallback
     */
    private boolean registerCommonCallback(IBTPhoneCommonCallback callback) {
        // RemoteCallbackList keys entries by the callback's binder, so registering the same
        // callback again does not add a second entry. Entries whose client process dies are
        // dropped automatically.
        if (callback != null) {
            mCommonCallbacks.register(callback);
            // The result of register() is not checked, so true is returned whenever a non-null
            // callback is passed.
            BTLog.i("register " + callback + " ek, mCommonCallbacks size is " + mCommonCallbacks.getRegisteredCallbackCount());
            return true;
        } else {
            BTLog.e("callback is null!!!");
            return false;
        }
    }

    /**
     * 注销普通回调
     *
     * @param callback 需要注销的普通回调
     * @return true，注销成功；false，注销失败；
     * @see IBTPhoneCommonCallback
     */
    public boolean unregisterCommonCallback(IBTPhoneCommonCallback callback) {
        if (callback != null) {
            // unregister() returns false for a callback that was never registered, but that result
            // is ignored here. Such a call still returns true.
            mCommonCallbacks.unregister(callback);
            BTLog.i("unregister " + callback + " ok, mCommonCallbacks size is " + mCommonCallbacks.getRegisteredCallbackCount());
            return true;
        } else {
            BTLog.e("callback is null!!!");
            return false;
        }
    }

    /**
     * 记录app端注册的所有通话记录回调
     */
    private RemoteCallbackList<IBTPhoneCallLogCallback> mCallLogCallbacks = new RemoteCallbackList<IBTPhoneCallLogCallback>();

    /**
     * 注册通话记录回调
     *
     * @param callback 需要注册的通话记录回调
     * @return true，注册成功；false，注册失败；
     * @see IBTPhoneCallLogCallback
     */
    private boolean registerCallLogCallback(IBTPhoneCallLogCallback callback) {
        // Same pattern as the common callbacks, for the call-log broadcast list used by the
        // ListenerHandler.
        if (callback != null) {
            mCallLogCallbacks.register(callback);
            BTLog.i("register " + callback + " ek, mCallLogCallbacks size is " + mCallLogCallbacks.getRegisteredCallbackCount());
            return true;
        } else {
            BTLog.e("callback is null!!!");
            return false;
        }
    }

    /**
     * 注销通话记录回调
     *
     * @param callback 需要注销的通话记录回调
     * @return true，注销成功；false，注销失败；
     * @see IBTPhoneCallLogCallback
     */
    public boolean unregisterCallLogCallback(IBTPhoneCallLogCallback callback) {
        // Returns true for any non-null callback, whether or not it was registered.
        if (callback != null) {
            mCallLogCallbacks.unregister(callback);
            BTLog.i("unregister " + callback + " ok, mCallLogCallbacks size is " + mCallLogCallbacks.getRegisteredCallbackCount());
            return true;
        } else {
            BTLog.e("callback is null!!!");
            return false;
        }
    }

    /**
     * 记录app端注册的所有通讯录回调
     */
    private RemoteCallbackList<IBTPhoneContactCallback> mContactCallbacks = new RemoteCallbackList<IBTPhoneContactCallback>();

    /**
     * 注册通讯录回调
     *
     * @param callback 需要注册的通讯录回调
     * @return true，注册成功；false，注册失败；
     * @see IBTPhoneContactCallback
     */
    private boolean registerContactCallback(IBTPhoneContactCallback callback) {
        // Contact callbacks receive sync start, count and end events; single-entry sync events
        // stay in-process.
        if (callback != null) {
            mContactCallbacks.register(callback);
            BTLog.i("register " + callback + " ek, mContactCallbacks size is " + mContactCallbacks.getRegisteredCallbackCount());
            return true;
        } else {
            BTLog.e("callback is null!!!");
            return false;
        }
    }

    /**
     * 注销通讯录回调
     *
     * @param callback 需要注销的通讯录回调
     * @return true，注销成功；false，注销失败；
     * @see IBTPhoneContactCallback
     */
    public boolean unregisterContactCallback(IBTPhoneContactCallback callback) {
        // Returns true for any non-null callback, whether or not it was registered.
        if (callback != null) {
            mContactCallbacks.unregister(callback);
            BTLog.i("unregister " + callback + " ok, mContactCallbacks size is " + mContactCallbacks.getRegisteredCallbackCount());
            return true;
        } else {
            BTLog.e("callback is null!!!");
            return false;
        }
    }

    /**
     * 通过BTDevice连接指定的蓝牙设备
     *
     * @param device 需要连接的蓝牙设备
     * @return true, 连接指令发送成功; false, 连接指令发送失败
     */
    public boolean connectDeviceByUser(BTDevice device) {
        // AutoConnectService is told only when the connect command was accepted. A missing
        // AutoConnectService is logged but does not change the returned value.
        boolean ret = connectDevice(device);
        if (ret) {
            AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
            if (autoConnectService == null) {
                BTLog.e("autoConnectService is null!!!");
            } else {
                autoConnectService.connectByUser(device);
            }
        }
        return ret;
    }

    /**
     * 通过BTDevice连接指定的蓝牙设备
     *
     * @param device 需要连接的蓝牙设备
     * @return true, 连接指令发送成功; false, 连接指令发送失败
     */
    public boolean connectDevice(BTDevice device) {
        // A null device or one with an empty address fails here before the implementation is
        // consulted. For example, a device whose getAddr() returns "" returns false.
        if (null == device || TextUtils.isEmpty(device.getAddr())) {
            BTLog.e("device=" + (null == device ? null : device.toString()) + " is not valid!!!");
            return false;
        }
        // Shows the shared guard in every delegating method: once stop() has cleared the
        // implementation, the call fails with a log line instead of throwing.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.connectDevice(device);
    }

    /**
     * 通过BTDevice断开指定的蓝牙设备
     *
     * @param device 需要断开的蓝牙设备
     * @return true, 断开指令发送成功; false, 断开指令发送失败
     */
    public boolean disconnectDeviceByUser(BTDevice device) {
        // Mirrors connectDeviceByUser: AutoConnectService.disconnectByUser runs only after
        // disconnectDevice returns true.
        boolean ret = disconnectDevice(device);
        if (ret) {
            AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
            if (autoConnectService == null) {
                BTLog.e("autoConnectService is null!!!");
            } else {
                autoConnectService.disconnectByUser(device);
            }
        }
        return ret;
    }

    /**
     * 通过BTDevice断开指定的蓝牙设备
     *
     * @param device 需要断开的蓝牙设备
     * @return true, 断开指令发送成功; false, 断开指令发送失败
     */
    public boolean disconnectDevice(BTDevice device) {
        // The same address validation as connectDevice.
        if (null == device || TextUtils.isEmpty(device.getAddr())) {
            BTLog.e("device=" + (null == device ? null : device.toString()) + " is not valid!!!");
            return false;
        }
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.disconnectDevice(device);
    }

    /**
     * 获取系统蓝牙连接状态
     *
     * @return 系统蓝牙连接状态
     */
    public int getLocalBTConnectionState() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            // Integer.MIN_VALUE is the sentinel for "no implementation", kept apart from any real
            // state value the implementation returns.
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getLocalBTConnectionState();
    }

    /**
     * 获取指定蓝牙设备的连接状态
     *
     * @param device 需要获取状态的蓝牙设备
     * @return 指定蓝牙设备的连接状态
     */
    public int getRemoteDeviceConnectionState(BTDevice device) {
        // Invalid devices and a missing implementation both give Integer.MIN_VALUE, so callers
        // cannot tell the two cases apart from the return value.
        if (null == device || TextUtils.isEmpty(device.getAddr())) {
            BTLog.e("device=" + (null == device ? null : device.toString()) + " is not valid!!!");
            return Integer.MIN_VALUE;
        }
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getRemoteDeviceConnectionState(device);
    }

    /**
     * 获取当前连接的蓝牙设备
     *
     * @return 当前连接的蓝牙设备
     * @see BTDevice
     */
    public BTDevice getCurrentDevice() {
        // Null here also drives isConnected, getPbCollectionData and putPbCollectionData into
        // their no-device branches.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return null;
        }
        return sIbtPhoneServiceImpl.getCurrentDevice();
    }

    /**
     * 获取蓝牙模块的电量
     *
     * @return 当前电量
     */
    public int getBatteryLevel() {
        // Integer.MIN_VALUE signals that no implementation is present, as opposed to any reported
        // level.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getBatteryLevel();
    }

    /**
     * 获取蓝牙手机的信号
     *
     * @return 当前信号
     */
    public int getSignalLevel() {
        // Same sentinel convention as getBatteryLevel.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getSignalLevel();
    }

    /**
     * 获取当前通话电话号码
     *
     * @return 当前通话电话号码
     */
    public String getRemotePhoneNumber() {
        // Null means either no implementation or no number reported by it.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return null;
        }
        return sIbtPhoneServiceImpl.getRemotePhoneNumber();
    }

    /**
     * 获取所有的通话状态
     *
     * @return 所有的通话状态
     * @see BTCall
     */
    public List<BTCall> getCurrentCalls() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return null;
        }
        // The raw list from the implementation is handed to mCallStateHandler, and whatever that
        // returns goes to the caller. Without the handler, for example after stop(), callers get
        // the unprocessed list.
        List<BTCall> calls = sIbtPhoneServiceImpl.getCurrentCalls();
        if (null != mCallStateHandler) {
            calls = mCallStateHandler.getCurrentCalls(calls);
        } else {
            BTLog.w("mCallStateHandler is null!!!");
        }
        return calls;
    }

    /**
     * 获取未接通话的数目
     *
     * @return 未接通话的数目
     */
    public int getMissedCallsCount() {
        // 0 is the fallback when the handler is gone, so after stop() clients see no missed calls
        // rather than an error value.
        int ret = 0;
        if (null != mCallStateHandler) {
            ret = mCallStateHandler.getMissedCallsCount();
        } else {
            BTLog.e("mCallStateHandler is null!!!");
        }
        return ret;
    }

    /**
     * 清除记录在案的未接来电信息
     *
     * @param num 需要清除的未接电话数目
     * @return true,清除成功;false,清除失败
     */
    public boolean removeMissedCallsCount(int num) {
        // Returns false without touching any count when the handler is gone. num is passed on
        // unchecked.
        boolean ret = false;
        if (null != mCallStateHandler) {
            ret = mCallStateHandler.removeMissedCallsCount(num);
        } else {
            BTLog.e("num=" + num + ", mCallStateHandler is null!!!");
        }
        return ret;
    }

    /**
     * 判断系统蓝牙是否已经连接
     *
     * @return true, 系统蓝牙已经连接; false, 系统蓝牙未连接
     */
    public boolean isConnected() {
        // Two steps are needed: first a current device with a non-empty address, then its reported
        // state. No device, or an empty address, answers false without querying state.
        BTDevice currentDevice = getCurrentDevice();
        if (null == currentDevice || TextUtils.isEmpty(currentDevice.getAddr())) {
            return false;
        }
        // When the implementation is missing, this yields Integer.MIN_VALUE, which never equals
        // STATE_CONNECTED, so the result is false.
        int remoteDeviceConnectionState = getRemoteDeviceConnectionState(currentDevice);
        // 2 表示已连接
        if (remoteDeviceConnectionState == BTPhoneConstants.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通过电话号码拨打电话
     *
     * @param num 需要拨打的电话号码
     * @return true, 拨号成功; false, 拨号失败
     */
    public boolean dial(String num) {
        // Dialing uses the normalised number, not the raw argument. An input that handleNum turns
        // into null or an empty string is rejected before the implementation is reached.
        String realNum = CallNumberUtils.handleNum(num);
        if (TextUtils.isEmpty(realNum)) {
            BTLog.e("num=" + num + ", realNum=" + realNum + " is not walid!!!");
            return false;
        }
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.dial(realNum);
    }

    /**
     * 重拨最近一次拨打的电话号码
     *
     * @return true, 重拨成功; false, 重拨失败
     */
    public boolean redial() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.redial();
    }

    /**
     * 接受电话
     *
     * @return true, 接受电话指令下达成功; false, 接受电话指令下达失败
     */
    public boolean acceptCall() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.acceptCall();
    }

    /**
     * 接受电话,同时决策原始电话
     *
     * @param flag 原始电话的处理方式, 取值为0, 1或2
     * @return true, 接听指令发送成功;false 接听指令发送失败
     */
    public boolean acceptCallWithFlag(int flag) {
        // The flag check runs before the implementation check. Any value outside the three
        // constants returns false even when the implementation is present.
        if (BTPhoneConstants.FLAG_ACCEPT_NONE != flag
                && BTPhoneConstants.FLAG_ACCEPT_HOLD != flag
                && BTPhoneConstants.FLAG_ACCEPT_TERMINATE != flag) {
            BTLog.e("flag=" + flag + " is not valid!!!");
            return false;
        }
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.acceptCallWithFlag(flag);
    }

    /**
     * 保持当前电话为Hold状态
     *
     * @return true, Hold电话指令下达成功; false, Hold电话指令下达失败
     */
    public boolean holdCall() {
        // Forwarded without arguments; which call is held is decided by the implementation.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.holdCall();
    }

    /**
     * 拒绝来电
     *
     * @return true, 拒绝来电指令下达成功; false, 拒绝来电指令下达失败
     */
    public boolean rejectCall() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.rejectCall();
    }

    /**
     * 发送DTMF
     *
     * @param dtmf 需要发送的DTMF
     * @return true, 发送DTMF指令下达成功; false, 发送DTMF指令下达失败
     */
    public boolean sendDTMF(String dtmf) {
        // Null or empty DTMF strings are rejected. Any non-empty string is forwarded unchanged,
        // without per-character checks.
        if (TextUtils.isEmpty(dtmf)) {
            BTLog.e("dtmf=" + dtmf + " is not valid!!!");
            return false;
        }
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.sendDTMF(dtmf);
    }

    /**
     * 终止当前电话
     *
     * @return true, 终止电话指令下达成功; false, 终止电话指令下达失败
     */
    public boolean terminateCall() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.terminateCall();
    }

    /**
     * 根据ID终止电话
     *
     * @param id 需要销毁的电话ID
     * @return true, 终止电话下达成功; false, 终止电话下达失败
     * @see BTCall#getId()
     */
    public boolean terminateCallById(int id) {
        // The id is forwarded unchecked, including zero or negative values, unlike
        // downloadContactById.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.terminateCallById(id);
    }

    /**
     * 获取当前声音输出通道
     *
     * @return 当前声音输出通道
     */
    public int getStreamType() {
        // Integer.MIN_VALUE marks the missing-implementation case.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getStreamType();
    }

    /**
     * 设置声音输出通道
     *
     * @param streamType 声音输出通道
     * @return true, 设置成功, false, 设置失败
     */
    public boolean setStreamType(int streamType) {
        // Any int is forwarded. Validating streamType is left to the implementation.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.setStreamType(streamType);

    }

    /**
     * 获取当前蓝牙音频状态
     *
     * @return 当前蓝牙音频状态
     */
    public int getAudioState() {
        // Integer.MIN_VALUE marks the missing-implementation case, distinct from real audio
        // states.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getAudioState();
    }

    /**
     * 连接蓝牙音频
     *
     * @return true, 指令下达成功; false, 指令下达失败
     */
    public boolean connectAudio() {
        // Only reports whether the command was handed over; the resulting audio state arrives
        // later through onCallAudioStateChanged.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.connectAudio();
    }

    /**
     * 断开蓝牙音频
     *
     * @return true, 指令下达成功; false, 指令下达失败
     */
    public boolean disconnectAudio() {
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.disconnectAudio();
    }

    /**
     * 获取当前microphone的mute状态
     *
     * @return true,当前microphone处于mute状态；false, 当前microphone没有处于mute状态
     */
    public boolean isMicrophoneMute() {
        // Depends only on the AudioManager captured in start(), which stop() leaves in place. Mute
        // queries therefore keep working after the platform implementation is cleared.
        if (mAudioManager == null) {
            BTLog.e("mAudioManager is null!!!");
            return false;
        }
        boolean ret = mAudioManager.isMicrophoneMute();
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * 设置microphone的状态
     *
     * @param isMute 设置microphone是否mute
     * @return true, 设置成功; false, 设置失败
     */
    public boolean setMicrophoneMute(boolean isMute) {
        if (mAudioManager == null) {
            BTLog.e("mAudioManager is null!!!");
            return false;
        }
        // AudioManager.setMicrophoneMute returns nothing, so once the manager exists this method
        // reports true without confirming the new state.
        mAudioManager.setMicrophoneMute(isMute);
        BTLog.i("isMute=" + isMute);
        return true;
    }

    /**
     * 获取当前自动接听来电的设置项状态
     *
     * @return true, 当前设置项为开; false, 当前设置项为关
     */
    public boolean isAutoAcceptOn() {
        // Only a stored value of exactly 1 counts as on. A value of 2, or the default 0 passed
        // when the key is absent, reads as off.
        final int autoAcceptState = BTSettingsUtils.getGlobalInt("bt_auto_accept", 0);
        final boolean isAutoAcceptOn = (autoAcceptState == 1) ? true : false;
        BTLog.d("autoAcceptState=" + autoAcceptState + ", isAutoAcceptOn=" + isAutoAcceptOn);
        return isAutoAcceptOn;
    }

    /**
     * 设置自动接听设置项
     *
     * @param on 自动接听设置项目标设置, false 关; true 开
     * @return true, 设置成功; false, 设置失败
     */
    private boolean setAutoAcceptOn(boolean on) {
        // Stores 1 or 0, the two values isAutoAcceptOn distinguishes. The write's result is not
        // checked, so true is always returned.
        BTSettingsUtils.putGlobalInt("bt_auto_accept", on ? 1 : 0);
        BTLog.d("on=" + on);
        return true;
    }

    /**
     * 获取当前正下载的通讯录类型
     *
     * @return 当前正下载的通讯录类型
     */
    public int getDownloadType() {
        // Integer.MIN_VALUE marks the missing-implementation case.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return Integer.MIN_VALUE;
        }
        return sIbtPhoneServiceImpl.getDownloadType();
    }

    /**
     * 下载电话簿或者黑名单
     *
     * @param type 需要下载的电话簿类型, 取值为101或102
     * @return true, 下载指令发送成功; false, 下载指令发送失败
     */
    public boolean downloadContact(int type) {
        // Here the implementation check comes before the type check. With no implementation, an
        // invalid type is reported as a missing implementation.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        // Exactly two phonebook types are accepted. Any other type, including the call-log
        // constants, returns false.
        if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT != type
                && BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO != type) {
            BTLog.e("type=" + type + " is not valid!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.downloadContact(type);
    }

    /**
     * 下载电话簿中特定的联系人
     *
     * @param id 需要下载的联系人id
     * @return true, 下载指令发送成功; false, 下载指令发送失败
     */
    public boolean downloadContactById(int id) {
        // Implementation check first, as in downloadContact.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        // Ids must be positive. For example, 0 and -1 are both rejected and logged.
        if (id <= 0) {
            BTLog.e("id=" + id + " is not valid!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.downloadContactById(id);
    }

    /**
     * 下载通话记录
     *
     * @param type 需要下载的通话记录类型, 取值为0到3
     * @return true, 下载指令发送成功; false, 下载指令发送失败
     */
    private boolean downloadCallLog(int type) {
        // Private, but reached from the binder and from the connect branch of the inner listener.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        // Only the four PBAP call-log constants pass; phonebook types are rejected here.
        if (BTPhoneConstants.PBAP_CALL_LOGS != type
                && BTPhoneConstants.PBAP_INCOMING_CALLS != type
                && BTPhoneConstants.PBAP_OUTGOING_CALLS != type
                && BTPhoneConstants.PBAP_MISSED_CALLS != type) {
            BTLog.e("type=" + type + " is not valid!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.downloadCallLog(type);
    }

    /**
     * 中断当前正在下载的电话簿或通话记录
     *
     * @return true, 中断指令发送成功; false, 中断指令发送失败
     */
    public boolean cancelDownload() {
        // Forwarded with no type, so what gets cancelled is decided by the implementation.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.cancelDownload();
    }

    /**
     * 获取自动下载电话簿设置项目前状态
     *
     * @return true, 设置项状态为打开; false, 设置项状态为关闭
     */
    private boolean isAutoDownloadContactOn() {
        // Read on every connection to decide on an automatic download. Only a stored 1 counts as
        // on.
        final int autoDownloadContact = BTSettingsUtils.getGlobalInt("bt_auto_download_contact", 0);
        final boolean ret = (autoDownloadContact == 1) ? true : false;
        BTLog.d("autoDownloadContact=" + autoDownloadContact + ", ret=" + ret);
        return ret;
    }

    /**
     * 设置自动下载电话簿设置项
     *
     * @param on 自动下载电话簿设置项的目标状态
     * @return true, 设置成功; false, 设置失败
     */
    private boolean setAutoDownloadContact(boolean on) {
        // Stores 1 or 0 under the key that isAutoDownloadContactOn reads back.
        BTSettingsUtils.putGlobalInt("bt_auto_download_contact", on ? 1 : 0);
        BTLog.d("on=" + on);
        return true;
    }

    /**
     * 获取自动下载通话记录设置项目前状态
     *
     * @return true, 设置项状态为打开; false, 设置项状态为关闭
     */
    private boolean isAutoDownloadCallLogOn() {
        // Paired with isAutoDownloadContactOn in the connect branch. Only a stored 1 counts as on.
        final int autoDownloadCalllog = BTSettingsUtils.getGlobalInt("bt_auto_download_call_log", 0);
        final boolean ret = (autoDownloadCalllog == 1) ? true : false;
        BTLog.d("autoDownloadCalllog=" + autoDownloadCalllog + ", ret=" + ret);
        return ret;
    }

    /**
     * 设置自动下载通话记录设置项
     *
     * @param on 自动下载通话记录设置项的目标状态
     * @return true, 设置成功; false, 设置失败
     */
    private boolean setAutoDownloadCallLog(boolean on) {
        // Stores 1 or 0 under the key that isAutoDownloadCallLogOn reads back.
        BTSettingsUtils.putGlobalInt("bt_auto_download_call_log", on ? 1 : 0);
        BTLog.d("on=" + on);
        return true;
    }

    /**
     * 更新收藏联系人列表
     *
     * @param entries 最新的收藏联系人列表
     * @return true, 刷新成功; false, 刷新失败
     * @see ContactEntry
     */
    private boolean refreshCollectedList(List<ContactEntry> entries) {
        // Persistence runs first and is keyed by the current device's address. With no current
        // device it is skipped, while the in-memory list below is still replaced.
        putPbCollectionData(entries);
        // Clearing before addAll makes this a full replacement, not a merge. Passing an empty list
        // empties the favourites.
        mCollectedContacts.clear();
        mCollectedContacts.addAll(entries);
        BTLog.d("entries.size()=" + (null == entries ? null : entries.size()));
        return true;
    }


    /**
     * 获取收藏联系人列表
     *
     * @return 最新的收藏联系人列表
     */
    private List<ContactEntry> getPbCollectionData() {
        // Favourites are stored per remote address. Returns null when there is no current device,
        // and the caller checks with listNotEmpty before using the result.
        BTLog.i("Enter");
        BTDevice currentDevice = getCurrentDevice();
        if (currentDevice == null) return null;
        String address = currentDevice.getAddr();
        return SPUtils.getDataList(address);
    }

    /**
     * Writes under the same address key that getPbCollectionData reads, so favourites saved for
     * one phone are restored only when that phone reconnects.
     */
    private void putPbCollectionData(List<ContactEntry> list) {
        BTLog.i("Enter");
        BTDevice currentDevice = getCurrentDevice();
        if (currentDevice == null) return;
        String address = currentDevice.getAddr();
        SPUtils.setDataList(address, list);
    }

    /**
     * 获取内置铃声支持能力
     *
     * @return true, 支持; false, 不支持
     */
    public boolean isRemoteInBandRingtoneSupport() {
        // Returns false both when unsupported and when no implementation is present.
        if (null == sIbtPhoneServiceImpl) {
            BTLog.e("sIbtPhoneServiceImpl is null!!!");
            return false;
        }
        return sIbtPhoneServiceImpl.isRemoteInBandRingtoneSupport();
    }

    /**
     * The single listener handed to the platform implementation, CallStateHandler and PbapManager.
     * Each event goes to in-process inner listeners synchronously, to remote clients via a
     * ListenerHandler message, or to both. Events with a ToClient counterpart are split: the plain
     * method feeds inner listeners and the ToClient method feeds clients.
     */
    private BTPhoneServiceInnerListener mInnerListner = new BTPhoneServiceInnerListener() {
        @Override
        public void onServiceReady(boolean isReady) {
            BTLog.d("isReady=" + isReady);
            // Readiness is only passed to inner listeners; no client broadcast exists for it.
            notifyInnerListenersonServiceReady(isReady);
        }

        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int status) {
            BTLog.i("device=" + (null == device ? null : device.toString())
                    + ", status=" + status + DescribeUtils.getConnectionDescribe(status));
            // BTDeviceService is looked up on every event, so a device service that starts later
            // is still picked up.
            final BTDeviceService btDeviceService = BTDeviceService.getBTDeviceService();
            if (btDeviceService == null) {
                BTLog.e("BTDeviceServic is null!!!");
            } else {
                // The local state is derived here. No current device broadcasts
                // STATE_DISCONNECTED. An event for the current device broadcasts that device's
                // queried state. An event for any other device broadcasts no local state at all.
                BTDevice currentDevice = getCurrentDevice();
                if (currentDevice == null) {
                    btDeviceService.notifyAllClientCallbackLocalBTConnectionStateChanged(BluetoothAdapter.STATE_DISCONNECTED);
                } else if (device.getAddr().equals(currentDevice.getAddr())) {
                    btDeviceService.notifyAllClientCallbackLocalBTConnectionStateChanged(getRemoteDeviceConnectionState(currentDevice));
                }
                // The per-device change is forwarded whichever branch was taken above.
                btDeviceService.notifyRemoteDeviceConnectionStateChanged(device, status);
            }
            BTLog.i("device2=" + (null == device ? null : device.toString())
                    + ", status=" + status + DescribeUtils.getConnectionDescribe(status));
            // 2: 已连接, 0: 已断开
            if (status == BTPhoneConstants.STATE_CONNECTED) {
                if (null != btDeviceService) {
                    btDeviceService.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                }
                // Cleared before loading, so favourites from a previous phone never mix with the
                // new one. If nothing was stored, the list stays empty.
                mCollectedContacts.clear();
                List<ContactEntry> pbCollectionData = getPbCollectionData();
                if (BTProxyUtils.listNotEmpty(pbCollectionData)) {
                    mCollectedContacts.addAll(pbCollectionData);
                }
                // Worked cases: contacts on and call logs off downloads contacts; contacts off and
                // call logs on downloads all call logs; both off downloads nothing. Contacts take
                // priority in the inner if-else, but that only matters when exactly one switch is
                // on.
                boolean autoDownloadContactOn = isAutoDownloadContactOn();
                boolean autoDownloadCallLogOn = isAutoDownloadCallLogOn();
                // 两项都打开时不在此处发起下载
                if (!autoDownloadCallLogOn || !autoDownloadContactOn) {
                    if (autoDownloadContactOn) {
                        downloadContact(BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT);
                    } else if (autoDownloadCallLogOn) {
                        downloadCallLog(BTPhoneConstants.PBAP_CALL_LOGS);
                    }
                }
            } else if (status == BTPhoneConstants.STATE_DISCONNECTED) {
                // On disconnect the adapter becomes discoverable again, and the in-memory
                // favourites are dropped. Persisted ones stay in SPUtils.
                if (null != btDeviceService) {
                    btDeviceService.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                }
                mCollectedContacts.clear();
            }
            BTLog.i("device3=" + (null == device ? null : device.toString())
                    + ", status=" + status + DescribeUtils.getConnectionDescribe(status));
            // Inner listeners are notified synchronously before the client message is queued, so
            // in-process components see the change before any remote client can.
            notifyInnerListenersRemoteDeviceConnectionStateChanged(device, status);
            // Status goes in arg1 and the device in obj, matching what
            // MSG_CONNECTION_STATE_CHANGED unpacks.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CONNECTION_STATE_CHANGED,
                    status, 0, device));
        }

        @Override
        public void onCallStateChanged(BTCall call) {
            // In-process only. Remote clients get call changes through onCallStateChangedToClient.
            notifyInnerListenersCallStateChanged(call);
        }

        @Override
        public void onCallStateChangedToClient(BTCall call) {
            // The call object travels in obj; a null call is passed on as null.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CALL_STATE_CHANGED,
                    call));
        }

        @Override
        public void onRingStart() {
            // No payload, so an empty message is enough.
            mListenerHandler.sendEmptyMessage(ListenerHandler.MSG_RING_START);
        }

        @Override
        public void onRingStop() {
            mListenerHandler.sendEmptyMessage(ListenerHandler.MSG_RING_STOP);
        }

        @Override
        public void onCallAudioStateChanged(int state) {
            // State goes in arg1; arg2 is unused and set to 0.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CALL_AUDIO_STATE_CHANGED,
                    state, 0));
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            // Level goes in arg1 and is forwarded unchanged.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_BATTERY_LEVEL_CHANGED,
                    level, 0));
        }

        @Override
        public void onNetWorkLevelChanged(int level) {
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_NETWORK_LEVEL_CHANGED,
                    level, 0));
        }

        @Override
        public void onMissedCallsCountChanged(int count) {
            // Count goes in arg1. This is separate from the count kept by mCallStateHandler, which
            // getMissedCallsCount reads.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_MISSED_CALLS_COUNT_CHANGED,
                    count, 0));
        }

        @Override
        public void onContactSyncStart(int type) {
            // Sync start reaches both audiences: inner listeners first, then the queued client
            // broadcast.
            notifyInnerListenersContactSyncStart(type);
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CONTACT_SYNC_START,
                    type, 0));
        }

        @Override
        public void onOneContactSync(int type, ContactEntry entry) {
            // Per-entry events stay in-process; clients receive entries in batches through
            // onContactCountChanged.
            notifyInnerListenersOneContactSync(type, entry);
        }

        @Override
        public void onContactCountChanged(int type, List<ContactEntry> entries, int size) {
            // Type in arg1, size in arg2, entries in obj. The list reference is passed on as is.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CONTACT_COUNT_CHANGED,
                    type, size, entries));
        }

        @Override
        public void onContactSyncEnd(int type, int reason) {
            // In-process only. Clients are told through onContactSyncEndToClient.
            notifyInnerListenersContactSyncEnd(type, reason);
        }

        @Override
        public void onContactSyncEndToClient(int type, int reason) {
            // Type in arg1 and reason in arg2.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CONTACT_SYNC_END,
                    type, reason));
        }

        @Override
        public void onCallLogSyncStart(int type) {
            // Same split as contact sync start: inner listeners first, then clients.
            notifyInnerListenersCallLogSyncStart(type);
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CALL_LOG_SYNC_START,
                    type, 0));
        }

        @Override
        public void onOneCallLogSync(int type, CallLogEntry entry) {
            // Per-entry call-log events stay in-process.
            notifyInnerListenersOneCallLogSync(type, entry);
        }

        @Override
        public void onCallLogCountChanged(int type, List<CallLogEntry> entries, int size) {
            // Same packing as contact counts: type in arg1, size in arg2, entries in obj.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CALL_LOG_COUNT_CHANGED,
                    type, size, entries));
        }

        @Override
        public void onCallLogSyncEnd(int type, int reason) {
            notifyInnerListenersCallLogSyncEnd(type, reason);
        }

        @Override
        public void onCallLogSyncEndToClient(int type, int reason) {
            // Type in arg1 and reason in arg2.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CALL_LOG_SYNC_END,
                    type, reason));
        }

        @Override
        public void onOneCallLogAdded(CallLogEntry entry) {
            // In-process only; clients see added entries through onCallLogChanged.
            notifyInnerListenersOneCallLogAdded(entry);
        }

        @Override
        public void onCallLogChanged(List<CallLogEntry> entries) {
            // The whole changed list travels in obj.
            mListenerHandler.sendMessage(mListenerHandler.obtainMessage(ListenerHandler.MSG_CALL_LOG_CHANGED,
                    entries));
        }
    };

    /**
     * In-process listeners that receive events synchronously on whichever thread reported them.
     * Being a plain list, it keeps duplicates, so a listener added twice is called twice.
     */
    private List<BTPhoneServiceInnerListener> mInnerListenerList = new ArrayList<>();

    /**
     * 注册BTPhoneService的内部回调监听器
     *
     * @param listener BTPhoneService的内部回调监听器
     */
    public void addInnerListener(@NonNull BTPhoneServiceInnerListener listener) {
        // No duplicate check is made; see the list above.
        mInnerListenerList.add(listener);
    }

    /**
     * 注销BTPhoneService的内部回调监听器
     *
     * @param listener BTPhoneService的内部回调监听器
     */
    public void removeInnerListener(@NonNull BTPhoneServiceInnerListener listener) {
        // List.remove(Object) removes only the first matching entry. A listener added twice must
        // be removed twice.
        mInnerListenerList.remove(listener);
    }

    private void notifyInnerListenersonServiceReady(boolean isReady) {
        // Listeners are called in the order they were added, on the caller's thread.
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onServiceReady(isReady);
        }
    }

    private void notifyInnerListenersRemoteDeviceConnectionStateChanged(BTDevice device, int state) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onRemoteDeviceConnectionStateChanged(device, state);
        }
    }

    private void notifyInnerListenersCallStateChanged(BTCall call) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onCallStateChanged(call);
        }
    }

    private void notifyInnerListenersContactSyncStart(int type) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onContactSyncStart(type);
        }
    }

    private void notifyInnerListenersOneContactSync(int type, ContactEntry entry) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onOneContactSync(type, entry);
        }
    }

    private void notifyInnerListenersContactSyncEnd(int type, int reason) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onContactSyncEnd(type, reason);
        }
    }

    private void notifyInnerListenersCallLogSyncStart(int type) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onCallLogSyncStart(type);
        }
    }

    private void notifyInnerListenersOneCallLogSync(int type, CallLogEntry entry) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onOneCallLogSync(type, entry);
        }
    }

    private void notifyInnerListenersCallLogSyncEnd(int type, int reason) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onCallLogSyncEnd(type, reason);
        }
    }

    private void notifyInnerListenersOneCallLogAdded(CallLogEntry entry) {
        for (BTPhoneServiceInnerListener listener : mInnerListenerList) {
            listener.onOneCallLogAdded(entry);
        }
    }

    private void notifyAllClientCallbackRemoteDeviceConnectionStateChanged(BTDevice device, int state) {
        // Each client broadcast follows the same shape: beginBroadcast takes a snapshot and
        // returns its size, getBroadcastItem reads from it, and finishBroadcast must always
        // follow. RemoteCallbackList does not allow nested broadcasts on one list. Running all of
        // them from the single ListenerHandler thread keeps them one after another.
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("device=" + (null == device ? null : device.toString())
                + ", state=" + state + DescribeUtils.getConnectionDescribe(state) + ", count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            // The try is per callback, so a client that throws, for example a dead binder, is
            // skipped and the remaining clients are still notified.
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onRemoteDeviceConnectionStateChanged(device, state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Must run even when callbacks failed. Otherwise the next beginBroadcast on this list
        // would fail.
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientCallStateChanged(BTCall call) {
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("call=" + (null == call ? null : call.toString()) + ", count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onCallStateChanged(call);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientRingStart() {
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onRingStart();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientRingStop() {
        final int count = mCommonCallbacks.beginBroadcast();
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    // The ring-stop event reaches clients as onRingEnd.
                    callback.onRingEnd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientCallAudioStateChanged(int state) {
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("state=" + state + DescribeUtils.getAudioStateDescribe(state) + ", count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onCallAudioStateChanged(state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientBatteryLevelChanged(int level) {
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("level=" + level + ", count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onBatteryLevelChanged(level);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientNetworkLevelChanged(int level) {
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("level=" + level + ", count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onNetWorkLevelChanged(level);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    private void notifyAllClientMissedCallsCountChanged(int missedCallsCount) {
        final int count = mCommonCallbacks.beginBroadcast();
        BTLog.d("missedCallsCount=" + missedCallsCount + ", count=" + count);
        IBTPhoneCommonCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCommonCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onMissedCallsCountChanged(missedCallsCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCommonCallbacks.finishBroadcast();
    }

    /**
     * The three contact broadcasts are synchronized on the service instance, unlike the other
     * broadcast methods.
     */
    private synchronized void notifyAllClientContactSyncStart(int type) {
        final int count = mContactCallbacks.beginBroadcast();
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", count=" + count);
        IBTPhoneContactCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mContactCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onContactSyncStart(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mContactCallbacks.finishBroadcast();
    }

    /**
     * The entries list is logged in full before it is sent to each client.
     */
    private synchronized void notifyAllClientContactCountChanged(int type, List<ContactEntry> entries, int size) {
        final int count = mContactCallbacks.beginBroadcast();
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type)
                + ", entry=" + (null == entries ? null : BTProxyUtils.printList(entries))
                + ", size=" + size + ", count=" + count);
        IBTPhoneContactCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mContactCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onContactCountChanged(type, entries, size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mContactCallbacks.finishBroadcast();
    }

    private synchronized void notifyAllClientContactSyncEnd(int type, int reason) {
        final int count = mContactCallbacks.beginBroadcast();
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", count=" + count);
        IBTPhoneContactCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mContactCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onContactSyncEnd(type, reason);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mContactCallbacks.finishBroadcast();
    }

    private void notifyAllClientCallLogSyncStart(int type) {
        final int count = mCallLogCallbacks.beginBroadcast();
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", count=" + count);
        IBTPhoneCallLogCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCallLogCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onCallLogSyncStart(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCallLogCallbacks.finishBroadcast();
    }

    private void notifyAllClientCallLogCountChanged(int type, List<CallLogEntry> entries, int size) {
        final int count = mCallLogCallbacks.beginBroadcast();
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type)
                + ", entries=" + (null == entries ? null : BTProxyUtils.printList(entries))
                + ", size=" + size + ", count=" + count);
        IBTPhoneCallLogCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCallLogCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onCallLogCountChanged(type, entries, size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCallLogCallbacks.finishBroadcast();
    }

    private void notifyAllClientCallLogSyncEnd(int type, int reason) {
        final int count = mCallLogCallbacks.beginBroadcast();
        // Reason is logged with its description, then passed to clients unchanged.
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type)
                + ", reason=" + reason + DescribeUtils.getDownloadEndReasonDescribe(reason)
                + ", count=" + count);
        IBTPhoneCallLogCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCallLogCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onCallLogSyncEnd(type, reason);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCallLogCallbacks.finishBroadcast();
    }

    private void notifyAllClientCallLogChanged(List<CallLogEntry> entries) {
        final int count = mCallLogCallbacks.beginBroadcast();
        // The log shows only the list size, not its contents.
        BTLog.d("entries=" + entries.size() + ", count=" + count);
        IBTPhoneCallLogCallback callback;
        for (int i = 0; i < count; i++) {
            try {
                callback = mCallLogCallbacks.getBroadcastItem(i);
                if (callback != null) {
                    callback.onCallLogChanged(entries);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCallLogCallbacks.finishBroadcast();
    }


    /**
     * Assigned in start(); the explicit null initializers run before onCreate, so they cannot
     * overwrite those assignments.
     */
    private HandlerThread mListenerHandlerThread = null;
    /**
     * Every client-facing event in mInnerListner is posted through this handler.
     */
    private ListenerHandler mListenerHandler = null;

    /**
     * Non-static so it can call the service's broadcast methods. It runs on mListenerHandlerThread
     * and handles one message at a time in posting order, so each client sees events in the order
     * they were reported.
     */
    private class ListenerHandler extends Handler {
        /**
         * Codes 1 to 15 each map to exactly one broadcast method in handleMessage. They are
         * private to this handler and only used by mInnerListner.
         */
        private static final int MSG_CONNECTION_STATE_CHANGED = 1;
        private static final int MSG_CALL_STATE_CHANGED = 2;
        private static final int MSG_RING_START = 3;
        private static final int MSG_RING_STOP = 4;
        private static final int MSG_CALL_AUDIO_STATE_CHANGED = 5;
        private static final int MSG_BATTERY_LEVEL_CHANGED = 6;
        private static final int MSG_NETWORK_LEVEL_CHANGED = 7;
        private static final int MSG_MISSED_CALLS_COUNT_CHANGED = 8;
        private static final int MSG_CONTACT_SYNC_START = 9;
        private static final int MSG_CONTACT_COUNT_CHANGED = 10;
        private static final int MSG_CONTACT_SYNC_END = 11;
        private static final int MSG_CALL_LOG_SYNC_START = 12;
        private static final int MSG_CALL_LOG_COUNT_CHANGED = 13;
        private static final int MSG_CALL_LOG_SYNC_END = 14;
        private static final int MSG_CALL_LOG_CHANGED = 15;

        private ListenerHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTION_STATE_CHANGED:
                    // Payload is read back exactly as mInnerListner packed it: status in arg1,
                    // device in obj.
                    BTDevice device = (null == msg.obj) ? null : (BTDevice) msg.obj;
                    notifyAllClientCallbackRemoteDeviceConnectionStateChanged(device, msg.arg1);
                    break;
                case MSG_CALL_STATE_CHANGED:
                    BTCall call = (null == msg.obj) ? null : (BTCall) msg.obj;
                    notifyAllClientCallStateChanged(call);
                    break;
                case MSG_RING_START:
                    notifyAllClientRingStart();
                    break;
                case MSG_RING_STOP:
                    notifyAllClientRingStop();
                    break;
                case MSG_CALL_AUDIO_STATE_CHANGED:
                    notifyAllClientCallAudioStateChanged(msg.arg1);
                    break;
                case MSG_BATTERY_LEVEL_CHANGED:
                    notifyAllClientBatteryLevelChanged(msg.arg1);
                    break;
                case MSG_NETWORK_LEVEL_CHANGED:
                    notifyAllClientNetworkLevelChanged(msg.arg1);
                    break;
                case MSG_MISSED_CALLS_COUNT_CHANGED:
                    notifyAllClientMissedCallsCountChanged(msg.arg1);
                    break;
                case MSG_CONTACT_SYNC_START:
                    notifyAllClientContactSyncStart(msg.arg1);
                    break;
                // The braces scope contactEntries to this case.
                case MSG_CONTACT_COUNT_CHANGED: {
                    // Unchecked cast. Only onContactCountChanged posts this code, with a
                    // List<ContactEntry> in obj.
                    List<ContactEntry> contactEntries = (List<ContactEntry>) msg.obj;
                    notifyAllClientContactCountChanged(msg.arg1, contactEntries, msg.arg2);
                    break;
                }
                case MSG_CONTACT_SYNC_END:
                    notifyAllClientContactSyncEnd(msg.arg1, msg.arg2);
                    break;
                case MSG_CALL_LOG_SYNC_START:
                    notifyAllClientCallLogSyncStart(msg.arg1);
                    break;
                case MSG_CALL_LOG_COUNT_CHANGED: {
                    // Only onCallLogCountChanged posts this code, with a List<CallLogEntry> in
                    // obj.
                    List<CallLogEntry> callLogEntries = (List<CallLogEntry>) msg.obj;
                    notifyAllClientCallLogCountChanged(msg.arg1, callLogEntries, msg.arg2);
                    break;
                }
                case MSG_CALL_LOG_SYNC_END:
                    notifyAllClientCallLogSyncEnd(msg.arg1, msg.arg2);
                    break;
                case MSG_CALL_LOG_CHANGED:
                    // Set by onCallLogChanged.
                    List<CallLogEntry> changedCallLog = (List<CallLogEntry>) msg.obj;
                    notifyAllClientCallLogChanged(changedCallLog);
                    break;
                // Codes outside 1 to 15 are logged and ignored.
                default:
                    BTLog.w("ListenerHandler.handleMessage() default enter");
                    break;
            }
        }
    }

    /**
     * Writes diagnostics from the implementation, the call state handler and PbapManager, in that
     * order, skipping any that are null. After stop(), only PbapManager still writes.
     */
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (null != sIbtPhoneServiceImpl) {
            sIbtPhoneServiceImpl.dump(fd, writer, args);
        }
        if (null != mCallStateHandler) {
            mCallStateHandler.dump(fd, writer, args);
        }
        if (null != mPbapManager) {
            mPbapManager.dump(fd, writer, args);
        }
    }
}
