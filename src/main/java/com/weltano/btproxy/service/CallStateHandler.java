/*
 * Tracks Bluetooth hands-free call state on this Handler's looper. Callbacks from the phone
 * service's inner listener are turned into messages, and handleMessage keeps a map of current
 * calls keyed by call id. Each call-state message updates that map and, when a known call ends,
 * adds a call-log entry and may raise the missed-call count. It then adjusts audio focus, local
 * ringing with SCO mute, the delayed auto-accept and the notifications to the car event proxy and
 * the listener, in that order. Device connect and disconnect reset the state, and a connect
 * reloads it from the service.
 */
package com.weltano.btproxy.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.egar.CarManager;
import android.egar.EventProxyClient;
import android.egar.PhoneStatus;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTPhoneConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.CallLogEntry;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙电话通话状态处理：当前通话列表、通话记录、未接来电数、响铃、自动接听和音频焦点
 * 通话状态：0 ACTIVE, 1 HELD, 2 DIALING, 3 ALERTING, 4 INCOMING, 5 WAITING, 6 HELD_BY_RESPONSE_AND_HOLD, 7 TERMINATED
 */
public class CallStateHandler extends Handler {
    private static final int MSG_INIT = 1;
    private static final int MSG_SERVICE_READY = 2;
    private static final int MSG_CALL_STATE_CHANGED = 3;
    private static final int MSG_REMOTE_DEVICE_CONNECT_CHANGED = 4;
    private static final int MSG_RING_START = 5;
    private static final int MSG_RING_STOP = 6;
    private static final int MSG_AUTO_ACCEPT = 7;
    private static final int MSG_NOTIFY_MISSED_CALLS_COUNT = 8;

    /**
     * Receives call-log, ring, missed-count and call-state callbacks produced by this handler.
     */
    private BTPhoneServiceInnerListener mListener;
    private BTPhoneStateChangedListener mBTPhoneStateChangedListener = new BTPhoneStateChangedListener();
    private CarManager mCarManager;

    /**
     * Ring mode values compared against mRingMode in handleRing; only LOCAL and IN_BAND_RINGTONE
     * change behaviour there.
     */
    private int RING_MODE_LOCAL = 1;
    private int RING_MODE_IN_BAND_RINGTONE = 2;
    private int RING_MODE_DISABLE = 3;
    /**
     * Read once in the constructor from the global setting "bt_ring_mode", so a later change of
     * that setting is not picked up by this instance.
     */
    private int mRingMode = RING_MODE_LOCAL;

    /**
     * Cached per device: once it becomes true, handleRing stops asking the service again until
     * initCurrentCalls refreshes it.
     */
    private boolean mIsRemoteInBandRingtoneSupport = false;

    /**
     * Calls currently known, keyed by call id; entries are added or updated on every
     * non-TERMINATED state and removed on TERMINATED.
     */
    private Map<Integer, BTCallWrapper> mCurrentCalls = new HashMap<Integer, BTCallWrapper>();
    /**
     * The phone's own number; empty means not yet known, and the call-state branch then fetches it
     * lazily from the service.
     */
    private String mRemotePhoneNumber = "";
    private int mMissedCallsCount = 0;
    /**
     * Kept in step with the "bt_auto_accept" global setting by mAutoAcceptObserver.
     */
    private boolean mIsAutoAccept = false;
    private ContentObserver mAutoAcceptObserver = null;

    private Context mContext;
    private AssetFileDescriptor mAssetFileDescriptor = null;
    /**
     * True between MSG_RING_START and MSG_RING_STOP; also read by the completion listener to
     * decide whether to replay the ringtone.
     */
    private boolean mIsRinging = false;
    private MediaPlayer mRingPlayer = null;
    private AudioManager mAudioManager;

    public CallStateHandler(Context context, Looper looper, BTPhoneServiceInnerListener listener) {
        super(looper);
        BTLog.d("Enter");
        mContext = context;
        mListener = listener;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCarManager = new CarManager(mContext);

        // Falls back to local ringing when the setting is absent.
        mRingMode = BTSettingsUtils.getGlobalInt("bt_ring_mode", RING_MODE_LOCAL);

        // Auto-accept and the ring player are set up before the listener is added, so the first
        // call-state message finds them ready.
        initAutoAccept();
        initRing();

        // The service singleton is used without a null check here, so construction expects it to
        // exist.
        BTPhoneService.getBTPhoneService().addInnerListener(mBTPhoneStateChangedListener);
    }

    /**
     * 注销监听
     */
    public void onDestroy() {
        BTLog.w("Enter");
        // Unregistering the listener before dropping queued messages means no new call or ring
        // messages arrive after the queue is emptied.
        BTSettingsUtils.unregisterContentObserver(mAutoAcceptObserver); // 自动接听
        BTPhoneService.getBTPhoneService().removeInnerListener(mBTPhoneStateChangedListener);
        // Drops pending ring, auto-accept and missed-count messages so none runs after teardown.
        removeCallbacksAndMessages(null);
        mRingPlayer.release();
        try {
            if (null != mAssetFileDescriptor) {
                mAssetFileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT:
                BTLog.d("MSG_INIT");
            case MSG_SERVICE_READY:
                // msg.obj carries the Boolean passed to obtainMessage in onServiceReady.
                boolean isReady = (boolean) msg.obj;
                if (isReady) {
                    initCurrentCalls();
                }
                break;

            case MSG_CALL_STATE_CHANGED:
                BTCall call = (BTCall) msg.obj;
                BTLog.d("MSG_CALL_STATE_CHANGED call=" + call.toString());

                // 沿用已记录通话的号码和网络电话标记
                BTCallWrapper oldCall = mCurrentCalls.get(call.getId());
                if (null != oldCall) {
                    call.setNumber(oldCall.getNumber());
                    call.setNetCall(oldCall.isNetCall());
                }

                if (TextUtils.isEmpty(mRemotePhoneNumber)) {
                    BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
                    if (null != btPhoneService) {
                        mRemotePhoneNumber = btPhoneService.getRemotePhoneNumber();
                    } else {
                        BTLog.w("MSG_CALL_STATE_CHANGED btPhoneService is null!!!");
                    }
                }
                // A call marked as a net call stays marked, because the check is only re-run while
                // the flag is false.
                if (!call.isNetCall()) {
                    call.setNetCall(isNetCall(call, mRemotePhoneNumber));
                }
                // Only calls already in the map produce a log entry; a TERMINATED update for an
                // unknown id simply removes nothing.
                if (7 == call.getState()) { // TERMINATED
                    if (null != oldCall && !call.isNetCall()) {
                        // 挂断时添加一条通话记录
                        CallLogEntry entry = new CallLogEntry();
                        entry.setNumber(call.getNumber());
                        // The begin time is when this handler first saw the call, not when it was
                        // answered.
                        entry.setTimestamp(oldCall.getBeginTimestamp());

                        // 挂断前处于来电或等待状态则为未接来电
                        if (4 == oldCall.getState() || 5 == oldCall.getState()) {
                            mMissedCallsCount++;
                            // Removing any pending notify before sending keeps at most one queued;
                            // it reads mMissedCallsCount when handled, so it reports the latest
                            // value.
                            removeMessages(MSG_NOTIFY_MISSED_CALLS_COUNT);
                            sendEmptyMessage(MSG_NOTIFY_MISSED_CALLS_COUNT);

                            entry.setType(BTPhoneConstants.PBAP_MISSED_CALLS);

                        } else {
                            // 去电
                            if (oldCall.isOutgoing()) {
                                entry.setType(BTPhoneConstants.PBAP_OUTGOING_CALLS);
                            } else {
                                entry.setType(BTPhoneConstants.PBAP_INCOMING_CALLS);
                            }
                        }

                        mListener.onOneCallLogAdded(entry);
                    }

                    // 更新当前电话状态列表
                    mCurrentCalls.remove(call.getId());
                } else {
                    if (null != oldCall) {
                        oldCall.setState(call.getState());

                        // The wrapper is reused so its begin timestamp and outgoing flag survive
                        // state changes.
                        mCurrentCalls.put(call.getId(), oldCall);
                    } else {
                        mCurrentCalls.put(call.getId(), new BTCallWrapper(call));
                    }
                }

                // 通话中关闭媒体音
                handleAudioFocus(mCurrentCalls);

                // 通话状态改变响铃
                handleRing(call);

                // 自动接听
                handleAutoAccept(call);

                // 通知通话状态
                notifyAllCallStateChanged(call);
                break;

            case MSG_REMOTE_DEVICE_CONNECT_CHANGED:
                int state = msg.arg1;
                BTDevice device = (BTDevice) msg.obj;
                BTLog.d("MSG_REMOTE_DEVICE_CONNECT_CHANGED state=" + state + ", device=" + (null == device ? null : device.toString()));
                if (state == BTPhoneConstants.STATE_CONNECTED) { // 已连接
                    // Clearing before reloading drops calls from any earlier device before the
                    // service's current list is read.
                    clear();

                    initCurrentCalls();
                } else if (state == BTPhoneConstants.STATE_DISCONNECTED) { // 已断开
                    clear();
                }
                break;

            case MSG_RING_START:
                BTLog.d("MSG_RING_START mIsRinging=" + mIsRinging);
                // Repeated INCOMING updates send repeated start messages; this guard keeps
                // playback and onRingStart from restarting.
                if (!mIsRinging) {
                    mIsRinging = true;

                    // 开始响铃
                    ringStart();

                    mListener.onRingStart();
                }
                break;

            case MSG_RING_STOP:
                BTLog.d("MSG_RING_STOP mIsRinging=" + mIsRinging);
                // Unlike start, stop is not guarded, so onRingStop is reported even when nothing
                // was ringing.
                mIsRinging = false;
                ringStop();

                mListener.onRingStop();
                break;

            case MSG_AUTO_ACCEPT:
                BTLog.d("MSG_AUTO_ACCEPT");
                BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
                if (null != btPhoneService) {
                    btPhoneService.acceptCall();
                } else {
                    BTLog.w("MSG_AUTO_ACCEPT btPhoneService is null!!!");
                }
                break;

            case MSG_NOTIFY_MISSED_CALLS_COUNT:
                mListener.onMissedCallsCountChanged(mMissedCallsCount);
                break;

            default:
                BTLog.e("default msg.what=" + msg.what);
                break;
        }
    }

    // 抢占音频焦点-start
    public boolean requestAudioFocusForCall() {
        BTLog.i("Enter");

        // Transient focus on the music stream is requested on every state change while any call
        // exists; the granted result is not used by handleAudioFocus.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocusOfCall() {
        BTLog.i("Enter");
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            BTLog.d("focusChange=" + focusChange + DescribeUtils.getAudioDescribe(focusChange));
        }
    };
    // 抢占音频焦点-end

    // 通话中关闭媒体音-start
    private void handleAudioFocus(Map<Integer, BTCallWrapper> calls) {
        if (calls.size() > 0) {
            requestAudioFocusForCall();
        } else {
            abandonAudioFocusOfCall();
        }
    }

    // 通话中关闭媒体音-end

    // 来电铃声-start
    private void initRing() {
        // The asset descriptor is opened once and reused for every ring; onDestroy closes it.
        mRingPlayer = new MediaPlayer();
        AssetManager am = mContext.getAssets();
        try {
            mAssetFileDescriptor = am.openFd("ring.mp3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ringStart() {
        if (null == mAssetFileDescriptor) {
            BTLog.w("mAssetFileDescriptor is null!!!");
            // Without the asset, ringing is silently skipped, but mIsRinging and the listener
            // callback are still set by MSG_RING_START.
            return;
        }

        try {
            // reset returns the player to its idle state, which setDataSource requires when it was
            // already playing or stopped.
            mRingPlayer.reset();
            mRingPlayer.setDataSource(mAssetFileDescriptor);
            mRingPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mRingPlayer.prepare();
            mRingPlayer.start();

            // 添加循环播放
            mRingPlayer.setOnCompletionListener(mRingCompletedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ringStop() {
        try {
            // Exceptions, for example when stop is called on a player that was never started, are
            // only printed.
            mRingPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 添加循环播放
    private MediaPlayer.OnCompletionListener mRingCompletedListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            BTLog.d("mp=" + mp + ", mIsRinging=" + mIsRinging);
            if (mIsRinging) {
                ringStart();
            }
        }
    };

    /**
     * 根据通话状态处理本地响铃，远端不支持带内铃声时才使用本地铃声
     * @param call
     */
    private void handleRing(BTCall call) {
        int state = call.getState();

        boolean isNeedLocalRing = false;
        // In LOCAL mode every state below drives local ringing; in IN_BAND mode it does so only
        // while the phone lacks in-band ringtone support.
        if (RING_MODE_LOCAL == mRingMode) {
            isNeedLocalRing = true;
        } else if (RING_MODE_IN_BAND_RINGTONE == mRingMode && !mIsRemoteInBandRingtoneSupport) {
            BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
            if (null != btPhoneService) {
                mIsRemoteInBandRingtoneSupport = btPhoneService.isRemoteInBandRingtoneSupport();
                if (!mIsRemoteInBandRingtoneSupport) {
                    isNeedLocalRing = true;
                }
            } else {
                BTLog.w("btPhoneService is null!!!");
                isNeedLocalRing = true;
            }
        }

        if (isNeedLocalRing) {
            // Cancelling a queued start before sending stop keeps a late start from ringing after
            // the call is answered or dialled.
            if (state == 0 || state == 3 || state == 2) { // ACTIVE, ALERTING, DIALING
                // 停止响铃
                removeMessages(MSG_RING_START);
                sendEmptyMessage(MSG_RING_STOP);

                setCallMuted(false);
            } else if (state == 4) { // INCOMING
                // 开始响铃
                removeMessages(MSG_RING_STOP);
                sendEmptyMessage(MSG_RING_START);
                // The SCO stream is muted while the local tone plays and unmuted on ACTIVE,
                // ALERTING or DIALING.
                setCallMuted(true);
            } else if (state == 7) { // TERMINATED
                // 挂断后停止响铃
                removeMessages(MSG_RING_START);
                sendEmptyMessage(MSG_RING_STOP);
            }
        }
    }

    private void setCallMuted(boolean mute) {
        BTLog.i("mute=" + mute);
        if (mute) {
            // 静音
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_MUTE, 0);
        } else {
            // 取消静音
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_UNMUTE, 0);
        }
    }
    // 来电铃声-end

    // 自动接听-start
    private void initAutoAccept() {
        BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
        if (null != btPhoneService) {
            mIsAutoAccept = btPhoneService.isAutoAcceptOn();
        } else {
            BTLog.e("btPhoneService is null!!!");
        }

        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // onChange runs there rather than on this handler's looper.
        mAutoAcceptObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
                if (null != btPhoneService) {
                    mIsAutoAccept = btPhoneService.isAutoAcceptOn();
                    if (!mIsAutoAccept) {
                        // Turning the setting off cancels a countdown that has already started.
                        removeMessages(MSG_AUTO_ACCEPT);
                    }
                } else {
                    BTLog.d("AutoAcceptObserver.onChange(" + selfChange + ") btPhoneService is null");
                }
            }
        };
        BTSettingsUtils.registerContentObserver(BTSettingsUtils.getGlobalUri("bt_auto_accept"), mAutoAcceptObserver);
        BTLog.d("mIsAutoAccept=" + mIsAutoAccept);
    }

    private void handleAutoAccept(BTCall call) {
        if (call.getState() == 4) { // INCOMING
            // The hasMessages check keeps repeated INCOMING updates from restarting the countdown.
            if (mIsAutoAccept && !hasMessages(MSG_AUTO_ACCEPT)) {
                // 来电5秒后自动接听
                sendEmptyMessageDelayed(MSG_AUTO_ACCEPT, BTPhoneConstants.AUTO_ACCEPT_WAITTIME);
            }
        } else {
            // Any other state from any call, such as ACTIVE or TERMINATED, cancels a pending
            // auto-accept.
            removeMessages(MSG_AUTO_ACCEPT);
        }
    }
    // 自动接听-end


    // 通知通话状态-start
    private void notifyAllCallStateChanged(BTCall call) {
        BTLog.i("Enter");
        if (mCarManager != null) {
            EventProxyClient eventProxy = mCarManager.getEventProxy(mContext);
            if (eventProxy != null) {
                PhoneStatus status = new PhoneStatus();
                status.mCallId = call.getId();
                // The number is used for both the name and the number fields.
                status.mCallName = call.getNumber();
                status.mCallNum = call.getNumber();
                status.mCallType = 1; // 1普通电话

                // Several call states collapse to the same status code: ACTIVE, HELD, WAITING and
                // HELD_BY_RESPONSE_AND_HOLD all map to 4, TERMINATED and unknown states to 0.
                switch (call.getState()) {
                    case 0: // ACTIVE
                        status.mCallStatus = 4;
                        break;
                    case 1: // HELD
                        status.mCallStatus = 4;
                        break;
                    case 2: // DIALING
                        status.mCallStatus = 1;
                        break;
                    case 3: // ALERTING
                        status.mCallStatus = 2;
                        break;
                    case 4: // INCOMING
                        status.mCallStatus = 3;
                        break;
                    case 5: // WAITING
                        status.mCallStatus = 4;
                        break;
                    case 6: // HELD_BY_RESPONSE_AND_HOLD
                        status.mCallStatus = 4;
                        break;
                    case 7: // TERMINATED
                        status.mCallStatus = 0;
                        break;
                    default:
                        status.mCallStatus = 0;
                        break;
                }
                eventProxy.setPhoneStatus(status);
            }
        } else {
            BTLog.e("mCarManager is null!!!");
        }

        // The listener is told even when the car manager or event proxy is unavailable.
        mListener.onCallStateChangedToClient(call);
    }
    // 通知通话状态-end

    /**
     * 判定是否是网络电话
     * 本机号码已知时，号码为空、与本机号码相同、为"0"或"10000000"、以本机号码结尾，
     * 或加上"86"/"+86"前缀后与本机号码相同，都认为是网络电话
     *
     * @param call
     * @param remotePhoneNumber
     * @return
     */
    private boolean isNetCall(BTCall call, String remotePhoneNumber) {
        boolean isNetCall = false;

        String number = call.getNumber();
        // With the own number unknown, every call is treated as a normal call.
        if (!TextUtils.isEmpty(remotePhoneNumber)) {
            if (TextUtils.isEmpty(number)) {
                isNetCall = true;
            } else if (number.equals(remotePhoneNumber)) {
                isNetCall = true;
            } else if (number.equals("0") || number.equals("10000000")) {
                isNetCall = true;
            } else {
                int numberLen = number.length();
                int remotePhoneNumberLen = remotePhoneNumber.length();
                // Example: own number "123456" and call number "99123456": the lengths are 8 and
                // 6, lastIndexOf gives 2, and 2 + 6 = 8, so it is a net call; own numbers shorter
                // than 6 digits skip this test.
                if (numberLen > remotePhoneNumberLen && remotePhoneNumberLen >= 6) {
                    // 号码以本机号码结尾且前面还有其它数字
                    int index = number.lastIndexOf(remotePhoneNumber);
                    if (index > 0 && (index + remotePhoneNumberLen) == numberLen) {
                        isNetCall = true;
                        return isNetCall;
                    }
                }

                // Example: call number "123456" with own number "86123456" or "+86123456" counts
                // as a net call.
                if (("86" + number).equals(remotePhoneNumber) || ("+86" + number).equals(remotePhoneNumber)) {
                    isNetCall = true;
                }

            }
        }

        return isNetCall;
    }

    private void initCurrentCalls() {
        BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
        if (null != btPhoneService) {
            mRemotePhoneNumber = btPhoneService.getRemotePhoneNumber();

            // Calls are added on top of the existing map; only the connect path clears it first.
            List<BTCall> calls = btPhoneService.getCurrentCalls();
            // A null list returns before the in-band ringtone flag is refreshed.
            if (null == calls) return;

            // 记录当前通话并标记网络电话
            for (BTCall call : calls) {
                call.setNetCall(isNetCall(call, mRemotePhoneNumber));
                // Each wrapper gets the current time as its begin timestamp, so a call in progress
                // at reload is logged from the reload time.
                mCurrentCalls.put(call.getId(), new BTCallWrapper(call));
            }

            // 更新远端是否支持带内铃声
            mIsRemoteInBandRingtoneSupport = btPhoneService.isRemoteInBandRingtoneSupport();
        } else {
            BTLog.w("MSG_CALL_STATE_CHANGED btPhoneService is null!!!");
        }

    }

    /**
     * Resets per-device state; the missed count returns to 0 without a notify callback. The calls'
     * audio focus and a ring's SCO mute end with them.
     */
    private void clear() {
        BTLog.d("Enter");
        mCurrentCalls.clear();
        handleAudioFocus(mCurrentCalls);
        mRemotePhoneNumber = "";
        mMissedCallsCount = 0;

        if (mIsRinging) {
            mIsRinging = false;
            ringStop();
            setCallMuted(false);

            mListener.onRingStop();
        }
    }

    /**
     * 给通话列表填充已记录的网络电话标记
     */
    public List<BTCall> getCurrentCalls(List<BTCall> calls) {
        // The caller's list is updated in place and returned, so the result is the same object.
        if (null == calls || calls.size() == 0) return calls;

        if (calls.size() != mCurrentCalls.size()) {
            BTLog.w("size is not equal!!! calls=" + BTProxyUtils.printList(calls)
                    + ", mCurrentCalls=" + getCurrentCallsString(mCurrentCalls));
        }

        for (BTCall call : calls) {
            // Calls not in the map keep whatever net-call flag they arrived with.
            if (mCurrentCalls.containsKey(call.getId())) {
                call.setNetCall(mCurrentCalls.get(call.getId()).isNetCall());
            } else {
                BTLog.w("cannot find id=" + call.getId() + ", call=" + call.toString());
            }
        }

        return calls;
    }

    public int getMissedCallsCount() {
        BTLog.d("mMissedCallsCount=" + mMissedCallsCount);
        return mMissedCallsCount;
    }

    /**
     * 减掉未接来电数
     *
     * @param num -1表示清零；大于等于0则减掉，结果最小为0；其它负数无效
     * @return num是否有效
     */
    public boolean removeMissedCallsCount(int num) {
        boolean ret = false;
        // Example: with a count of 3, num 5 gives -2, which is clamped to 0; the reset constant
        // sets 0 directly.
        if (BTPhoneConstants.REMOVE_ALL_MISSED_CALLS_COUNT == num) {
            mMissedCallsCount = 0;
            ret = true;
        } else if (num >= 0) {
            mMissedCallsCount -= num;
            if (mMissedCallsCount < 0) mMissedCallsCount = 0;
            ret = true;
        } else {
            BTLog.e("mMissedCallsCount=" + mMissedCallsCount + ", num=" + num + " is not valid!!!");
        }

        // Valid requests always queue a notify, even when the count did not change.
        if (ret) {
            removeMessages(MSG_NOTIFY_MISSED_CALLS_COUNT);
            sendEmptyMessage(MSG_NOTIFY_MISSED_CALLS_COUNT);
        }

        BTLog.d("num=" + num + ", ret=" + ret);
        return ret;
    }


    private class BTPhoneStateChangedListener extends BTPhoneServiceInnerListener {
        @Override
        public void onServiceReady(boolean isReady) {
            // The Boolean is boxed into msg.obj and unboxed by the MSG_SERVICE_READY case.
            obtainMessage(MSG_SERVICE_READY, isReady).sendToTarget();
        }

        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int status) {
            // The connection state travels in arg1 and the device in obj, matching what
            // MSG_REMOTE_DEVICE_CONNECT_CHANGED reads.
            obtainMessage(MSG_REMOTE_DEVICE_CONNECT_CHANGED, status, 0, device).sendToTarget();
        }

        @Override
        public void onCallStateChanged(BTCall call) {
            obtainMessage(MSG_CALL_STATE_CHANGED, call).sendToTarget();
        }
    }

    /**
     * Copy of a call plus the time it was first recorded; the copy constructor stamps that time,
     * while the no-argument one leaves Integer.MIN_VALUE.
     */
    private class BTCallWrapper extends BTCall {
        private long mBeginTimestamp = Integer.MIN_VALUE;

        public BTCallWrapper() {
        }

        public BTCallWrapper(BTCall call) {
            setId(call.getId());
            setState(call.getState());
            setNumber(call.getNumber());
            setOutgoing(call.isOutgoing());
            setNetCall(call.isNetCall());

            mBeginTimestamp = System.currentTimeMillis();
        }

        public long getBeginTimestamp() {
            return mBeginTimestamp;
        }

        public void setBeginTimestamp(long timestamp) {
            mBeginTimestamp = timestamp;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder("BTCall{");
            builder.append("mId: ").append(getId());
            builder.append(", mState: ");
            switch (getState()) {
                case 0:
                    builder.append("ACTIVE");
                    break;
                case 1:
                    builder.append("HELD");
                    break;
                case 2:
                    builder.append("DIALING");
                    break;
                case 3:
                    builder.append("ALERTING");
                    break;
                case 4:
                    builder.append("INCOMING");
                    break;
                case 5:
                    builder.append("WAITING");
                    break;
                case 6:
                    builder.append("HELD_BY_RESPONSE_AND_HOLD");
                    break;
                case 7:
                    builder.append("TERMINATED");
                    break;
                default:
                    builder.append(getState());
                    break;
            }
            builder.append(", mNumber: ").append(getNumber());
            builder.append(", mOutgoing: ").append(isOutgoing());
            builder.append(", isNetCall: ").append(isNetCall());
            builder.append(", mBeginTimestamp: ").append(mBeginTimestamp);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Formats the map as "id==>call" pairs separated by "; ", with no separator after the last.
     */
    private String getCurrentCallsString(Map<Integer, BTCallWrapper> calls) {
        StringBuilder sb = new StringBuilder();

        Iterator<Map.Entry<Integer, BTCallWrapper>> iter = calls.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, BTCallWrapper> entry = iter.next();
            sb.append(entry.getKey());
            sb.append("==>");
            sb.append(entry.getValue());
            if (iter.hasNext()) {
                sb.append(';').append(' ');
            }
        }

        return sb.toString();
    }

    /**
     * Writes this handler's call, ring, missed-count and auto-accept state to a debug dump.
     */
    protected void dump(FileDescriptor fd, final PrintWriter writer, String[] args) {
        writer.println("=================== " + CallStateHandler.class.getSimpleName() + " ===================");
        writer.println("mCurrentCalls=" + getCurrentCallsString(mCurrentCalls));
        writer.println("mRemotePhoneNumber=" + mRemotePhoneNumber);
        writer.println("mMissedCallsCount=" + mMissedCallsCount);
        writer.println("mIsRinging=" + mIsRinging);
        writer.println("mIsAutoAccept=" + mIsAutoAccept);
    }
}
