/*
 * Connects the Android Bluetooth hands-free client profile to the phone service. Call, connection
 * and audio requests go to a BluetoothHeadsetClient proxy for the first connected phone, and
 * profile broadcasts become listener callbacks. getInstance builds the one instance: the
 * constructor registers a broadcast receiver and requests the profile proxy, whose arrival or loss
 * is reported through onServiceReady. The receiver wraps each broadcast in a Message for mHandler,
 * so listener callbacks run on the handler's thread. When a phonebook or call-log pull ends, a
 * worker thread reads the system provider and posts a completion message back to the handler.
 */
package com.weltano.btproxy.service.qcom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadsetClient;
import android.bluetooth.BluetoothHeadsetClientCall;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;

import com.android.bluetooth.egar.IEgarBTClient;
import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTPhoneConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.phone.ContactEntry;
import com.weltano.btproxy.service.BTPhoneServiceInnerListener;
import com.weltano.btproxy.service.IBTPhoneServiceImpl;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Most call operations follow one pattern: fail fast if the profile proxy has not arrived, look up
 * the currently connected phone, turn its address into a BluetoothDevice, then delegate. Failed
 * int queries return Integer.MIN_VALUE and failed actions return false, so callers can tell a
 * failure apart from a real state or level of 0.
 */
public class BTPhoneQcomImpl implements IBTPhoneServiceImpl{

    /**
     * Kept for the whole life of the singleton; it is used for provider queries, the permission
     * check and BTCommunicationInstance lookups.
     */
    private Context mContext;
    private BroadcastReceiver mReceiver;
    private IntentFilter mIntentFilter;
    /**
     * Receives every callback, whether it comes from the profile proxy, the handler or a worker
     * thread's completion message; it is fixed by the first getInstance call.
     */
    private BTPhoneServiceInnerListener mListener;
    /**
     * volatile so that the double-checked locking in getInstance never exposes a partly built
     * instance to another thread.
     */
    private static volatile BTPhoneQcomImpl instance = null;

    private BluetoothAvrcpController mAvrcpCT;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every operation
     * checks it before delegating.
     */
    private BluetoothHeadsetClient mHeadsetClient;
    /**
     * Set from the first connected device when the proxy connects. The operations below do not
     * read it; they query the proxy again through getCurrentDevice.
     */
    private BluetoothDevice mDevice;

    /**
     * Remote vCard paths that arrive in the pull_path extra; pb selects the phonebook branch in
     * the handler, ich and mch mark the start and end of a call-log pull.
     */
    public static final String PB_PATH = "telecom/pb.vcf";
    public static final String ICH_PATH = "telecom/ich.vcf";
    public static final String OCH_PATH = "telecom/och.vcf";
    public static final String MCH_PATH = "telecom/mch.vcf";

    public static final int PB_TYPE = 4;
    public static final int ICH_TYPE = 1;
    public static final int OCH_TYPE = 2;
    public static final int MCH_TYPE = 3;

    /**
     * Values expected in the pull_state extra of ACTION_PULL_STATE; a broadcast without that extra
     * counts as DOWNLOAD_START.
     */
    public static final int DOWNLOAD_START  = 1;
    public static final int DOWNLOAD_END    = 2;
    public static final int DOWNLOADING     = 3;
    public static final int DOWNLOAD_ERROR  = -1;

    public static final String ACTION_PULL_STATE = "com.weltano.bluetooth.pull_state";

    /**
     * Extra keys that carry the phone's battery and signal values, both in ACTION_AG_EVENT
     * broadcasts and in the bundle returned by getCurrentAgEvents.
     */
    public static final String EXTRA_BATTERY_LEVEL              = "android.bluetooth.headsetclient.extra.BATTERY_LEVEL";
    public static final String EXTRA_NETWORK_SIGNAL_STRENGTH    = "android.bluetooth.headsetclient.extra.NETWORK_SIGNAL_STRENGTH";

    /**
     * Bundle keys for messages sent to mHandler; the three pull keys are also the extra names read
     * from the pull broadcast.
     */
    private static final String KEY_DEVICE          = "device";
    private static final String KEY_STATE           = "state";
    private static final String KEY_CALL            = "call";
    private static final String KEY_PULL_STATE      = "pull_state";
    private static final String KEY_PULL_PATH       = "pull_path";
    private static final String KEY_PULL_COUNT      = "pull_count";

    /**
     * Handler message codes: the 100 range covers pull progress and provider-read completion, and
     * the 1000 range mirrors headset client broadcasts.
     */
    public static final int MSG_PULL_STATE                      = 100;
    public static final int MSG_DATABASE_PHONEBOOK_OK           = 101;
    public static final int MSG_DATABASE_CALLLOG_OK             = 102;

    public static final int MSG_CONNECTION_STATE_CHANGED        = 1000;
    public static final int MSG_CALL_STATE_CHANGED              = 1001;
    public static final int MSG_AUDIO_STATE_CHANGED             = 1002;
    public static final int MSG_BATTARY_LEVEL_CHANGED           = 1003;
    public static final int MSG_NETWORK_LEVEL_CHANGED           = 1004;

    /**
     * Running totals of entries reported during a pull, changed only on the handler thread. The
     * listener is passed -1 rather than these values.
     */
    private int count_phonebook = 0;
    private int count_calllog   = 0;

    /**
     * Field initializers, mHandler among them, run before this body, so the handler already exists
     * when the receiver is registered. The receiver is registered before the adapter check, so
     * broadcasts are still delivered when no adapter exists; in that case mHeadsetClient stays
     * null and every operation reports failure.
     */
    private BTPhoneQcomImpl(Context context,BTPhoneServiceInnerListener listener){
        mContext = context;
        mReceiver = new BTPhoneQcomReceiver();
        mListener = listener;
        initFilter();
        context.registerReceiver(mReceiver, mIntentFilter);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == bluetoothAdapter) {
            BTLog.e("bluetoothAdapter is null!!!");
            return;
        }
        // The proxy arrives asynchronously, so methods called before onServiceConnected find
        // mHeadsetClient null and fail.
        bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mHeadsetClient = (BluetoothHeadsetClient)proxy;
                List<BluetoothDevice> connectedDevices = mHeadsetClient.getConnectedDevices();
                if (BTProxyUtils.listNotEmpty(connectedDevices)) {
                    // Only the first connected device is kept; with several phones connected, the
                    // others are ignored here and in getCurrentDevice.
                    mDevice = connectedDevices.get(0);
                }

                mListener.onServiceReady(true);
            }
            @Override
            public void onServiceDisconnected(int profile) {
                mHeadsetClient = null;

                mListener.onServiceReady(false);
            }
        }, BluetoothProfile.HEADSET_CLIENT);
    }

    private  void initFilter(){
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ACTION_PULL_STATE);
        mIntentFilter.addAction(BluetoothHeadsetClient.ACTION_CONNECTION_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothHeadsetClient.ACTION_CALL_CHANGED);
        mIntentFilter.addAction(BluetoothHeadsetClient.ACTION_AUDIO_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothHeadsetClient.ACTION_AG_EVENT);
    }

    /**
     * The context and listener of the first call build the instance; arguments passed on later
     * calls are ignored and the existing instance is returned.
     */
    public static BTPhoneQcomImpl getInstance(Context context, BTPhoneServiceInnerListener listener) {
        if (instance == null) {
            synchronized (BTPhoneQcomImpl.class) {
                if (instance == null) {
                    instance = new BTPhoneQcomImpl(context,listener);
                }
            }
        }

        return instance;
    }

    private boolean isServiceConnected() {
        return true;
    }

    @Override
    public boolean connectDevice(BTDevice btDevice) {
        BTLog.i("Enter" + btDevice);
        if (null == mHeadsetClient) {
            BTLog.e("connectDevice() fail because mHeadsetClient is null!");
            return false;
        }

        if (null == btDevice) {
            BTLog.e("connectDevice() fail because device is null!");
            return false;
        }

        // getRemoteDevice builds a device object from the stored address; the device does not have
        // to be connected for the lookup.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btDevice.getAddr());
        return mHeadsetClient.connect(device);
    }

    @Override
    public boolean disconnectDevice(BTDevice btDevice) {
        BTLog.i("Enter" + btDevice);
        if (null == mHeadsetClient) {
            BTLog.e("disconnectDevice() fail because mHeadsetClient is null!");
            return false;
        }

        if (null == btDevice) {
            BTLog.e("disconnectDevice() fail because device is null!");
            return false;
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btDevice.getAddr());
        return mHeadsetClient.disconnect(device);
    }

    @Override
    public int getLocalBTConnectionState(){
        // With no connected phone this returns Integer.MIN_VALUE rather than a disconnected state
        // value.
        BTDevice btDevice = getCurrentDevice();
        if (null == btDevice) {
            return Integer.MIN_VALUE;
        }

        return getRemoteDeviceConnectionState(btDevice);
    }

    @Override
    public int getRemoteDeviceConnectionState(BTDevice btDevice) {
        BTLog.i("Enter" + btDevice);
        if (mHeadsetClient == null) {
            BTLog.e("getLocalBTConnectionState() fail because mHeadsetClient is null!");
            return Integer.MIN_VALUE;
        }

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btDevice.getAddr());
        return mHeadsetClient.getConnectionState(device);
    }

    @Override
    public BTDevice getCurrentDevice(){
        BTLog.i("Enter");
        if (mHeadsetClient == null) {
            BTLog.e("getCurrentDevice() fail because mHeadsetClient is null!");
            return null;
        }
        List<BluetoothDevice> devices = mHeadsetClient.getConnectedDevices();
        if (BTProxyUtils.listNotEmpty(devices)) {
            return new BTDevice(devices.get(0).getName(), devices.get(0).getAddress());
        }

        return null;
    }

    @Override
    public int getBatteryLevel(){
        BTLog.i("Enter");
        if (null == mHeadsetClient) {
            BTLog.e("getBatteryLevel() fail because mHeadsetClient is null!");
            return Integer.MIN_VALUE;
        }
        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("getBatteryLevel() fail because currentDevice is null!");
            return Integer.MIN_VALUE;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        Bundle bundle = mHeadsetClient.getCurrentAgEvents(bluetoothDevice);
        return bundle.getInt(EXTRA_BATTERY_LEVEL, 0);
    }

    @Override
    public int getSignalLevel() {
        BTLog.i("Enter");
        if (null == mHeadsetClient) {
            BTLog.e("getSignalLevel() fail because mHeadsetClient is null!");
            return Integer.MIN_VALUE;
        }
        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("getSignalLevel() fail because currentDevice is null!");
            return Integer.MIN_VALUE;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        Bundle bundle = mHeadsetClient.getCurrentAgEvents(bluetoothDevice);
        return bundle.getInt(EXTRA_NETWORK_SIGNAL_STRENGTH, 0);
    }

    @Override
    public String getRemotePhoneNumber(){
        String ret = null;
        BTLog.d("ret=" + ret);
        return ret;
    }

    @Override
    public List<BTCall> getCurrentCalls() {
        BTLog.i("Enter");
        if (mHeadsetClient == null) {
            BTLog.e("getCurrentCalls() fail because mHeadsetClient is null!");
        }
        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("getAudioState() fail because currentDevice is null!");
            return null;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        List<BluetoothHeadsetClientCall> tempCalls = mHeadsetClient.getCurrentCalls(bluetoothDevice);
        if (!BTProxyUtils.listNotEmpty(tempCalls)) {
            BTLog.e("BT");
            return null;
        }

        List<BTCall> calls = new ArrayList<>();
        for (BluetoothHeadsetClientCall call : tempCalls) {
            BTCall btCall = new BTCall(call.getId(), call.getState(), call.getNumber(), call.isOutgoing());
            calls.add(btCall);
        }

        return calls;
    }

    @Override
    public boolean dial(String num) {
        BTLog.i("Enter num" + num);
        if (mHeadsetClient == null) {
            BTLog.e("dial() fail because mHeadsetClient is null!");
            return false;
        }
        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("dial() fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.dial(bluetoothDevice, num);
    }

    @Override
    public boolean redial() {
        BTLog.i("Enter");
        if (mHeadsetClient == null) {
            BTLog.e("redial() fail because mHeadsetClient is null!");
            return false;
        }
        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("redial() fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.redial(bluetoothDevice);
    }

    @Override
    public boolean acceptCall(){
        // The default accept uses FLAG_ACCEPT_TERMINATE; acceptCallWithFlag lets callers pick
        // another handling of an existing call.
        return acceptCallWithFlag(BTPhoneConstants.FLAG_ACCEPT_TERMINATE);
    }

    @Override
    public boolean acceptCallWithFlag(int flag) {
        BTLog.i("Enter flag:" + flag);
        if (null == mHeadsetClient) {
            BTLog.e("acceptCall() fail because mHeadsetClient is null!");
            return false;
        }
        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("acceptCall() fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.acceptCall(bluetoothDevice, flag);
    }

    @Override
    public boolean holdCall() {
        BTLog.i("Enter");
        if (null == mHeadsetClient) {
            BTLog.e("holdCall() fail because mHeadsetClient is null!");
            return false;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("holdCall() fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.holdCall(bluetoothDevice);
    }

    @Override
    public boolean rejectCall() {
        BTLog.i("Enter");
        if (mHeadsetClient == null) {
            BTLog.e("rejectCall() fail because mHeadsetClient is null!");
            return false;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("rejectCall() fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.rejectCall(bluetoothDevice);
    }

    @Override
    public boolean sendDTMF(String dtmf) {
        BTLog.i("Enter dtmf:" + dtmf);
        if (mHeadsetClient == null) {
            BTLog.e("sendDTMF() fail because mHeadsetClient is null!");
            return false;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("sendDTMF() fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.sendDTMF(bluetoothDevice, dtmf.getBytes()[0]);
    }

    @Override
    public boolean terminateCall() {
        // Delegates with call id 0.
        return terminateCallById(0);
    }

    @Override
    public boolean terminateCallById(int id) {
        BTLog.i("Enter id" + id);
        if (mHeadsetClient == null) {
            BTLog.e("fail because mHeadsetClient is null!");
            return false;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("fail because currentDevice is null!");
            return false;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.terminateCall(bluetoothDevice, id);
    }

    @Override
    public int getStreamType(){
        int ret = Integer.MIN_VALUE;
        BTLog.d("ret=" + ret);
        return ret;
    }

    @Override
    public boolean setStreamType(int streamType){
        boolean ret = false;
        BTLog.d("streamType=" + streamType + ", ret=" + ret);
        return ret;
    }

    @Override
    public boolean connectAudio() {
        BTLog.i("Enter");
        if (null == mHeadsetClient) {
            BTLog.e("connectAudio() fail because mHeadsetClient is null!");
            return false;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("connectAudio() fail because currentDevice is null!");
            return false;
        }
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());

        return mHeadsetClient.connectAudio();
    }

    @Override
    public boolean disconnectAudio() {
        BTLog.i("Enter");
        if (null == mHeadsetClient) {
            BTLog.e("disconnectAudio() fail because mHeadsetClient is null!");
            return false;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("disconnectAudio() fail because currentDevice is null!");
            return false;
        }
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());

        return mHeadsetClient.disconnectAudio();
    }

    @Override
    public int getAudioState() {
        BTLog.i("Enter");
        if (null == mHeadsetClient) {
            BTLog.e("getAudioState() fail because mHeadsetClient is null!");
            return Integer.MIN_VALUE;
        }

        BTDevice device = getCurrentDevice();
        if (null == device) {
            BTLog.e("getAudioState() fail because currentDevice is null!");
            return Integer.MIN_VALUE;
        }
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
        return mHeadsetClient.getAudioState(bluetoothDevice);
    }

    @Override
    public boolean downloadContact(int type) {
        BTLog.i("Enter");
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            communicationInstance.getEgarBTClient();
        }
        return false;
    }

    @Override
    public boolean downloadContactById(int pbContactId) {
        boolean ret = false;
        BTLog.d("downloadContactById(" + pbContactId + ") ret=" + ret);
        return ret;
    }

    @Override
    public boolean downloadCallLog(int type) {
        BTLog.i("Enter");
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null != communicationInstance) {
            communicationInstance.getEgarBTClient();
        }
        return false;
    }

    @Override
    public boolean cancelDownload(){
        boolean ret = false;
        BTLog.d("ret=" + ret);
        return ret;
    }

    @Override
    public boolean isRemoteInBandRingtoneSupport(){
        return false;
    }

    /**
     * Asks the remote client for its current task. Integer.MIN_VALUE stands for three cases: no
     * communication instance, no client, or a RemoteException during the call.
     */
    @Override
    public int getDownloadType() {
        BTLog.i("Enter");
        BTCommunicationInstance communicationInstance = BTCommunicationInstance.getBTCommunicationInstance(mContext);
        if (null == communicationInstance){
            return Integer.MIN_VALUE;
        } else {
            IEgarBTClient egarBTClient = communicationInstance.getEgarBTClient();
            if (null != egarBTClient) {
                try {
                    return egarBTClient.checkCurrentTask();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return Integer.MIN_VALUE;
                }
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }


    /**
     * Runs on the thread that delivers broadcasts for the registering context. Each case only
     * copies the intent's data into a message, so all listener work happens in mHandler.
     */
    public class BTPhoneQcomReceiver extends BroadcastReceiver{

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BTLog.i(action + "");
            if(action != null){
                if (ACTION_PULL_STATE.equals(action)) {
                    // A missing state defaults to DOWNLOAD_START and a missing count to 0, so a
                    // bare broadcast on the pb path resets the phonebook count.
                    int state = intent.getIntExtra(KEY_PULL_STATE, DOWNLOAD_START);
                    String path = intent.getStringExtra(KEY_PULL_PATH);
                    int count = intent.getIntExtra(KEY_PULL_COUNT, 0);
                    Message msgPullState = mHandler.obtainMessage(MSG_PULL_STATE);
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_PULL_STATE,state);
                    bundle.putString(KEY_PULL_PATH,path);
                    bundle.putInt(KEY_PULL_COUNT,count);
                    msgPullState.setData(bundle);
                    mHandler.sendMessage(msgPullState);
                }else if(BluetoothHeadsetClient.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
                    // The device and state are copied into a bundle; a missing state becomes
                    // STATE_DISCONNECTED.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Message msgConnection = mHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGED);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_DEVICE,device);
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    BTLog.i("connection state :" +  state);
                    bundle.putInt(KEY_STATE, state);
                    msgConnection.setData(bundle);
                    mHandler.sendMessage(msgConnection);
                }else if(BluetoothHeadsetClient.ACTION_CALL_CHANGED.equals(action)){
                    BluetoothHeadsetClientCall call = intent.getParcelableExtra(BluetoothHeadsetClient.EXTRA_CALL);
                    Message msgCall = mHandler.obtainMessage(MSG_CALL_STATE_CHANGED);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_CALL, call);
                    msgCall.setData(bundle);
                    mHandler.sendMessage(msgCall);
                }else if (BluetoothHeadsetClient.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BTPhoneConstants.STATE_AUDIO_DISCONNECTED);
                    // Audio, battery and network values travel as a boxed Integer in msg.obj
                    // rather than in a bundle; the handler unboxes them.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_AUDIO_STATE_CHANGED, Integer.valueOf(state)));
                }else if(BluetoothHeadsetClient.ACTION_AG_EVENT.equals(action)){
                    // When one AG event carries both extras, only the battery level is forwarded,
                    // because the signal check is in the else branch.
                    if(intent.hasExtra(EXTRA_BATTERY_LEVEL)){
                        int battary_level = intent.getIntExtra(EXTRA_BATTERY_LEVEL,0);
                        BTLog.i("battery_level->"+battary_level);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_BATTARY_LEVEL_CHANGED, Integer.valueOf(battary_level)));
                    }else if(intent.hasExtra(EXTRA_NETWORK_SIGNAL_STRENGTH)){
                        int network_level = intent.getIntExtra(EXTRA_NETWORK_SIGNAL_STRENGTH,0);
                        BTLog.i("networkd_level->"+network_level);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_LEVEL_CHANGED, Integer.valueOf(network_level)));
                    }
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, so
     * getInstance must be called on a thread that has one. Listener callbacks and both counters
     * are then confined to that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            switch (what) {
                case MSG_PULL_STATE:
                    BTLog.i("Enter100");
                    Bundle pull = msg.getData();
                    int state = pull.getInt(KEY_PULL_STATE);
                    String path = pull.getString(KEY_PULL_PATH);
                    int count = pull.getInt(KEY_PULL_COUNT);

                    // Phonebook example: START sets the count to 0, DOWNLOADING with count 50
                    // makes it 50, END with count 20 makes it 70 and starts the provider read. The
                    // listener only gets -1 progress ticks, and the final end callback comes later
                    // from MSG_DATABASE_PHONEBOOK_OK.
                    if(PB_PATH.equals(path)){
                        if(DOWNLOAD_START == state){
                            count_phonebook = 0;
                            // notify service to refresh process bar.
                            mListener.onOneContactSync(-1, null);
                        }else if(DOWNLOADING == state){
                            // notify service to refresh process bar.
                            count_phonebook += count;
                            mListener.onOneContactSync(-1, null);
                        }else if((DOWNLOAD_END == state)){
                            // notify service to refresh process bar.
                            count_phonebook += count;
                            mListener.onOneContactSync(-1, null);
                            //make data here.
                            checkPBData(READ_PHONEBOOK);
                        }else if(DOWNLOAD_ERROR == state){
                            // notify service to tell the error.
                            mListener.onContactSyncEnd(-1, -1);
                        }
                    }else if(ICH_PATH.equals(path) && DOWNLOAD_START == state){
                        // Only an ich START resets the call-log count and only an mch END starts
                        // the provider read, so a call-log pull is treated as running from ich to
                        // mch. Because these checks come after the pb branch, DOWNLOADING and
                        // DOWNLOAD_ERROR match any path other than pb.
                        count_calllog = 0;
                        // notify service to refresh process bar.
                        mListener.onOneCallLogSync(-1, null);
                    }else if(DOWNLOADING == state){
                        // notify service to refresh process bar.
                        count_calllog += count;
                        mListener.onOneCallLogSync(-1, null);
                    }else if(MCH_PATH.equals(path) && DOWNLOAD_END == state){
                        // notify service to refresh process bar.
                        count_calllog += count;
                        mListener.onOneCallLogSync(-1, null);
                        //make data here.
                        checkPBData(READ_CALLLOG);
                    }else if(DOWNLOAD_ERROR == state){
                        // notify service to tell the error.
                        mListener.onCallLogSyncEnd(-1, -1);
                    }
                    break;
                // Posted by the phonebook worker when its read finishes, even after an exception,
                // so the listener always gets an end callback once reading has started.
                case MSG_DATABASE_PHONEBOOK_OK:
                    BTLog.i("Enter101");
                    mListener.onContactSyncEnd(-1, -1);
                    break;
                case MSG_DATABASE_CALLLOG_OK:
                    BTLog.i("Enter102");
                    mListener.onCallLogSyncEnd(-1, -1);
                    break;
                case MSG_CONNECTION_STATE_CHANGED:
                    BTLog.i("Enter1000");
                    Bundle devicebundle = msg.getData();
                    BluetoothDevice bluetoothDevice = devicebundle.getParcelable(KEY_DEVICE);
                    int connectionState = devicebundle.getInt(KEY_STATE);
                    BTLog.i("receiver connectDevice state :" + connectionState);
                    // The BTDevice is rebuilt from the parcelled device; its name can be null when
                    // the adapter has no cached name.
                    mListener.onRemoteDeviceConnectionStateChanged(new BTDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress()), connectionState);
                    break;
                case MSG_CALL_STATE_CHANGED:
                    BTLog.i("Enter1001");
                    Bundle callBundle = msg.getData();
                    BluetoothHeadsetClientCall headsetClientCall = callBundle.getParcelable(KEY_CALL);
                    // The parcelled call is converted with the same field mapping that
                    // getCurrentCalls uses.
                    BTCall call = new BTCall(headsetClientCall.getId(), headsetClientCall.getState(), headsetClientCall.getNumber(), headsetClientCall.isOutgoing());
                    mListener.onCallStateChanged(call);
                    break;
                case MSG_AUDIO_STATE_CHANGED:
                    BTLog.i("Enter1002");
                    int audioState = (Integer)msg.obj;
                    mListener.onCallAudioStateChanged(audioState);
                    break;
                case MSG_BATTARY_LEVEL_CHANGED:
                    BTLog.i("Enter1003");
                    int batteryLevel = (Integer)msg.obj;
                    mListener.onBatteryLevelChanged(batteryLevel);
                    break;
                case MSG_NETWORK_LEVEL_CHANGED:
                    BTLog.i("Enter1004");
                    int networkLevel = (Integer)msg.obj;
                    mListener.onNetWorkLevelChanged(networkLevel);
                    break;
                default:
                    break;
            }
        }
    };

    private static final int READ_PHONEBOOK = 1;
    private static final int READ_CALLLOG = 2;
    /**
     * Each request starts a new thread, so two END broadcasts in a row start two independent
     * reads, each of which posts its own completion message.
     */
    private void checkPBData(int path_type){
        TaskRunnable runnable = new TaskRunnable(path_type);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Carries the read type into the worker thread. It reaches the handler only through mHandler
     * messages, which bring completion back to the handler's thread.
     */
    class TaskRunnable implements Runnable{
        int type;

        public TaskRunnable(int path_type) {
            BTLog.i("TaskRunnable will pull " + path_type);
            this.type = path_type;
        }

        @Override
        public void run() {
            switch (type) {
                case READ_PHONEBOOK:
                    doGetPbData();
                    break;
                case READ_CALLLOG:
                    doGetCallLogs();
                    break;
                default:
                    BTLog.e("TaskRunnable path is error " + type);
                    break;
            }
        }

        /**
         * Reads every row of the system phone-number table, giving one entry per number; a contact
         * with two numbers yields two entries.
         */
        private void doGetPbData(){
            List<ContactEntry> list = new ArrayList<>();
            Cursor cursor = mContext.getContentResolver().query(Phone.CONTENT_URI,null,null,null,null);
            try {
                while (cursor.moveToNext()) {
                    String name = "";
                    String number = "";
                    // Rows without a number are skipped. A row with number "123" and no display
                    // name gets the name "123".
                    if (cursor.isNull(cursor.getColumnIndex(Phone.NUMBER))) {
                        BTLog.i("number is null !!!");
                        continue;
                    }
                    number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    if (cursor.isNull(cursor.getColumnIndex(Phone.DISPLAY_NAME))) {
                        name = number;
                    } else {
                        name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    }

                    ContactEntry entry = new ContactEntry();
                    entry.setNumber(number);
                    entry.setName(name);
                    BTLog.i(entry.toString());
                    list.add(entry);
                }
                // close runs only when the loop finishes; after an exception the catch returns
                // without closing, and finally still posts the message.
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // the sync end is reported even when reading fails
                mHandler.sendMessage(mHandler.obtainMessage(MSG_DATABASE_PHONEBOOK_OK,list));
            }
        }

        /**
         * Reads the whole system call log in the provider's default order and posts the collected
         * list to the handler.
         */
        private void doGetCallLogs(){
            String number;
            long timestamp = 0;
            String name;
            int type;
            long duration;
            ArrayList<CallLogEntry> list = new ArrayList<>();
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = CallLog.Calls.CONTENT_URI;
            // Without READ_CALL_LOG the read is skipped but the empty list is still posted, so the
            // listener gets its call-log end callback either way.
            if (ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_CALL_LOG") !=
                    PackageManager.PERMISSION_GRANTED){
                BTLog.e("Don`t have READ_CALL_LOG permission");
                // the sync end is reported even when the call log can't be read
                mHandler.sendMessage(mHandler.obtainMessage(MSG_DATABASE_CALLLOG_OK,list));
                return;
            }
            Cursor cursor = resolver.query(uri, null, null, null, null);
            while (cursor.moveToNext()){
                // The columns are found by name on each row. Number, timestamp, cached name and
                // call type are copied into the entry.
                number			= cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                timestamp 		= cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                name			= cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                duration		= cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                type			= cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

                CallLogEntry bean = new CallLogEntry();
                bean.setTimestamp(timestamp);
                bean.setNumber(number);
                bean.setName(name);
                bean.setType(type);
                BTLog.i(bean.toString());
                list.add(bean);
            }
            cursor.close();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DATABASE_CALLLOG_OK,list));
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {

    }
}
