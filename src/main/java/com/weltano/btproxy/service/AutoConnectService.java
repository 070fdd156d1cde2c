/*
 * Keeps a Bluetooth remote connected by retrying a connect to a ranked list of bonded devices
 * every ten seconds, while the global "bt_auto_connect" setting is on, the temp
 * "androidaudio_state" setting is off and no user disconnect is on hold. Listener callbacks from
 * BTDeviceService, the two settings observers and the public connectByUser and disconnectByUser
 * calls each turn their input into a message for CycleHandler, so state changes run one at a time
 * on the handler's thread. The handler rebuilds mListTargetDevices from the bonded list and the
 * history in AutoConnectDBAdapter. On each tick, handleTargetDevice picks the next entry and
 * connectRemoteDevice asks BTDeviceService to connect it. The same history drives bond trimming in
 * limitBondedDevices, and onCreate must run first because it opens the adapter and sets the static
 * instance.
 */
package com.weltano.btproxy.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.service.db.AutoConnectBTDevice;
import com.weltano.btproxy.service.db.AutoConnectDBAdapter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Runs only as a started service; other components reach it through getAutoConnectService, which
 * returns null before onCreate and after onDestroy.
 */
public class AutoConnectService extends Service {

    /**
     * Delay in milliseconds between attempts: each MSG_INTERVAL_CHECK reschedules itself 10 000 ms
     * later while its conditions hold.
     */
    private static final int INTERVAL_TIME = 10 * 1000;
    /**
     * Caps the rotation in handleTargetDevice, so only the top three ranked devices are ever
     * tried.
     */
    public static final int MAX_TARGET_DEVICES = 3;
    /**
     * Set in onCreate and cleared in onDestroy, so callers of getAutoConnectService must handle
     * null.
     */
    private static AutoConnectService sAutoConnectService = null;
    /**
     * Opened in onCreate, then closed and nulled in onDestroy; every history query and update goes
     * through it, so these methods need the service to be created.
     */
    private AutoConnectDBAdapter mAutoConnectDBAdapter = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound.
        return null;
    }

    public static AutoConnectService getAutoConnectService() {
        return sAutoConnectService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BTLog.i("Enter");
        // The static instance is set before anything is queued, so other components can reach the
        // service as soon as it exists.
        sAutoConnectService = this;
        mAutoConnectDBAdapter = new AutoConnectDBAdapter(sAutoConnectService);
        // The adapter is opened before MSG_INTT is queued because that message reads and writes
        // the history table.
        mAutoConnectDBAdapter.open();
        // Setup is deferred to the handler so it runs through the same queue as every later event.
        mHandler.sendEmptyMessage(CycleHandler.MSG_INTT);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BTLog.i("Enter");
        sAutoConnectService = null;
        // The listener and observers are removed before the queue is purged, so they stop posting
        // new messages.
        BTDeviceService.getBTDeviceService().removeInnerListener(mListener);
        BTSettingsUtils.unregisterContentObserver(mAutoConnectObServer);
        BTSettingsUtils.unregisterContentObserver(mAndroidAutoConnectObServer);
        // Passing null removes every pending message and callback, including the scheduled
        // interval check.
        mHandler.removeCallbacksAndMessages(null);
        // Closed after the queue purge, so no queued message reaches the adapter afterwards.
        mAutoConnectDBAdapter.close();
        mAutoConnectDBAdapter = null;
    }

    /**
     * Addresses of the bonded devices seen by the last refreshTargetList; isBondedDevicesChanged
     * compares new lists against it.
     */
    private List<String> mBondedDevicesBack = new ArrayList<String>();

    /**
     * Ranked connect candidates, cleared and rebuilt by refreshTargetList; handleTargetDevice
     * reads it by mIndex.
     */
    private List<AutoConnectBTDevice> mListTargetDevices = new ArrayList<AutoConnectBTDevice>();

    private AutoConnectListener mListener = new AutoConnectListener();
    /**
     * Device the user last connected, stamped with the connect time; refreshTargetList moves it to
     * the front when that time is newer than the stored last-connected device.
     */
    private AutoConnectBTDevice mLastConnectDeviceByUser = null;
    /**
     * While non-null, this device is dropped from the targets and the interval check stays idle;
     * it is cleared by a remote connect, a Bluetooth enable change or a user connect.
     */
    private AutoConnectBTDevice mLastDisconnectDeviceByUser = null;
    /**
     * Last device reported by any connection state change; limitBondedDevices never unbonds it.
     */
    private BTDevice mCurrentOperationBTDevice = null;

    /**
     * Serializes every event on one queue; each case updates the shared fields and decides whether
     * to cancel, restart or keep the MSG_INTERVAL_CHECK timer.
     */
    private class CycleHandler extends Handler {
        /**
         * The listener, observers and public entry points remove any pending message with the same
         * code before posting, so a burst of events collapses into one.
         */
        private static final int MSG_INTT = 0x01;
        private static final int MSG_INTERVAL_CHECK = 0x02;
        private static final int MSG_AUTO_CONNECT_STATE_CHANGED = 0x03;
        private static final int MSG_BT_ENABLED_CHANGED = 0x04;
        private static final int MSG_BOND_STATE_CHANGED = 0x05;
        private static final int MSG_BONDED_DEVICES_CHANGED = 0x06;
        private static final int MSG_LAST_CONNECT_DEVICE_BY_USER = 0x07;
        private static final int MSG_LAST_DISCONNECT_DEVICE_BY_USER = 0x08;
        private static final int MSG_REMOTE_DEVICE_CONNECTED = 0x09;
        private static final int MSG_REMOTE_DEVICE_DISCONNECTED = 0x0A;
        private static final int MSG_ANDROID_AUTO_CONNECT_STATE_CHANGED = 0x0B;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INTT:
                    BTLog.i("CycleHandler.MSG_INTT");
                    // Startup syncs the history with the bonded list: new bonds are added, rows
                    // for devices no longer bonded are deleted, and then the targets are ranked.
                    List<BTDevice> bondedDevices = BTDeviceService.getBTDeviceService().getBondedDevices();
                    addAutoConnectBTDevicesWhenBonded(bondedDevices);
                    removeNoInBondedDevices(bondedDevices);
                    // Besides ranking, this records the bonded addresses that later change checks
                    // compare against.
                    refreshTargetList();

                    BTDeviceService btDeviceService = BTDeviceService.getBTDeviceService();

                    if (null != btDeviceService) {
                        btDeviceService.addInnerListener(mListener);
                    }

                    // The observer only posts a message, so a change to this setting is handled on
                    // the queue like any other event.
                    BTSettingsUtils.registerContentObserver(BTSettingsUtils.getGlobalUri("bt_auto_connect"),
                            mAutoConnectObServer);

                    // Any value other than 1 leaves auto connect off, including an absent setting,
                    // which reads as the default 0.
                    mAutoOn = (BTSettingsUtils.getGlobalInt("bt_auto_connect", 0) == 1);

                    BTSettingsUtils.registerContentObserver(BTSettingsUtils.getTempUri("androidaudio_state"),
                            mAndroidAutoConnectObServer);

                    // A value of 1 keeps the check loop idle while another audio connection is
                    // active.
                    mIsAndroidAutoConnected = (BTSettingsUtils.getTempInt("androidaudio_state", 0) == 1);

                    // The loop starts only when all three conditions hold; otherwise it waits for
                    // a later event, such as the setting turning on, to start it.
                    if (mAutoOn && !mIsAndroidAutoConnected && null == mLastDisconnectDeviceByUser) {
                        mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    }

                    break;
                case MSG_INTERVAL_CHECK:
                    // Cleared first, so a check that runs early (for example one posted by a
                    // settings change) leaves exactly one pending check after it reschedules.
                    mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    int btEnableState = BTDeviceService.getBTDeviceService().getBTEnableState();
                    // With Bluetooth not on, the loop stops without rescheduling;
                    // MSG_BT_ENABLED_CHANGED restarts it when the adapter reaches STATE_ON.
                    if (BluetoothAdapter.STATE_ON != btEnableState) {
                        BTLog.w("CycleHandler.MSG_INTERVAL_CHECK btEnableState=" + btEnableState +
                                DescribeUtils.getBTEnableStateDescribe(btEnableState) + ", so break!!!");
                        break;
                    }

                    if (mAutoOn && !mIsAndroidAutoConnected && null == mLastDisconnectDeviceByUser) {
                        int connectionState = BTDeviceService.getBTDeviceService().getLocalBTConnectionState();
                        BTLog.d("CycleHandler.MSG_INTERVAL_CHECK mAutoOn=" + mAutoOn +
                                ", connectionState=" + connectionState + DescribeUtils.getConnectionDescribe(connectionState));
                        // A connect is tried only when the local side reports no connection; in
                        // any other state the tick only reschedules.
                        if (BluetoothProfile.STATE_DISCONNECTED == connectionState) {
                            // The order matters: handleTargetDevice sets mTarget, which
                            // connectRemoteDevice then uses.
                            handleTargetDevice();
                            connectRemoteDevice();
                        }

                        // Rescheduled while the conditions hold, so a failed connect leads to the
                        // next candidate 10 s later; MSG_REMOTE_DEVICE_CONNECTED cancels this.
                        mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    } else {
                        // Nothing is rescheduled here, so the loop stays dormant until an event
                        // restarts it.
                        BTLog.d("CycleHandler.MSG_INTERVAL_CHECK mAutoOn=" + mAutoOn);
                    }

                    break;
                case MSG_AUTO_CONNECT_STATE_CHANGED:
                    // The setting is re-read rather than taken from the observer; here any nonzero
                    // value counts as on.
                    int autoConnectState = BTSettingsUtils.getGlobalInt("bt_auto_connect", 0);
                    BTLog.i("CycleHandler.MSG_AUTO_CONNECT_STATE_CHANGED autoConnectState=" + autoConnectState);
                    if (autoConnectState == 0) {
                        mAutoOn = false;
                        mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    } else {
                        mAutoOn = true;
                        mHandler.removeMessages(MSG_INTERVAL_CHECK);
                        // Posted with no delay, so turning the feature on runs a check at once,
                        // which still tests Bluetooth state and the other conditions.
                        mHandler.sendEmptyMessage(MSG_INTERVAL_CHECK);
                    }

                    break;
                case MSG_BT_ENABLED_CHANGED:
                    // The new adapter state arrives in arg1.
                    int newEnableState = msg.arg1;
                    BTLog.d("CycleHandler.MSG_INTERVAL_CHECK btEnableState=" + newEnableState +
                            DescribeUtils.getBTEnableStateDescribe(newEnableState));
                    // Every enable change forgets the user disconnect, so after Bluetooth restarts
                    // that device can be tried again.
                    mLastDisconnectDeviceByUser = null;
                    if (BluetoothAdapter.STATE_ON == newEnableState) {
                        // The rotation restarts at the top-ranked device of a freshly rebuilt
                        // list.
                        mIndex = 0;
                        refreshTargetList();
                        mHandler.removeMessages(MSG_INTERVAL_CHECK);
                        // The first attempt after Bluetooth turns on comes one interval later.
                        mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    } else {
                        mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    }

                    break;
                case MSG_BOND_STATE_CHANGED:
                    BTLog.d("CycleHandler.MSG_BOND_STATE_CHANGED");
                    // The callback carries no list, so the current bonded list is fetched here.
                    List<BTDevice> currentBondedDevices = BTDeviceService.getBTDeviceService().getBondedDevices();
                    // Compared with the addresses saved by the last refreshTargetList; an
                    // unchanged set ends here without touching the timer.
                    if (!isBondedDevicesChanged(currentBondedDevices)) {
                        break;
                    }

                    // Only additions are written to history on this path; unbonded devices stay in
                    // history but drop out of the targets, because refreshTargetList starts from
                    // the bonded list.
                    addAutoConnectBTDevicesWhenBonded(currentBondedDevices);
                    mIndex = 0;
                    refreshTargetList();
                    mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    break;
                case MSG_BONDED_DEVICES_CHANGED:
                    @SuppressWarnings("unchecked")
                    List<BTDevice> reportedBondedDevices = (List<BTDevice>) msg.obj;
                    BTLog.d("CycleHandler.MSG_BONDED_DEVICES_CHANGED bondedDevices.size()=" +
                            (null == reportedBondedDevices ? null : reportedBondedDevices.size()));
                    if (!isBondedDevicesChanged(reportedBondedDevices)) {
                        break;
                    }

                    // refreshTargetList fetches the bonded list from BTDeviceService again instead
                    // of using this reported one.
                    addAutoConnectBTDevicesWhenBonded(reportedBondedDevices);
                    mIndex = 0;
                    refreshTargetList();
                    mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    break;
                case MSG_LAST_CONNECT_DEVICE_BY_USER:
                    BTDevice userConnectedDevice = (BTDevice) msg.obj;
                    // The connect time recorded here decides whether this device outranks the
                    // stored last-connected device.
                    long time = System.currentTimeMillis();
                    // system clock looks unset, so place the time after the last connected device
                    if (time < 1514736000000L) {
                        AutoConnectBTDevice lastConnecetedDevice = mAutoConnectDBAdapter.getLastConnecetedDevice();
                        if (null != lastConnecetedDevice) {
                            // If the stored last connect time is T, the user's device gets T + 1,
                            // which passes the strictly-greater test in refreshTargetList and puts
                            // it first.
                            time = lastConnecetedDevice.getLastConnecetTime() + 1;
                        } else {
                            // With no history row at all, the floor constant itself is used.
                            time = 1514736000000L;
                        }
                    }

                    // Built with id -1 and a connect count of 0, with the timestamp as both
                    // last-connect and bonded time; it takes effect at the next refreshTargetList,
                    // since none runs here.
                    mLastConnectDeviceByUser = new AutoConnectBTDevice(-1, userConnectedDevice.getName(), userConnectedDevice.getAddr(),
                            0, time, time);

                    // A user connect lifts the hold a user disconnect put on the interval check;
                    // no check is scheduled here.
                    if (null != mLastDisconnectDeviceByUser) {
                        mLastDisconnectDeviceByUser = null;
                    }

                    BTLog.d("CycleHandler.MSG_LAST_CONNECT_DEVICE_BY_USER mLastConnectDeviceByUser=" +
                            mLastConnectDeviceByUser.toString());
                    break;
                case MSG_LAST_DISCONNECT_DEVICE_BY_USER:
                    int errCode = msg.arg1;
                    BTDevice userDisconnectedDevice = (BTDevice) msg.obj;
                    BTLog.d("CycleHandler.MSG_LAST_DISCONNECT_DEVICE_BY_USER errCode=" + errCode + ", device=" +
                            (null == userDisconnectedDevice ? null : userDisconnectedDevice.toString()));

                    // The timestamps are zero because only the address matters: refreshTargetList
                    // removes this device by address.
                    mLastDisconnectDeviceByUser = new AutoConnectBTDevice(-1, userDisconnectedDevice.getName(), userDisconnectedDevice.getAddr(),
                            0, 0L, 0L);

                    // The list is rebuilt without this device; the check scheduled here then finds
                    // the hold set, returns without connecting and does not reschedule.
                    mIndex = 0;
                    refreshTargetList();
                    mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    break;
                case MSG_REMOTE_DEVICE_CONNECTED:
                    BTDevice connectedDevice = (BTDevice) msg.obj;
                    BTLog.d("CycleHandler.MSG_REMOTE_DEVICE_CONNECTED device=" +
                            (null == connectedDevice ? null : connectedDevice.toString()));
                    mIndex = 0;
                    mLastDisconnectDeviceByUser = null;
                    // The connect is written to the database before the refresh, so the updated
                    // history shapes the new ranking.
                    mAutoConnectDBAdapter.updateLastConnecetedTime(connectedDevice);
                    refreshTargetList();
                    // While connected, the timer is cancelled and not rescheduled; a later remote
                    // disconnect restarts it.
                    mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    break;
                case MSG_REMOTE_DEVICE_DISCONNECTED:
                    BTLog.d("CycleHandler.MSG_REMOTE_DEVICE_DISCONNECTED");
                    // The timer restarts one interval out; the check itself decides whether a
                    // connect is still wanted.
                    mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    mHandler.sendEmptyMessageDelayed(MSG_INTERVAL_CHECK, INTERVAL_TIME);
                    break;
                case MSG_ANDROID_AUTO_CONNECT_STATE_CHANGED:
                    int androidAutoConnectState = BTSettingsUtils.getTempInt("androidaudio_state", 0);
                    BTLog.i("CycleHandler.MSG_ANDROID_AUTO_CONNECT_STATE_CHANGED " +
                            "androidAutoConnectState=" + androidAutoConnectState);
                    // The value 0 resumes checking at once, and any nonzero value pauses the loop.
                    if (androidAutoConnectState == 0) {
                        mIsAndroidAutoConnected = false;
                        mHandler.removeMessages(MSG_INTERVAL_CHECK);
                        mHandler.sendEmptyMessage(MSG_INTERVAL_CHECK);
                    } else {
                        mIsAndroidAutoConnected = true;
                        mHandler.removeMessages(MSG_INTERVAL_CHECK);
                    }

                    break;
                default:
                    BTLog.w("CycleHandler default!!!");
                    break;
            }
        }
    }

    private CycleHandler mHandler = new CycleHandler();
    /**
     * Position of the next target in the rotation; most events that rebuild the list reset it to
     * 0, so the top-ranked device is tried first.
     */
    private volatile int mIndex = 0;

    /**
     * Stores the device for the next attempt in mTarget and advances mIndex; with an empty list it
     * clears mTarget so that connectRemoteDevice does nothing.
     */
    private void handleTargetDevice() {
        if (null == mListTargetDevices || mListTargetDevices.isEmpty()) {
            BTLog.w("mListTargetDevices is empty!!!");
            mIndex = 0;
            mTarget = null;
            return;
        }

        // Advances through at most MAX_TARGET_DEVICES entries and then wraps. With 5 targets,
        // successive calls pick 0, 1, 2, 0, 1, 2.
        if (mIndex < mListTargetDevices.size() && mIndex < AutoConnectService.MAX_TARGET_DEVICES) {
            mTarget = mListTargetDevices.get(mIndex);
            mIndex++;
        } else {
            // Also reached when the list is shorter than the cap: with 2 targets the sequence is
            // 0, 1, 0, 1, because mIndex 2 fails the size test.
            mIndex = 0;
            mTarget = mListTargetDevices.get(mIndex);
            mIndex++;
        }

        BTLog.i("mTarget=" + mTarget);
    }

    /**
     * Written only by handleTargetDevice and read by connectRemoteDevice; the interval check calls
     * the two back to back.
     */
    private AutoConnectBTDevice mTarget = null;

    /**
     * Hands BTDeviceService a new BTDevice built from the target's name and address; the outcome
     * comes back through onRemoteDeviceConnectionStateChanged.
     */
    private void connectRemoteDevice() {
        if (null == mTarget) {
            BTLog.w("mTarget is null");
            return;
        }

        BTDeviceService.getBTDeviceService().connectDevice(
                new BTDevice(mTarget.getName(), mTarget.getAddr()));
    }

    /**
     * Each callback only logs and posts a message, so the work runs on the handler's thread; the
     * one exception is onRemoteDeviceConnectionStateChanged, which also writes
     * mCurrentOperationBTDevice directly.
     */
    private class AutoConnectListener extends BTDeviceServiceInnerListener {
        @Override
        public void onBondStateChanged(BTDevice device, int state) {
            BTLog.d("device=" + (null == device ? null : device.toString()) +
                    ", state=" + state + DescribeUtils.getBonedStateDescribe(state));

            // The device and state are not passed on; any bond change makes the handler compare
            // the full bonded list.
            mHandler.removeMessages(CycleHandler.MSG_BOND_STATE_CHANGED);
            mHandler.sendEmptyMessage(CycleHandler.MSG_BOND_STATE_CHANGED);
        }

        @Override
        public void onBondedDevicesChanged(List<BTDevice> bondedDevices) {
            BTLog.d("bondedDevices.size()=" + (null == bondedDevices ? null : bondedDevices.size()));
            // Replacing a pending message means only the most recently reported list is processed.
            mHandler.removeMessages(CycleHandler.MSG_BONDED_DEVICES_CHANGED);
            mHandler.sendMessage(mHandler.obtainMessage(CycleHandler.MSG_BONDED_DEVICES_CHANGED, bondedDevices));
        }

        @Override
        public void onBTEnableChanged(int state) {
            BTLog.d("state=" + state + DescribeUtils.getBTEnableStateDescribe(state));
            mHandler.removeMessages(CycleHandler.MSG_BT_ENABLED_CHANGED);
            // The state travels in arg1.
            mHandler.sendMessage(mHandler.obtainMessage(CycleHandler.MSG_BT_ENABLED_CHANGED, state, 0));
        }

        @Override
        public void onAclDisconnected(BTDevice device, int errCode) {
            BTLog.d("device=" + (null == device ? null : device.toString()) + ", errCode=" + errCode + DescribeUtils.getAclDisconnectedDescribe(errCode));
            // 19 and 22 are treated as a disconnect by the user
            if (19 == errCode || 22 == errCode) {
                // Any other code is ignored here, leaving the device among the targets.
                mHandler.removeMessages(CycleHandler.MSG_LAST_DISCONNECT_DEVICE_BY_USER);
                mHandler.sendMessage(mHandler.obtainMessage(CycleHandler.MSG_LAST_DISCONNECT_DEVICE_BY_USER, errCode,
                        0, device));
            }
        }

        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int state) {
            BTLog.d("device=" + (null == device ? null : device.toString()) + ", state=" + state + DescribeUtils.getConnectionDescribe(state));
            // Recorded for every state, so limitBondedDevices spares the device most recently
            // involved in a connection change.
            mCurrentOperationBTDevice = device;
            if (state == BluetoothProfile.STATE_CONNECTED) {
                mHandler.removeMessages(CycleHandler.MSG_REMOTE_DEVICE_CONNECTED);
                mHandler.sendMessage(mHandler.obtainMessage(CycleHandler.MSG_REMOTE_DEVICE_CONNECTED, device));
            } else if (BluetoothProfile.STATE_DISCONNECTED == state) {
                mHandler.removeMessages(CycleHandler.MSG_REMOTE_DEVICE_DISCONNECTED);
                mHandler.sendEmptyMessage(CycleHandler.MSG_REMOTE_DEVICE_DISCONNECTED);
            }
        }
    }

    /**
     * Watches the bt_auto_connect global setting; onChange ignores selfChange and lets the handler
     * re-read the value.
     */
    private class SettingAutoConnectObserver extends ContentObserver {

        public SettingAutoConnectObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeMessages(CycleHandler.MSG_AUTO_CONNECT_STATE_CHANGED);
            mHandler.sendEmptyMessage(CycleHandler.MSG_AUTO_CONNECT_STATE_CHANGED);
        }
    }

    private boolean mAutoOn = false;
    /**
     * The observer's own Handler uses the looper of the thread that constructs the service; its
     * onChange only forwards to mHandler.
     */
    private SettingAutoConnectObserver mAutoConnectObServer = new SettingAutoConnectObserver(new Handler());

    /**
     * Watches the androidaudio_state temp setting and forwards every change to mHandler, which
     * re-reads the value.
     */
    private class SettingAndroidAutoConnectObserver extends ContentObserver {

        public SettingAndroidAutoConnectObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mHandler.removeMessages(CycleHandler.MSG_ANDROID_AUTO_CONNECT_STATE_CHANGED);
            mHandler.sendEmptyMessage(CycleHandler.MSG_ANDROID_AUTO_CONNECT_STATE_CHANGED);
        }
    }

    /**
     * Set from the setting at startup and on each change; while true, the interval check neither
     * connects nor reschedules.
     */
    private boolean mIsAndroidAutoConnected = false;
    private SettingAndroidAutoConnectObserver mAndroidAutoConnectObServer = new SettingAndroidAutoConnectObserver(new Handler());

    /**
     * Writes the setting and the cached flag and always returns true; the loop itself starts from
     * MSG_AUTO_CONNECT_STATE_CHANGED when the observer reports the change, not from this method.
     */
    public synchronized boolean enableAutoConnect() {
        boolean ret = true;
        BTSettingsUtils.putGlobalInt("bt_auto_connect", 1);
        mAutoOn = true;
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * Always returns true; pending checks are cancelled only when the observer's message reaches
     * the handler, and a check that runs first already sees mAutoOn false.
     */
    public synchronized boolean disableAutoConnect() {
        boolean ret = true;
        BTSettingsUtils.putGlobalInt("bt_auto_connect", 0);
        mAutoOn = false;
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * Reads the cached flag without locking, so it can briefly differ from the setting until the
     * handler processes a change.
     */
    public boolean isAutoConnectOn() {
        BTLog.d("mAutoOn=" + mAutoOn);
        return mAutoOn;
    }

    /**
     * Ranks in steps: bonded devices filled in from history and sorted, then the stored
     * last-connected device forced to the front, then a newer user connect placed before it, then
     * the user-disconnected device removed.
     */
    private synchronized void refreshTargetList() {
        // Both lists are cleared first, so a null bonded list leaves them empty, which
        // isBondedDevicesChanged then reads as no bonds.
        mListTargetDevices.clear();
        mBondedDevicesBack.clear();
        List<BTDevice> bondedDevices = BTDeviceService.getBTDeviceService().getBondedDevices();
        if (null == bondedDevices) {
            return;
        }

        List<AutoConnectBTDevice> devices = new ArrayList<AutoConnectBTDevice>();
        List<AutoConnectBTDevice> historyDeviceList = mAutoConnectDBAdapter.getHistoryDeviceList();
        for (BTDevice device : bondedDevices) {
            mBondedDevicesBack.add(device.getAddr());
            AutoConnectBTDevice autoConnectBTDevice = new AutoConnectBTDevice();
            autoConnectBTDevice.setAddr(device.getAddr());
            autoConnectBTDevice.setName(device.getName());

            // A bonded device with no matching history row keeps the values of the no-argument
            // constructor.
            for (AutoConnectBTDevice historyDevice : historyDeviceList) {
                if (historyDevice.equals(device)) {
                    autoConnectBTDevice.setId(historyDevice.getId());
                    autoConnectBTDevice.setConnecetTimes(historyDevice.getConnecetTimes());
                    autoConnectBTDevice.setLastConnecetTime(historyDevice.getLastConnecetTime());
                    autoConnectBTDevice.setBondedTime(historyDevice.getBondedTime());
                }
            }

            devices.add(autoConnectBTDevice);
        }

        // More connects rank first; with equal counts the later last connect ranks first. For
        // example, counts 5 and 3 put the 5 first; with equal counts, times 100 and 200 put the
        // 200 device first.
        Collections.sort(devices, new Comparator<AutoConnectBTDevice>() {
            @Override
            public int compare(AutoConnectBTDevice btDevice1, AutoConnectBTDevice btDevice2) {
                int ret = btDevice2.getConnecetTimes() - btDevice1.getConnecetTimes();
                long diffTime = btDevice2.getLastConnecetTime() - btDevice1.getLastConnecetTime();
                return ret == 0 ? (diffTime >= 0 ? 1 : -1) : ret;
            }
        });

        for (int i = 0; i < devices.size(); i++) {
            BTLog.d("[" + i + "]=" + devices.get(i).toString());
        }

        // The stored last-connected device goes to the top whatever its count, and is added even
        // when it was not among the bonded devices.
        AutoConnectBTDevice lastConnectedDevice = mAutoConnectDBAdapter.getLastConnecetedDevice();
        if (null != lastConnectedDevice) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddr().equals(lastConnectedDevice.getAddr())) {
                    devices.remove(i);
                }
            }

            devices.add(0, new AutoConnectBTDevice(lastConnectedDevice.getId(),
                    lastConnectedDevice.getName(), lastConnectedDevice.getAddr(),
                    lastConnectedDevice.getConnecetTimes(), lastConnectedDevice.getLastConnecetTime(),
                    lastConnectedDevice.getBondedTime()));
        }

        // The user's connect wins only with a strictly later time; the clock fallback of stored
        // time plus one meets this test.
        if (null != mLastConnectDeviceByUser) {
            if (null == lastConnectedDevice ||
                    mLastConnectDeviceByUser.getLastConnecetTime() > lastConnectedDevice.getLastConnecetTime()) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getAddr().equals(mLastConnectDeviceByUser.getAddr())) {
                        devices.remove(i);
                    }
                }

                devices.add(0, new AutoConnectBTDevice(mLastConnectDeviceByUser));
            }
        }

        // Applied last, so the user-disconnected device is removed wherever the earlier steps
        // placed it.
        if (null != mLastDisconnectDeviceByUser) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddr().equals(mLastDisconnectDeviceByUser.getAddr())) {
                    devices.remove(i);
                }
            }
        }

        // mIndex is not reset here; the callers that need a restart reset it themselves.
        mListTargetDevices.addAll(devices);
    }

    /**
     * Compares by address with mBondedDevicesBack: a different size or any unseen address means
     * changed. Saved [A, B] against new [B, C] has the same size, but C is unseen, so the result
     * is true.
     */
    private boolean isBondedDevicesChanged(List<BTDevice> bondedDevices) {
        boolean isBondedDevicesChanged = false;
        if (null == bondedDevices) {
            if (0 != mBondedDevicesBack.size()) {
                isBondedDevicesChanged = true;
            }
        } else {
            if (bondedDevices.size() != mBondedDevicesBack.size()) {
                isBondedDevicesChanged = true;
            } else {
                for (BTDevice device : bondedDevices) {
                    if (!mBondedDevicesBack.contains(device.getAddr())) {
                        isBondedDevicesChanged = true;
                        break;
                    }
                }
            }
        }

        BTLog.d("isBondedDevicesChanged=" + isBondedDevicesChanged);
        return isBondedDevicesChanged;
    }

    /**
     * Only posts; the device joins the ranking at the next refreshTargetList on the handler.
     */
    public void connectByUser(BTDevice device) {
        BTLog.d("Enter");
        mHandler.removeMessages(CycleHandler.MSG_LAST_CONNECT_DEVICE_BY_USER);
        mHandler.sendMessage(mHandler.obtainMessage(CycleHandler.MSG_LAST_CONNECT_DEVICE_BY_USER, device));
    }

    /**
     * Posts code 22, one of the two codes onAclDisconnected treats as a user disconnect, so the
     * device is put on hold and the loop pauses.
     */
    public void disconnectByUser(BTDevice device) {
        BTLog.d("Enter");
        mHandler.removeMessages(CycleHandler.MSG_LAST_DISCONNECT_DEVICE_BY_USER);
        mHandler.sendMessage(mHandler.obtainMessage(CycleHandler.MSG_LAST_DISCONNECT_DEVICE_BY_USER,
                22, 0, device));
    }

    /**
     * Keeps at most 10 bonded devices: it returns the input unchanged up to 10, and otherwise
     * unbonds the surplus through BTDeviceService and returns the kept copies. With 13 bonded
     * devices, 3 are removed.
     */
    public List<BTDevice> limitBondedDevices(List<BTDevice> bondedDevices) {
        if (null == bondedDevices || bondedDevices.size() <= 10) {
            BTLog.w("bondedDevices is null or bondedDevices.size()=" +
                    (null == bondedDevices ? null : bondedDevices.size()) + " less than " + 10);
            return bondedDevices;
        }

        // A working copy, so the caller's list is not modified.
        List<BTDevice> devices = new ArrayList<BTDevice>();
        for (int i = 0; i < bondedDevices.size(); i++) {
            devices.add(new BTDevice(bondedDevices.get(i).getName(), bondedDevices.get(i).getAddr()));
        }

        List<BTDevice> removeBondedDevices = new ArrayList<BTDevice>();
        int removeBondedDevicesCount = bondedDevices.size() - 10;

        List<AutoConnectBTDevice> historyDeviceList = mAutoConnectDBAdapter.getHistoryDeviceList();
        // Oldest activity first: each row is ranked by the later of its last connect and bond
        // times, with fewer connects first on a tie. For example, last connect 50 and bonded 80
        // ranks as 80, which sorts after a row at 70.
        Collections.sort(historyDeviceList, new Comparator<AutoConnectBTDevice>() {
            @Override
            public int compare(AutoConnectBTDevice autoConnectBTDevice1, AutoConnectBTDevice autoConnectBTDevice2) {
                long lastConnecetTime1 = autoConnectBTDevice1.getLastConnecetTime() >=
                        autoConnectBTDevice1.getBondedTime() ? autoConnectBTDevice1.getLastConnecetTime() :
                        autoConnectBTDevice1.getBondedTime();
                long lastConnecetTime2 = autoConnectBTDevice2.getLastConnecetTime() >=
                        autoConnectBTDevice2.getBondedTime() ? autoConnectBTDevice2.getLastConnecetTime() :
                        autoConnectBTDevice2.getBondedTime();
                long compare = lastConnecetTime1 - lastConnecetTime2;
                int ret = autoConnectBTDevice1.getConnecetTimes() - autoConnectBTDevice2.getConnecetTimes();
                return (compare == 0) ? ret : ((compare > 0) ? 1 : -1);
            }
        });

        // Walks the history oldest first, removing the matching bonded device unless it is
        // mCurrentOperationBTDevice, and stops once the surplus count reaches zero.
        for (AutoConnectBTDevice historyDevice : historyDeviceList) {
            for (BTDevice device : devices) {
                if (device.getAddr().equals(historyDevice.getAddr()) &&
                        (null == mCurrentOperationBTDevice ||
                        !mCurrentOperationBTDevice.getAddr().equals(device.getAddr()))) {
                    removeBondedDevices.add(device);
                    // The break right after the removal leaves the for-each before its iterator is
                    // used again.
                    devices.remove(device);
                    removeBondedDevicesCount--;
                    break;
                }
            }

            if (removeBondedDevicesCount <= 0) {
                break;
            }
        }

        // remove the rest from the end of the list, sparing the device in current operation
        for (int i = removeBondedDevicesCount, last = devices.size() - 1; i > 0 && last >= 0; last--) {
            // Walks from the end, so removing the last element keeps lower indexes valid; a spared
            // device is skipped without decrementing i.
            BTDevice device = devices.get(last);
            if (null == mCurrentOperationBTDevice ||
                    !mCurrentOperationBTDevice.getAddr().equals(device.getAddr())) {
                removeBondedDevices.add(device);
                devices.remove(device);
                i--;
            }
        }

        // Bonds are removed only after the kept list is settled, so the returned list matches what
        // remains bonded.
        for (BTDevice btDevice : removeBondedDevices) {
            BTDeviceService.getBTDeviceService().removeBond(btDevice);
        }

        return devices;
    }

    /**
     * Writes to history only those bonded devices whose address has no history row yet; a null or
     * empty input does nothing.
     */
    public void addAutoConnectBTDevicesWhenBonded(List<BTDevice> bondedDevices) {
        if (null == bondedDevices || bondedDevices.size() == 0) {
            BTLog.w("bondedDevices.size()=" + (null == bondedDevices ? null : bondedDevices.size()));
            return;
        }

        List<BTDevice> devices = new ArrayList<BTDevice>();
        for (int i = 0; i < bondedDevices.size(); i++) {
            devices.add(new BTDevice(bondedDevices.get(i).getName(), bondedDevices.get(i).getAddr()));
        }

        List<AutoConnectBTDevice> historyDeviceList = mAutoConnectDBAdapter.getHistoryDeviceList();
        // Matched pairs are dropped from both lists, so each bonded address is matched at most
        // once and only unmatched devices remain.
        for (Iterator<AutoConnectBTDevice> autoConnectBTDevicesIterator = historyDeviceList.iterator();
             autoConnectBTDevicesIterator.hasNext(); ) {
            AutoConnectBTDevice historyDevice = autoConnectBTDevicesIterator.next();
            for (BTDevice device : devices) {
                if (historyDevice.getAddr().equals(device.getAddr())) {
                    // already in history, so not added again
                    autoConnectBTDevicesIterator.remove();
                    // The break right after the removal leaves the inner for-each before its
                    // iterator runs again.
                    devices.remove(device);
                    break;
                }
            }
        }

        if (devices.size() != 0) {// bonded devices not yet in history
            mAutoConnectDBAdapter.addAutoConnectBTDevicesWhenBonded(devices);
        }
    }

    /**
     * Deletes history rows whose address is not among the bonded devices; a null or empty input
     * deletes nothing, so an empty bond list never clears the history.
     */
    public void removeNoInBondedDevices(List<BTDevice> bondedDevices) {
        if (null == bondedDevices || bondedDevices.size() == 0) {
            BTLog.w("bondedDevices.size()=" + (null == bondedDevices ? null : bondedDevices.size()));
            return;
        }

        List<AutoConnectBTDevice> historyDeviceList = mAutoConnectDBAdapter.getHistoryDeviceList();
        if (0 == historyDeviceList.size()) {
            return;
        }

        List<BTDevice> devices = new ArrayList<BTDevice>();
        for (int i = 0; i < bondedDevices.size(); i++) {
            devices.add(new BTDevice(bondedDevices.get(i).getName(), bondedDevices.get(i).getAddr()));
        }

        // After the matches are dropped, historyDeviceList holds only rows with no bonded
        // counterpart.
        for (Iterator<AutoConnectBTDevice> autoConnectBTDevicesIterator = historyDeviceList.iterator();
             autoConnectBTDevicesIterator.hasNext(); ) {
            AutoConnectBTDevice historyDevice = autoConnectBTDevicesIterator.next();
            for (BTDevice device : devices) {
                if (historyDevice.getAddr().equals(device.getAddr())) {
                    // still bonded, so keep it in the history
                    autoConnectBTDevicesIterator.remove();
                    devices.remove(device);
                    break;
                }
            }
        }

        if (0 != historyDeviceList.size()) {// history devices no longer bonded
            mAutoConnectDBAdapter.deleteAutoConnectBTDevices(historyDeviceList);
        }
    }

    /**
     * Prints the constants, flags and target state for a service dump; it reads the fields on the
     * calling thread without going through the handler.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("INTERVAL_TIME=" + INTERVAL_TIME);
        writer.println("MAX_TARGET_DEVICES=" + MAX_TARGET_DEVICES);
        writer.println("mAutoOn=" + mAutoOn);
        writer.println("mIsAndroidAutoConnected=" + mIsAndroidAutoConnected);
        writer.println("mBondedDevicesBack=" + ((null == mBondedDevicesBack) ? null :
                BTProxyUtils.printList(mBondedDevicesBack)));
        writer.println("mListTargetDevices=" + BTProxyUtils.printList(mListTargetDevices));
        writer.println("mLastConnectDeviceByUser=" + ((null == mLastConnectDeviceByUser) ?
                null : mLastConnectDeviceByUser.toString()));
        writer.println("mLastDisconnectDeviceByUser=" + ((null == mLastDisconnectDeviceByUser) ?
                null : mLastDisconnectDeviceByUser.toString()));
        writer.println("mCurrentOperationBTDevice=" + ((null == mCurrentOperationBTDevice) ?
                null : mCurrentOperationBTDevice.toString()));
    }
}
