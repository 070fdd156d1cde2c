/*
 * Adapts the Bluetooth music service interface to a remote Bluetooth service reached through two
 * bound AIDL interfaces, one for A2DP audio and one for AVRCP remote control. The constructor
 * starts a private handler thread and posts an init message; that message binds both remote
 * services, and every command method returns false, Integer.MIN_VALUE or nothing until both
 * connections have arrived. Callbacks from the remote service arrive on binder threads and are
 * forwarded as messages to the handler thread, which maps remote state codes to platform values
 * and notifies the inner listener. The current song info and play position are shared state:
 * binder callbacks write them, the handler and getMusicSongInfo read them, and a disconnect clears
 * them.
 */
package com.weltano.btproxy.service.goc;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTMusicConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.music.BTMusicSongInfo;
import com.weltano.btproxy.service.BTMusicServiceInnerListener;
import com.weltano.btproxy.service.IBTMusicServiceImpl;
import com.nforetek.bt.aidl.INfCallbackA2dp;
import com.nforetek.bt.aidl.INfCallbackAvrcp;
import com.nforetek.bt.aidl.INfCommandA2dp;
import com.nforetek.bt.aidl.INfCommandAvrcp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * GOC蓝牙音乐相关Impl
 */

public class BTMusicGocImpl implements IBTMusicServiceImpl {

    /**
     * Volatile so the double-checked locking in getInstance cannot hand another thread a reference
     * to a partly constructed instance.
     */
    private static volatile BTMusicGocImpl mInstance = null; ///< 单例

    /**
     * Kept for the whole lifetime of the singleton because the handler thread uses it to start and
     * bind both remote services after the constructor has returned.
     */
    private Context mContext; ///< 上下文

    private HandlerThread mBTMusicImplHandlerThread = null; ///< Handler线程控制

    /**
     * Runs on mBTMusicImplHandlerThread; every listener notification and the AVRCP connect that
     * follows an A2DP connection go through it, so they are serialized on one thread.
     */
    private BTMusicImplHandler mBTMusicImplHandler = null; ///< 主Handler

    /**
     * Receives connection, play state and track info events, and is only ever called from the
     * handler thread.
     */
    private BTMusicServiceInnerListener mListener; ///< 内部监听器

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected; isServiceConnected
     * checks it together with mINfCommandAvrcp.
     */
    private INfCommandA2dp mINfCommandA2dp = null; ///<  aidl接口命令集

    /**
     * Same lifecycle as mINfCommandA2dp but for the AVRCP binding, and it is used by the transport
     * commands play, pause, next and prev.
     */
    private INfCommandAvrcp mINfCommandAvrcp = null; ///<  aidl接口命令集

    private boolean mIsAvrcp13Supported = false; ///< 是否支持1.3协议

    private boolean mIsAvrcp14Supported = false; ///< 是否支持1.4协议

    /**
     * Stays null until the first metadata callback and goes back to null when A2DP reports
     * anything other than connecting, connecting or disconnecting states; after creation it is
     * updated in place rather than replaced.
     */
    private BTMusicSongInfo mBTMusicSongInfo = null; ///< 音乐信息

    /**
     * Written by retAvrcp13PlayStatus even when no song info exists yet, so a song info created
     * later by the metadata callback starts at this position.
     */
    private long mPosition = 0; ///< 音乐位置

    /**
     *  通过类单例获取类实例
     *  @param context 上下文
     *  @param listener 内部监听器
     *  @return BTMusicGocImpl 该类实例
     **/
    public static BTMusicGocImpl getInstance(Context context, BTMusicServiceInnerListener listener) {
        // The first unsynchronized check avoids taking the lock on every call once the instance
        // exists; the second check inside the lock stops two racing first callers from building
        // two instances.
        if (null == mInstance) {
            synchronized (BTMusicGocImpl.class) {
                if (null == mInstance) {
                    // Only the first caller's context and listener are stored; later calls return
                    // this instance and do not use their own arguments.
                    mInstance = new BTMusicGocImpl(context, listener);
                }
            }
        }
        return mInstance;
    }

    /**
     *  构造函数执行函数
     *  @param context 上下文
     *  @param listener 内部监听器
     **/
    private BTMusicGocImpl(Context context, BTMusicServiceInnerListener listener) {
        mContext = context;
        mListener = listener;
        // Field initializers, including both ServiceConnection objects, have already run at this
        // point, so the init message posted here can bind with them.
        initThread();
    }
    
    /**
     *  判断Service是否连接成功
     *  @return boolean
     **/
    private boolean isServiceConnected() {
        // True only when both bindings have arrived, in whichever order the platform delivers
        // them; a single lost binding makes every command fail.
        return (null != mINfCommandA2dp && null != mINfCommandAvrcp);
    }
    
    /**
     *  A2DP连接请求
     *  @param address 连接的蓝牙地址
     *  @return boolean
     **/
    private boolean a2dpConnect(String address) {
        boolean ret = false;
        // Not connected is logged and reported as false without a remote call, the same pattern
        // every command method follows.
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // A false return means the remote service refused the request; a RemoteException
                // also leaves ret false, so callers cannot tell the two cases apart.
                ret = mINfCommandA2dp.reqA2dpConnect(address);
                if (!ret) {
                    BTLog.w("address=" + address + " connectDevice a2dp fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("address=" + address + ", ret=" + ret);
        return ret;
    }
    
    /**
     *  AVRCP连接请求
     *  @param address 连接的蓝牙地址
     *  @return boolean
     **/
    private boolean avrcpConnect(String address) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                ret = mINfCommandAvrcp.reqAvrcpConnect(address);
                if (!ret) {
                    BTLog.w("address=" + address + " connectDevice avrcp fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("address=" + address + ", ret=" + ret);
        return ret;
    }

    /**
     *  连接设备
     *  @param device 连接的设备 
     *  @return boolean
     **/
    @Override
    public boolean connectDevice(BTDevice device) {
        // Only A2DP is requested here; the AVRCP connection is issued later by the handler when
        // the A2DP callback reports the connected or streaming state.
        return a2dpConnect(device.getAddr());
    }

    /**
     *  解除连接设备 
     *  @param device 要断开的设备
     *  @return boolean
     **/
    @Override
    public boolean disconnectDevice(BTDevice device) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // A2DP is disconnected first and AVRCP only when that request was accepted, so a
                // refused A2DP disconnect leaves AVRCP connected and returns false.
                ret = mINfCommandA2dp.reqA2dpDisconnect(device.getAddr());
                if (!ret) {
                    BTLog.w("device=" + device.getAddr() + " disconnectDevice a2dp fail!!!");
                } else {
                    // When reached, this AVRCP result becomes the overall result, so true means
                    // both disconnect requests were accepted.
                    ret = mINfCommandAvrcp.reqAvrcpDisconnect(device.getAddr());
                    if (!ret) {
                        BTLog.w("device=" + device.getAddr() + " disconnectDevice avrcp fail!!!");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("device=" + device.getAddr() + ", ret=" + ret);
        return ret;
    }

    /**
     *  获取手机音乐连接状态
     *  @return int
     *    @retval 0: DISCONNECTED, 
     *    @retval 1: CONNECTING,
     *    @retval 2: CONNECTED,
     *    @retval 3: DISCONNECTING,
     *    @retval Integer.MIN_VALUE: 错误码
     **/
    @Override
    public int getLocalBTConnectionState() {
        // Integer.MIN_VALUE survives only when the service is unbound or the remote call throws,
        // letting callers tell an error apart from a real DISCONNECTED.
        int ret = Integer.MIN_VALUE;
        int a2dpConnectionState = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // The remote code is translated into BluetoothProfile constants below; both
                // connected and streaming count as CONNECTED, and any unrecognized code becomes
                // DISCONNECTED.
                a2dpConnectionState = mINfCommandA2dp.getA2dpConnectionState();
                // 远端服务状态值: 120 连接中, 125 断开中, 140/150 已连接
                if (BTGocConstants.STATE_CONNECTED == a2dpConnectionState || BTGocConstants.STATE_STREAMING == a2dpConnectionState) {
                    ret = BluetoothProfile.STATE_CONNECTED;
                } else if (BTGocConstants.STATE_DISCONNECTING == a2dpConnectionState) {
                    ret = BluetoothProfile.STATE_DISCONNECTING;
                } else if (BTGocConstants.STATE_CONNECTING == a2dpConnectionState) {
                    ret = BluetoothProfile.STATE_CONNECTING;
                } else {
                    ret = BluetoothProfile.STATE_DISCONNECTED;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("a2dpConnectionState=" + a2dpConnectionState + ", ret=" + ret + DescribeUtils.getConnectionDescribe(ret));
        return ret;
    }

    /**
     *  获取蓝牙连接状态
     *  @param device 蓝牙设备
     *  @return int
     *    @retval 0: DISCONNECTED, 
     *    @retval 1: CONNECTING,
     *    @retval 2: CONNECTED,
     *    @retval 3: DISCONNECTING,
     *    @retval Integer.MIN_VALUE: 错误码
     **/
    @Override
    public int getRemoteDeviceConnectionState(BTDevice device) {
        int ret = Integer.MIN_VALUE;
        String address = "";
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            // The connected address and the state are fetched by two separate remote calls, so the
            // state can change between them.
            address = getCurrentAddress();
            // A device other than the one currently connected over A2DP is reported as
            // DISCONNECTED without asking for its state, for example device AA while the connected
            // address is BB.
            if (TextUtils.isEmpty(address) || !device.getAddr().equals(address)) {
                ret = BluetoothProfile.STATE_DISCONNECTED;
            } else {
                // Only the connected device gets the local A2DP state, which may still be
                // Integer.MIN_VALUE if that remote call throws.
                ret = getLocalBTConnectionState();
            }
        }
        BTLog.d("device=" + device.getAddr() + ", currentAddress=" + address + ", ret=" + ret + DescribeUtils.getConnectionDescribe(ret));
        return ret;
    }

    /**
     *  获取已连接的音乐设备地址
     *  @return String 蓝牙地址
     **/
    public String getA2dpConnectedAddress() {
        String ret = null;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // Whatever the remote service returns is checked with
                // BTProxyUtils.checkBluetoothAddress, and anything that fails the check, such as
                // an empty string, is returned as null.
                ret = mINfCommandA2dp.getA2dpConnectedAddress();
                if (!BTProxyUtils.checkBluetoothAddress(ret)){
                    ret = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     *  获取已连接的音乐设备地址
     *  @return String 蓝牙地址
     **/
    private String getCurrentAddress() {
        return getA2dpConnectedAddress();
    }

    /**
     *  获取已连接的音乐设备
     *  @return BTDevice 获取已连接的蓝牙设备
     **/
    @Override
    public BTDevice getCurrentDevice() {
        BTDevice ret;
        String a2dpConnectedAddress = getCurrentAddress();
        if (TextUtils.isEmpty(a2dpConnectedAddress)) {
            ret = null;
        } else {
            // The name is left empty because only the address is known from the A2DP service.
            ret = new BTDevice("", a2dpConnectedAddress);
        }
        BTLog.i("ret=" + (null == ret ? ret : ret.toString()));
        return ret;
    }

    /**
     *  播放命令
     *  @return boolean
     **/
    @Override
    public boolean play() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // The transport commands go through the AVRCP interface, yet the guard above also
                // requires the A2DP binding.
                ret = mINfCommandAvrcp.reqAvrcpPlay();
                if (!ret) {
                    BTLog.w("mINfCommandAvrcp.reqAvrcpPlay() fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }    

    /**
     *  暂停命令
     *  @return boolean
     **/
    @Override
    public boolean pause() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                ret = mINfCommandAvrcp.reqAvrcpPause();
                if (!ret) {
                    BTLog.w("mINfCommandAvrcp.reqAvrcpPause() fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    } 

    /**
     *  下一首命令
     *  @return boolean
     **/
    @Override
    public boolean next() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // Next maps to the AVRCP forward request and prev to the backward request.
                ret = mINfCommandAvrcp.reqAvrcpForward();
                if (!ret) {
                    BTLog.w("mINfCommandAvrcp.reqAvrcpBackward() fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    } 

    /**
     *  上一首命令
     *  @return boolean
     **/
    @Override
    public boolean prev() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                ret = mINfCommandAvrcp.reqAvrcpBackward();
                if (!ret) {
                    BTLog.w("mINfCommandAvrcp.reqAvrcpForward() fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     *  获取播放状态
     *  @return 0
     **/
    @Override
    public int getPlaybackState() {
        return 0;
    }

    /**
     *  获取歌曲信息
     *  @return BTMusicSongInfo
     **/
    @Override
    public BTMusicSongInfo getMusicSongInfo() {
        // Returns the shared object that the callbacks mutate in place, so its fields can change
        // after it is returned; null means no metadata has arrived since start or since the last
        // disconnect.
        BTLog.d("ret=" + mBTMusicSongInfo);
        return mBTMusicSongInfo;
    }

    /**
     *  开启音乐流
     **/
    @Override
    public void openStream() {
        BTLog.d("Enter");
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // The stream is opened by setting the local A2DP volume to full, 1.0f, and
                // closeStream mutes it with 0.0f rather than tearing anything down.
                mINfCommandA2dp.setA2dpLocalVolume(1.0f);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  关闭音乐流
     **/
    @Override
    public void closeStream() {
        BTLog.d("Enter");
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // Muting keeps the A2DP connection, so openStream can restore audio without
                // reconnecting.
                mINfCommandA2dp.setA2dpLocalVolume(0.0f);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  开启流数据更新
     **/
    @Override
    public void startAvrcpUpdate() {
        BTLog.d("Enter");
    }

    /**
     *  停止流数据更新
     **/
    @Override
    public void stopAvrcpUpdate() {
        BTLog.d("Enter");
    }

    /**
     *  设置流数据增益
     *  @param gain 音乐音量增益
     **/
    @Override
    public void setStreamGain(float gain) {
        BTLog.d("gain=" + gain + "");
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandA2dp=" + mINfCommandA2dp + " or mINfCommandAvrcp=" + mINfCommandAvrcp + " is null!!!");
        } else {
            try {
                // The gain is passed through unchanged, with no clamping, so its valid range is
                // whatever setA2dpLocalVolume accepts; openStream and closeStream use 1.0f and
                // 0.0f.
                mINfCommandA2dp.setA2dpLocalVolume(gain);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  初始化Handler线程
     **/
    private void initThread() {
        BTLog.d("Enter");
        // The handler thread is started before its looper is read, because getLooper waits for a
        // started thread.
        mBTMusicImplHandlerThread = new HandlerThread("BTMusicImplHandlerThread");
        mBTMusicImplHandlerThread.start();
        mBTMusicImplHandler = new BTMusicImplHandler(mBTMusicImplHandlerThread.getLooper());
        // Binding is deferred to the handler thread, so the bindings are requested only after the
        // constructor, and therefore getInstance, has returned.
        mBTMusicImplHandler.sendEmptyMessage(BTMusicImplHandler.MSG_INIT);
    }
    
    /**
     *  主Handler消息处理
     **/
    private class BTMusicImplHandler extends Handler {
        /**
         * IDs 101 to 103 are posted from binder callback threads so that state mapping and
         * listener calls happen on this handler's thread.
         */
        public static final int MSG_INIT = 100; ///< 消息初始化ID
        public static final int MSG_A2DP_CONNECTION_STATE_CHANGED = 101; ///< 音乐连接变化消息ID
        public static final int MSG_PLAY_STATE_CHANGED = 102; ///< 播放状态变化消息ID
        public static final int MSG_TRACK_INFO_CHANGED = 103; ///< 歌曲信息变化消息ID

        private BTMusicImplHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT: 
                    BTLog.d("BTMusicImplHandler.MSG_INIT");
                    // Both services are bound in one message, and each binding completes
                    // independently in its own ServiceConnection.
                    bindA2dpService();
                    bindAvrcpService();
                    break;

                case MSG_A2DP_CONNECTION_STATE_CHANGED: 
                    {
                        // arg1 carries newState from onA2dpStateChanged, and arg2, which holds
                        // prevState, is not read here.
                        int state = msg.arg1;
                        String address = (String)msg.obj;
                        // 远端服务状态值: 120 连接中, 125 断开中, 140/150 已连接
                        if (BTGocConstants.STATE_CONNECTED == state || BTGocConstants.STATE_STREAMING == state) {
                            state = BluetoothProfile.STATE_CONNECTED;
                            // Reaching the connected or streaming state triggers the AVRCP
                            // connection for the same address, completing the pairing that
                            // connectDevice began with A2DP only.
                            avrcpConnect(address);
                        } else if (BTGocConstants.STATE_CONNECTING == state) {
                            state = BluetoothProfile.STATE_CONNECTING;
                        } else if (BTGocConstants.STATE_DISCONNECTING == state) {
                            state = BluetoothProfile.STATE_DISCONNECTING;
                        } else {
                            state = BluetoothProfile.STATE_DISCONNECTED;
                            // Any state that is not connected, connecting or disconnecting clears
                            // the song info and position, so the next metadata creates a fresh
                            // object starting at position 0.
                            mBTMusicSongInfo = null;
                            mPosition = 0;
                        }
                        // The listener gets a new BTDevice with an empty name, and the state has
                        // already been converted to a BluetoothProfile constant.
                        mListener.onRemoteDeviceConnectionStateChanged(new BTDevice("", address), state);
                    }
                    break;

                case MSG_PLAY_STATE_CHANGED: 
                    {
                        // The object is the Integer boxed from statusId&0xFF, so it lies in 0 to
                        // 255; a byte of -1 arrives as 255, not -1.
                        int status = (int)msg.obj;
                        int state;
                        // 3: 播放中, 2: 暂停
                        if (BTGocConstants.AVRCP_PLAYING_STATUS_ID_PLAYING == status) {
                            state = BTMusicConstants.PLAYBACK_PLAY;
                        } else if (BTGocConstants.AVRCP_PLAYING_STATUS_ID_PAUSED == status
                                || BTGocConstants.AVRCP_PLAYING_STATUS_ID_STOPPED == status
                                || BTGocConstants.AVRCP_PLAYING_STATUS_ID_ERROR == status) {
                            state = BTMusicConstants.PLAYBACK_PAUSE;
                        } else {
                            BTLog.w("BTMusicImplHandler.MSG_PLAY_STATE_CHANGED status=" + status + " is not valid!!!");
                            // This break leaves the whole switch, so a status outside the four
                            // known codes is logged and never reaches the listener.
                            break;
                        }
                        mListener.onPlayStateChanged(state);
                    }
                    break;

                case MSG_TRACK_INFO_CHANGED: 
                    // The current field is read when the message is handled rather than msg.obj,
                    // so if a disconnect has already cleared it, the listener receives null.
                    mListener.onTrackInfoChanged(mBTMusicSongInfo);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     *  GOC A2DP service连接
     **/
    private void bindA2dpService() {
        BTLog.i("Enter");
        // The package is set explicitly because Android rejects implicit intents for bindService;
        // startService also keeps the remote service running independently of this binding.
        Intent intent = new Intent(BTGocConstants.ACTION_A2DP_SERVICE_NAME);
        intent.setPackage(BTGocConstants.GOC_SERVICE_PKG_NAME);
        mContext.startService(intent);
        // BIND_AUTO_CREATE lets the binding create the service if needed, and
        // mA2DPServiceConnection receives the binder asynchronously on the main thread.
        mContext.bindService(intent, mA2DPServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     *  GOC A2DP service连接回调
     **/
    private ServiceConnection mA2DPServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BTLog.w("Enter mA2DPServiceConnection");
            // The A2DP field is assigned before callback registration, and isServiceConnected
            // becomes true only once the AVRCP binding has also arrived.
            mINfCommandA2dp = INfCommandA2dp.Stub.asInterface(service);
            try {
                // Registering mINfCallbackA2dp is what makes A2DP state changes reach the handler;
                // if registration throws, the command interface stays set but no connection events
                // arrive.
                mINfCommandA2dp.registerA2dpCallback(mINfCallbackA2dp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BTLog.w("Enter mA2DPServiceConnection");
            // Clearing the field makes isServiceConnected false, so later commands fail fast
            // instead of calling a dead binder.
            mINfCommandA2dp = null;
        }

    };

    /**
     *  音乐连接回调
     **/
    private final INfCallbackA2dp.Stub mINfCallbackA2dp = new INfCallbackA2dp.Stub() {

        @Override
        public void onA2dpServiceReady() throws RemoteException {
            BTLog.i("Enter");
        }

        /**
         *  音频连接状态变化
         *  @param address 蓝牙地址
         *  @param prevState 之前
         *  @param newState 当前
         **/
        @Override
        public void onA2dpStateChanged(String address, int prevState,
                int newState) throws RemoteException {
            BTLog.i("address=" + address + ", prevState=" + prevState + ", newState=" + newState);
            // Uses obtainMessage(what, arg1, arg2, obj) with newState as arg1, prevState as arg2
            // and the address as obj, handing the work from the binder thread to the handler
            // thread.
            mBTMusicImplHandler.sendMessage(mBTMusicImplHandler.obtainMessage(BTMusicImplHandler.MSG_A2DP_CONNECTION_STATE_CHANGED, newState, prevState, address));
        }
    };

    /**
     *  GOC AVRCP service连接
     **/
    private void bindAvrcpService() {
        BTLog.i("Enter");
        Intent intent = new Intent(BTGocConstants.ACTION_AVRCP_SERVICE_NAME);
        intent.setPackage(BTGocConstants.GOC_SERVICE_PKG_NAME);
        mContext.startService(intent);
        mContext.bindService(intent, mAvrcpServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     *  GOC AVRCP service连接回调
     **/
    private ServiceConnection mAvrcpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BTLog.w("Enter mAvrcpServiceConnection");
            // The AVRCP field is set before the callback and event watchers are registered, and
            // the transport commands depend on it.
            mINfCommandAvrcp = INfCommandAvrcp.Stub.asInterface(service);            
            try {
                // The callback is registered before the event watchers are requested, and any
                // RemoteException skips the remaining registrations.
                mINfCommandAvrcp.registerAvrcpCallback(mINfCallbackAvrcp);
                // 注册播放状态变化(0x01)和播放位置变化(0x05)事件
                mINfCommandAvrcp.reqAvrcpRegisterEventWatcher(BTGocConstants.AVRCP_EVENT_ID_PLAYBACK_STATUS_CHANGED, 1L);
                mINfCommandAvrcp.reqAvrcpRegisterEventWatcher(BTGocConstants.AVRCP_EVENT_ID_PLAYBACK_POS_CHANGED, 1L);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BTLog.w("Enter mAvrcpServiceConnection");
            // Clearing this field disables the transport commands and the connection queries
            // through isServiceConnected.
            mINfCommandAvrcp = null;
        }

    };

    /**
     *  GOC callback
     **/
    private final INfCallbackAvrcp.Stub mINfCallbackAvrcp = new INfCallbackAvrcp.Stub() {

        @Override
        public void onAvrcpServiceReady() throws RemoteException {
            BTLog.i("Enter");
        }

        /**
         *  @param address 蓝牙地址
         *  @param prevState 之前
         *  @param newState 当前状态
         **/
        @Override
        public void onAvrcpStateChanged(String address, int prevState,
                int newState) throws RemoteException {
            BTLog.i("address=" + address + ", prevState=" + prevState + ", newState=" + newState);
        }

        @Override
        public void retAvrcp13CapabilitiesSupportEvent(byte[] eventIds)
                throws RemoteException {
            BTLog.i("eventIds[]=" + BTProxyUtils.byte2HexStr(eventIds));
        }

        @Override
        public void retAvrcp13PlayerSettingAttributesList(byte[] attributeIds)
                throws RemoteException {
            BTLog.i("attributeIds[]=" + BTProxyUtils.byte2HexStr(attributeIds));
        }

        @Override
        public void retAvrcp13PlayerSettingValuesList(byte attributeId,
                byte[] valueIds) throws RemoteException {
            // Masking with 0xFF logs the byte as unsigned, so 0x80 prints as 128 instead of -128.
            BTLog.i("attributeId=" + (attributeId&0xFF) + ", valueIds[]=" + BTProxyUtils.byte2HexStr(valueIds));
        }

        @Override
        public void retAvrcp13PlayerSettingCurrentValues(byte[] attributeIds,
                byte[] valueIds) throws RemoteException {
            BTLog.i("attributeIds[]=" + BTProxyUtils.byte2HexStr(attributeIds) + ", valueIds[]=" + BTProxyUtils.byte2HexStr(valueIds));
        }

        @Override
        public void retAvrcp13SetPlayerSettingValueSuccess()
                throws RemoteException {
            BTLog.i("Enter");
        }

        /**
         *  Called when element(track, artist...etc), attributes has been updated<br>
         *  
         *  @param metadataAtrributeIds[] metadata element ID
         *   1: title
         *   2: artist
         *   3: album
         *   7: playing time
         *   8: cover art handle
         *  @param texts[] metadata text
         **/
        @Override
        public void retAvrcp13ElementAttributesPlaying(int[] metadataAtrributeIds,
                String[] texts) throws RemoteException {
            BTLog.i("metadataAtrributeIds[]=" + Arrays.toString(metadataAtrributeIds) + ", texts[]=" + Arrays.toString(texts) + ", mBTMusicSongInfo=" + mBTMusicSongInfo + ", mPosition=" + mPosition);
            // The two arrays are parallel, so a null array, an empty array or unequal lengths
            // discard the whole update and leave the song info untouched.
            if (null == metadataAtrributeIds || null == texts || 0 == metadataAtrributeIds.length || 0 == texts.length || metadataAtrributeIds.length != texts.length) {
                BTLog.e("arg is not valid!!!");
                return;
            }
            // Attributes missing from this update stay empty, and a missing length stays 0, which
            // the position reset check below treats as a change.
            String title = "";
            String artist = "";
            String album = "";
            String imagePath = "";
            long duration = 0;
            // Each ID is paired with the text at the same index; unknown IDs are skipped, and if
            // an ID repeats, its last text wins.
            for (int i = 0; i < metadataAtrributeIds.length; i++) {
                if (BTGocConstants.AVRCP_META_ATTRIBUTE_ID_TITLE == metadataAtrributeIds[i]) {
                    title = texts[i];
                } else if (BTGocConstants.AVRCP_META_ATTRIBUTE_ID_ARTIST == metadataAtrributeIds[i]) {
                    artist = texts[i];
                } else if (BTGocConstants.AVRCP_META_ATTRIBUTE_ID_ALBUM == metadataAtrributeIds[i]) {
                    album = texts[i];
                } else if (BTGocConstants.AVRCP_META_ATTRIBUTE_ID_SONG_LENGTH == metadataAtrributeIds[i]) {
                    try {
                        duration = Long.parseLong(texts[i]);
                    } catch (NumberFormatException e) {
                        // an empty or other text leaves the duration at zero
                    }
                } else if (BTGocConstants.AVRCP_META_ATTRIBUTE_ID_IMAGE == metadataAtrributeIds[i]) {
                    imagePath = texts[i];
                }
            }
            if (null != mBTMusicSongInfo) {
                // The position is reset when any stored title, artist or album is empty or differs
                // from the new value; for example, a stored set of Song, Band and LP followed by
                // the same three keeps the position, while a new title Other, or an update missing
                // the album, resets it to 0.
                if (TextUtils.isEmpty(mBTMusicSongInfo.getTitle()) || !mBTMusicSongInfo.getTitle().equals(title)
                    || TextUtils.isEmpty(mBTMusicSongInfo.getArtist()) || !mBTMusicSongInfo.getArtist().equals(artist)
                    || TextUtils.isEmpty(mBTMusicSongInfo.getAlbum()) || !mBTMusicSongInfo.getAlbum().equals(album)) {
                    mPosition = 0;
                    BTLog.d("mBTMusicSongInfo=" + mBTMusicSongInfo + ", so reset mPosition to 0");
                }
                // The existing object is mutated in place, so any holder of the reference from
                // getMusicSongInfo sees the new values.
                mBTMusicSongInfo.setTitle(title);
                mBTMusicSongInfo.setArtist(artist);
                mBTMusicSongInfo.setAlbum(album);
                mBTMusicSongInfo.setPosition(mPosition);
                mBTMusicSongInfo.setDuration(duration);
                mBTMusicSongInfo.setPhotoUrl(imagePath);
            } else {
                // First metadata after start or disconnect creates the object, picking up any
                // position already recorded by retAvrcp13PlayStatus.
                mBTMusicSongInfo = new BTMusicSongInfo(title, artist, album, mPosition, duration, imagePath);
            }
            // Removing pending track messages first collapses bursts of updates, so the listener
            // handles only the latest state instead of a backlog.
            mBTMusicImplHandler.removeMessages(BTMusicImplHandler.MSG_TRACK_INFO_CHANGED);
            mBTMusicImplHandler.sendMessage(mBTMusicImplHandler.obtainMessage(BTMusicImplHandler.MSG_TRACK_INFO_CHANGED, mBTMusicSongInfo));
        }

        /**
         *  @param songLen 音乐长度
         *  @param songPos 音乐当前位置
         *  @param statusId
         *    @retval PLAY_STATUS_STOPPED 停止:        0x0 ，即停止播放
         *    @retval PLAY_STATUS_PLAYING 正在播放:    0x1 ，即 正在播放
         *    @retval PLAY_STATUS_PAUSED 暂停播放:     0x2 ，即 暂停播放
         *    @retval PLAY_STATUS_FWD_SEEK 快进:       0x3 ， 即 播放快进
         *    @retval PLAY_STATUS_REV_SEEK 回退:       0x4 ， 即播放回退
         *    @retval PLAY_STATUS_ERROR    出错:       0xFF， 即播放失败，无播放状态  
         **/
        @Override
        public void retAvrcp13PlayStatus(long songLen, long songPos,
                byte statusId) throws RemoteException {
            BTLog.i("songLen=" + songLen + ", songPos=" + songPos + ", statusId=" + (statusId&0xFF));
            // The position is recorded even before song info exists, so the next metadata callback
            // can use it.
            mPosition = songPos;
            if (null != mBTMusicSongInfo) {
                mBTMusicSongInfo.setPosition(mPosition);
                // The length reported here overwrites the duration parsed from metadata, including
                // the 0 left by unparsable length text.
                mBTMusicSongInfo.setDuration(songLen);
                // Coalesced the same way as in the metadata callback, so frequent status replies
                // do not queue duplicate notifications.
                mBTMusicImplHandler.removeMessages(BTMusicImplHandler.MSG_TRACK_INFO_CHANGED);
                mBTMusicImplHandler.sendMessage(mBTMusicImplHandler.obtainMessage(BTMusicImplHandler.MSG_TRACK_INFO_CHANGED, mBTMusicSongInfo));
            }
        }

        @Override
        public void onAvrcp13RegisterEventWatcherSuccess(byte eventId)
                throws RemoteException {
            BTLog.i("eventId=" + (eventId&0xFF));
        }

        @Override
        public void onAvrcp13RegisterEventWatcherFail(byte eventId)
                throws RemoteException {
            BTLog.i("eventId=" + (eventId&0xFF));
        }

        /**
         *  @param statusId
         *    @retval PLAY_STATUS_STOPPED 停止:        0x0 ，即停止播放
         *    @retval PLAY_STATUS_PLAYING 正在播放:    0x1 ，即 正在播放
         *    @retval PLAY_STATUS_PAUSED 暂停播放:     0x2 ，即 暂停播放
         *    @retval PLAY_STATUS_FWD_SEEK 快进:       0x3 ， 即 播放快进
         *    @retval PLAY_STATUS_REV_SEEK 回退:       0x4 ， 即播放回退
         *    @retval PLAY_STATUS_ERROR    出错:       0xFF， 即播放失败，无播放状态  
         **/
        @Override
        public void onAvrcp13EventPlaybackStatusChanged(byte statusId)
                throws RemoteException {
            BTLog.i("statusId=" + (statusId&0xFF));
            // Autoboxes the unsigned status into msg.obj, and the handler maps it to PLAYBACK_PLAY
            // or PLAYBACK_PAUSE.
            mBTMusicImplHandler.sendMessage(mBTMusicImplHandler.obtainMessage(BTMusicImplHandler.MSG_PLAY_STATE_CHANGED, statusId&0xFF));        
        }

        /**
         *  track change notification
         * 
         *  @param elementId  track ID or 0xFFFFFFFF that means out of track selection(for ex. stopped)
         **/
        @Override
        public void onAvrcp13EventTrackChanged(long elementId)
                throws RemoteException {
            BTLog.i("elementId=" + elementId);
        }

        @Override
        public void onAvrcp13EventTrackReachedEnd() throws RemoteException {
            BTLog.i("Enter");
        }

        @Override
        public void onAvrcp13EventTrackReachedStart() throws RemoteException {
            BTLog.i("Enter");
        }

        /**
         *  @param songPos position(msec) of track currently being played<br> or 0xFFFFFFFF means out of postion<br> or time is not available
         **/
        @Override
        public void onAvrcp13EventPlaybackPosChanged(long songPos)
                throws RemoteException {
            BTLog.i("songPos=" + songPos + ", mBTMusicSongInfo=" + mBTMusicSongInfo + ", mPosition=" + mPosition);
        }

        @Override
        public void onAvrcp13EventBatteryStatusChanged(byte statusId)
                throws RemoteException {
            BTLog.i("statusId=" + (statusId&0xFF));
        }

        @Override
        public void onAvrcp13EventSystemStatusChanged(byte statusId)
                throws RemoteException {
            BTLog.i("statusId=" + (statusId&0xFF));
        }

        @Override
        public void onAvrcp13EventPlayerSettingChanged(byte[] attributeIds,
                byte[] valueIds) throws RemoteException {
            BTLog.i("attributeIds[]=" + BTProxyUtils.byte2HexStr(attributeIds) + ", valueIds[]=" + BTProxyUtils.byte2HexStr(valueIds));
        }

        @Override
        public void onAvrcp14EventNowPlayingContentChanged()
                throws RemoteException {
            BTLog.i("Enter");
        }

        @Override
        public void onAvrcp14EventAvailablePlayerChanged()
                throws RemoteException {
            BTLog.i("Enter");
        }

        @Override
        public void onAvrcp14EventAddressedPlayerChanged(int playerId,
                int uidCounter) throws RemoteException {
            BTLog.i("playerId=" + playerId + ", uidCounter=" + uidCounter);
        }

        @Override
        public void onAvrcp14EventUidsChanged(int uidCounter)
                throws RemoteException {
            BTLog.i("uidCounter=" + uidCounter);
        }

        /**
         *  @param volume  the new absolute volume value(range: 0~127)
         **/
        @Override
        public void onAvrcp14EventVolumeChanged(byte volume)
                throws RemoteException {
            BTLog.i("volume=" + (volume&0xFF));
        }

        @Override
        public void retAvrcp14SetAddressedPlayerSuccess()
                throws RemoteException {
            BTLog.i("Enter");
        }

        @Override
        public void retAvrcp14SetBrowsedPlayerSuccess(String[] path,
                int uidCounter, long itemCount) throws RemoteException {
            BTLog.i("path[]=" + Arrays.toString(path) + ", uidCounter=" + uidCounter + ", itemCount=" + itemCount);
        }

        @Override
        public void retAvrcp14FolderItems(int uidCounter, long itemCount)
                throws RemoteException {
            BTLog.i("uidCounter=" + uidCounter + ", itemCount=" + itemCount);
        }

        @Override
        public void retAvrcp14MediaItems(int uidCounter, long itemCount)
                throws RemoteException {
            BTLog.i("uidCounter=" + uidCounter + ", itemCount=" + itemCount);
        }

        @Override
        public void retAvrcp14ChangePathSuccess(long itemCount)
                throws RemoteException {
            BTLog.i("itemCount=" + itemCount);
        }

        @Override
        public void retAvrcp14ItemAttributes(int[] metadataAtrributeIds,
                String[] texts) throws RemoteException {
            BTLog.i("metadataAtrributeIds[]=" + Arrays.toString(metadataAtrributeIds) + ", texts[]=" + Arrays.toString(texts));
        }

        @Override
        public void retAvrcp14PlaySelectedItemSuccess()
                throws RemoteException {
            BTLog.i("Enter");
        }

        @Override
        public void retAvrcp14SearchResult(int uidCounter, long itemCount)
                throws RemoteException {
            BTLog.i("uidCounter=" + uidCounter + ", itemCount=" + itemCount);
        }

        @Override
        public void retAvrcp14AddToNowPlayingSuccess()
                throws RemoteException {
            BTLog.i("Enter");
        }

        /**
         *  @param volume  [0~127] is valid
         **/
        @Override
        public void retAvrcp14SetAbsoluteVolumeSuccess(byte volume)
                throws RemoteException {
            BTLog.i("volume=" + (volume&0xFF));
        }

        @Override
        public void onAvrcpErrorResponse(int opId, int reason, byte eventId)
                throws RemoteException {
            BTLog.i("opId=" + opId + ", reason=" + reason + ", eventId=" + (eventId&0xFF));
        }

    };
    
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Writes the shared song info and position into the service dump under a header with the
        // class name.
        writer.println("=================== " + BTMusicGocImpl.class.getSimpleName() + " ===================");
        writer.println("mBTMusicSongInfo=" + mBTMusicSongInfo);
        writer.println("mPosition=" + mPosition);
    }
}
