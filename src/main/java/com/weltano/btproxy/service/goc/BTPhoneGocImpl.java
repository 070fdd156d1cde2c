/*
 * Adapts the remote HFP and PBAP services, reached through INfCommandHfp and INfCommandPbap, to
 * the proxy's IBTPhoneServiceImpl phone interface as one shared instance. Construction starts a
 * private handler thread whose first message binds both services. Until both command binders are
 * held, calls such as dial, acceptCall or downloadContact return false, null or Integer.MIN_VALUE
 * without reaching the remote side. Events from the two registered callbacks arrive on binder
 * threads, are converted to proxy constants and posted to that handler thread, which alone calls
 * the BTPhoneServiceInnerListener, so the listener sees them one at a time in arrival order.
 * mDownloadType and mDownloadId are set when a phonebook or call-log download is accepted and are
 * shared with the PBAP callback, which uses them to label each sync event and clears them when the
 * download leaves the downloading state.
 */
package com.weltano.btproxy.service.goc;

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
import com.weltano.btproxy.common.BTPhoneConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.ContactsBaseUtil;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.service.BTPhoneServiceInnerListener;
import com.weltano.btproxy.service.IBTPhoneServiceImpl;
import com.weltano.btproxy.service.PbapContactEntry;
import com.nforetek.bt.aidl.INfCallbackHfp;
import com.nforetek.bt.aidl.INfCallbackPbap;
import com.nforetek.bt.aidl.INfCommandHfp;
import com.nforetek.bt.aidl.INfCommandPbap;
import com.nforetek.bt.aidl.NfHfpClientCall;
import com.nforetek.bt.aidl.NfPbapContact;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every public command first checks isServiceConnected, then turns a RemoteException into its
 * failure value after printing the stack trace, so callers learn of a failure only from the return
 * value.
 */
public class BTPhoneGocImpl implements IBTPhoneServiceImpl {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference before the constructor's writes are visible to it.
     */
    private static volatile BTPhoneGocImpl mInstance = null;
    /**
     * Used only to start and bind the two remote services.
     */
    private Context mContext;
    /**
     * Receives every converted event, always from the handler thread, plus the onServiceReady
     * reports from the service connections.
     */
    private BTPhoneServiceInnerListener mListener;
    
    private HandlerThread mBTPhoneImplHandlerThread = null;
    /**
     * Bound to mBTPhoneImplHandlerThread's looper; every callback posts here rather than calling
     * the listener directly.
     */
    private BTPhoneImplHandler mBTPhoneImplHandler = null;
    
    /**
     * Set by the matching ServiceConnection on connect and cleared on disconnect; both binders
     * must be non-null for any command to run, even one that uses only one of them.
     */
    private INfCommandHfp mINfCommandHfp = null;
    private INfCommandPbap mINfCommandPbap = null;
    
    /**
     * The BTPhoneConstants type of the download the remote side last accepted, or PBAP_NONE. It is
     * written by the download methods on the caller's thread and read and cleared by
     * onPbapStateChanged on a binder thread, hence volatile.
     */
    private volatile int mDownloadType = BTPhoneConstants.PBAP_NONE;
    /** The contact's index in the phonebook while a download by id runs, else 0. */
    private volatile int mDownloadId = 0;
	
    /**
     * Private so that getInstance is the only way in; the handler thread is started here, so
     * building an instance immediately begins binding.
     */
    private BTPhoneGocImpl(Context context, BTPhoneServiceInnerListener listener) {
        mContext = context;
        mListener = listener;
        
        initThread();
    }
    
    /**
     * Only the first call's context and listener are kept; later calls return the same instance
     * and ignore their arguments, even when they differ. The outer check avoids locking once the
     * instance exists, and the inner one stops two racing first calls from building two instances
     * and two handler threads.
     */
    public static BTPhoneGocImpl getInstance(Context context, BTPhoneServiceInnerListener listener) {
        if (null == mInstance) {
            synchronized (BTPhoneGocImpl.class) {
                if (null == mInstance) {
                    mInstance = new BTPhoneGocImpl(context, listener);
                }
            }
        }
        return mInstance;
    }
    
    /**
     * The HFP and PBAP bindings connect independently, so for a while one binder may be set while
     * this still returns false.
     */
    private boolean isServiceConnected() {
        if (null == mINfCommandHfp || null == mINfCommandPbap) {
            return false;
        }
        return true;
    }
    
    /**
     * Asks the HFP service to connect to the device's address. A true result means the request was
     * accepted; the resulting state is reported later through onHfpStateChanged and
     * MSG_CONNECTION_STATE_CHANGED.
     */
    @Override
    public boolean connectDevice(BTDevice device) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpConnect(device.getAddr());
                if (!ret) {
                    BTLog.w("device=" + device.getAddr() + " connectDevice hfp fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("device=" + device.getAddr() + ", ret=" + ret);
        return ret;
    }

    /**
     * Mirrors connectDevice with the HFP disconnect request; the new state arrives later through
     * the same callback path.
     */
    @Override
    public boolean disconnectDevice(BTDevice device) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpDisconnect(device.getAddr());
                if (!ret) {
                    BTLog.w("device=" + device.getAddr() + " disconnectDevice hfp fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("device=" + device.getAddr() + ", ret=" + ret);
        return ret;
    }
    
    /**
     * Returns Integer.MIN_VALUE when unbound or when the remote call throws. Otherwise any value
     * besides connected, disconnecting or connecting reads as STATE_DISCONNECTED, unlike
     * gocToBTHfpConnectionState, which passes unknown values through unchanged.
     */
    private int getHfpConnectionState() {
        int ret = Integer.MIN_VALUE;
        int hfpConnectionState = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                hfpConnectionState = mINfCommandHfp.getHfpConnectionState();
                // map the nforetek state to the proxy connection state
                if (BTGocConstants.STATE_CONNECTED == hfpConnectionState) {
                    ret = BTPhoneConstants.STATE_CONNECTED;
                } else if (BTGocConstants.STATE_DISCONNECTING == hfpConnectionState) {
                    ret = BTPhoneConstants.STATE_DISCONNECTING;
                } else if (BTGocConstants.STATE_CONNECTING == hfpConnectionState) {
                    ret = BTPhoneConstants.STATE_CONNECTING;
                } else {
                    ret = BTPhoneConstants.STATE_DISCONNECTED;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("hfpConnectionState=" + hfpConnectionState + ", ret=" + ret + DescribeUtils.getConnectionDescribe(ret));
        return ret;
    }
    
    /**
     * Applies the same mapping as getHfpConnectionState to the PBAP link: three known states map
     * across, and every other value reads as STATE_DISCONNECTED.
     */
    private int getPbapConnectionState() {
        int ret = Integer.MIN_VALUE;
        int pbapConnectionState = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                pbapConnectionState = mINfCommandPbap.getPbapConnectionState();
                if (BTGocConstants.STATE_CONNECTED == pbapConnectionState) {
                    ret = BTPhoneConstants.STATE_CONNECTED;
                } else if (BTGocConstants.STATE_DISCONNECTING == pbapConnectionState) {
                    ret = BTPhoneConstants.STATE_DISCONNECTING;
                } else if (BTGocConstants.STATE_CONNECTING == pbapConnectionState) {
                    ret = BTPhoneConstants.STATE_CONNECTING;
                } else {
                    ret = BTPhoneConstants.STATE_DISCONNECTED;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("pbapConnectionState=" + pbapConnectionState + ", ret=" + ret + DescribeUtils.getConnectionDescribe(ret));
        return ret;
    }

    /**
     * The local state is the HFP link state alone; the PBAP link's state does not affect it.
     */
    @Override
    public int getLocalBTConnectionState() {
        return getHfpConnectionState();
    }

    /**
     * Reports the HFP state only for the device whose address equals the connected one. Any other
     * device, or no valid connected address, gives STATE_DISCONNECTED, and an unbound service
     * gives Integer.MIN_VALUE.
     */
    @Override
    public int getRemoteDeviceConnectionState(BTDevice device) {
        int ret = Integer.MIN_VALUE;
        
        String address = "";
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            address = getCurrentAddress();
            // String.equals is case-sensitive, so a device given as aa:bb:cc:dd:ee:ff does not
            // match a connected AA:BB:CC:DD:EE:FF and reads as disconnected.
            if (TextUtils.isEmpty(address) || !device.getAddr().equals(address)) {
                ret = BTPhoneConstants.STATE_DISCONNECTED;
            } else {
                // This queries the HFP state a second time instead of reusing anything fetched
                // above.
                ret = getLocalBTConnectionState();
            }
        }
        BTLog.d("device=" + device.getAddr() + ", currentAddress=" + address + ", ret=" + ret + DescribeUtils.getConnectionDescribe(ret));
        return ret;
    }
    
    /**
     * Null when unbound, when the remote call throws, or when the returned text fails
     * BTProxyUtils.checkBluetoothAddress. Every address-taking command and download below goes
     * through here, so any non-address answer from the service becomes null for them.
     */
    private String getCurrentAddress() {
        String ret = null;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.getHfpConnectedAddress();
                if (!BTProxyUtils.checkBluetoothAddress(ret)) {
                    ret = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }
    
    public String getCurrentName() {
        String ret = null;
        BTLog.d("ret=" + ret);
        return ret;
    }
    
    /**
     * Builds a device with an empty name from the connected HFP address, or returns null when
     * getCurrentAddress finds none.
     */
    @Override
    public BTDevice getCurrentDevice() {
        BTDevice device = null;
        String address = getCurrentAddress();
        if (TextUtils.isEmpty(address)) {
            device = null;
        } else {
            device = new BTDevice("", address);
        }
        BTLog.i("device=" + (null == device ? null : device.toString()));
        return device;
    }

    /**
     * Returns the indicator value exactly as the remote service gives it, with no scaling against
     * a maximum; Integer.MIN_VALUE when unbound or on a remote failure.
     */
    @Override
    public int getBatteryLevel() {
        int ret = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.getHfpRemoteBatteryIndicator();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * Same shape as getBatteryLevel: the raw remote signal strength, or Integer.MIN_VALUE when
     * unbound or failing.
     */
    @Override
    public int getSignalLevel() {
        int ret = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.getHfpRemoteSignalStrength();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * The subscriber number the phone reports over HFP, or null when unbound or on a remote
     * failure.
     */
    @Override
    public String getRemotePhoneNumber() {
        String ret = null;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.getHfpRemoteSubscriberNumber();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * Returns null, not an empty list, when unbound, on failure, or when the service lists no
     * calls; if every listed call is terminated, the result is an empty list instead. Example: one
     * active call and one terminated call give a one-element list holding the active call with
     * state 0.
     */
    @Override
    public List<BTCall> getCurrentCalls() {
        List<BTCall> list = null;
        List<NfHfpClientCall> gocHfpClientCallList = null;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                gocHfpClientCallList = mINfCommandHfp.getHfpCallList();
                if (null != gocHfpClientCallList && gocHfpClientCallList.size() > 0) {
                    list = new ArrayList<BTCall>();
                    for (NfHfpClientCall call : gocHfpClientCallList) {
                        // gocToBTCallState passes unknown remote states through unchanged, so an
                        // unknown raw value that happens to be 7 is dropped too.
                        int state = gocToBTCallState(call.getState());
                        // state 7 calls are left out of the list
                        if (7 == state) {
                            continue;
                        }
                        list.add(new BTCall(call.getId(), state, call.getNumber(), call.isOutgoing()));
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("gocHfpClientCallList=" + gocHfpClientCallList + ", list.size()=" + (null == list ? "null" : list.size()));
        return list;
    }

    /**
     * The number is passed on unchecked; an empty or malformed number is left for the remote
     * service to refuse.
     */
    @Override
    public boolean dial(String num) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpDialCall(num);
                if (!ret) {
                    BTLog.w("num=" + num + " reqHfpDialCall fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("num=" + num + ", ret=" + ret);
        return ret;
    }

    @Override
    public boolean redial() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpReDial();
                if (!ret) {
                    BTLog.w("reqHfpReDial fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * Same as acceptCallWithFlag with FLAG_ACCEPT_NONE.
     */
    @Override
    public boolean acceptCall() {
        return acceptCallWithFlag(BTPhoneConstants.FLAG_ACCEPT_NONE);
    }

    /**
     * Translates the proxy accept flag into the remote answer flag. An unknown flag keeps the
     * CALL_ACCEPT_NONE default, so it answers as a plain accept rather than failing; for example,
     * FLAG_ACCEPT_HOLD becomes CALL_ACCEPT_HOLD. The log prints realFlag even when unbound, where
     * it is the default.
     */
    @Override
    public boolean acceptCallWithFlag(int flag) {
        boolean ret = false;
        int realFlag = BTGocConstants.CALL_ACCEPT_NONE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            if (BTPhoneConstants.FLAG_ACCEPT_NONE == flag) {
                realFlag = BTGocConstants.CALL_ACCEPT_NONE;
            } else if (BTPhoneConstants.FLAG_ACCEPT_HOLD == flag) {
                realFlag = BTGocConstants.CALL_ACCEPT_HOLD;
            } else if (BTPhoneConstants.FLAG_ACCEPT_TERMINATE == flag) {
                realFlag = BTGocConstants.CALL_ACCEPT_TERMINATE;
            } 
            try {
                ret = mINfCommandHfp.reqHfpAnswerCall(realFlag);
                if (!ret) {
                    BTLog.w("acceptCallWithFlag(" + flag + ") answer call(" + realFlag + ") fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("flag=" + flag + DescribeUtils.getAcceptCallFlagDescribe(flag) + ", realFlag=" + realFlag + ", ret=" + ret);
        return ret;
    }

    @Override
    public boolean holdCall() {
        BTLog.i("ret=false");
        return false;
    }

    /**
     * Picks the remote command from the number of live calls returned by getCurrentCalls.
     */
    @Override
    public boolean rejectCall() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                // getCurrentCalls leaves terminated calls out, so a finished call does not push
                // the count to two. Null means no calls or a failed query and takes the
                // single-call branch, as does one ringing call.
                List<BTCall> calls = getCurrentCalls();
                if (null == calls || calls.size() < 2) {
                    // The connected address comes from getCurrentAddress, which runs the HFP query
                    // again.
                    ret = mINfCommandHfp.reqHfpRejectIncomingCall(getCurrentAddress());
                    if (!ret) {
                        BTLog.w("reqHfpRejectIncomingCall fail!!!");
                    }
                } else {
                    // with two or more calls the waiting one is rejected through answer flag 3
                    ret = mINfCommandHfp.reqHfpAnswerCall(BTGocConstants.CALL_HANG_UP_WAIT);
                    if (!ret) {
                        BTLog.w("reqHfpAnswerCall fail!!!");
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * The DTMF string is sent unchanged to the currently connected address.
     */
    @Override
    public boolean sendDTMF(String dtmf) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpSendDtmf(getCurrentAddress(), dtmf);
                if (!ret) {
                    BTLog.w("dtmf=" + dtmf + " reqHfpSendDtmf fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("dtmf=" + dtmf + ", ret=" + ret);
        return ret;
    }

    /**
     * Ends whatever the remote side treats as the current call on the connected address; to end
     * one call among several, use terminateCallById.
     */
    @Override
    public boolean terminateCall() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpTerminateCurrentCall(getCurrentAddress());
                if (!ret) {
                    BTLog.w("reqHfpTerminateCurrentCall fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * The id is the one BTCall carries, copied from NfHfpClientCall.getId in getCurrentCalls and
     * onHfpCallChanged.
     */
    @Override
    public boolean terminateCallById(int id) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpTerminateCallById(id);
                if (!ret) {
                    BTLog.w("reqHfpTerminateCallById fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("id=" + id + ", ret=" + ret);
        return ret;
    }

    /**
     * Returns the remote service's stream type unchanged, or Integer.MIN_VALUE when unbound or
     * failing.
     */
    @Override
    public int getStreamType() {
        int ret = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.getStreamType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * The value is forwarded as given, with no check against known stream types.
     */
    @Override
    public boolean setStreamType(int streamType) {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.setStreamType(streamType);
                if (!ret) {
                    BTLog.w("setStreamType fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("streamType=" + streamType + ", ret=" + ret);
        return ret;
    }

    /**
     * Asks the remote side to move call audio to this end. The resulting audio state arrives later
     * through onHfpAudioStateChanged and MSG_AUDIO_STATE_CHANGED.
     */
    @Override
    public boolean connectAudio() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpAudioTransferToCarkit(getCurrentAddress());
                if (!ret) {
                    BTLog.w("reqHfpAudioTransferToCarkit fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * The reverse of connectAudio: it hands call audio back to the phone, and the change is
     * reported through the same audio callback.
     */
    @Override
    public boolean disconnectAudio() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.reqHfpAudioTransferToPhone(getCurrentAddress());
                if (!ret) {
                    BTLog.w("reqHfpAudioTransferToPhone fail!!!");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }

    /**
     * Unlike getHfpConnectionState, an unknown remote value maps to STATE_AUDIO_DISCONNECTED
     * through gocToBTAudioState; only an unbound or failing service gives Integer.MIN_VALUE.
     */
    @Override
    public int getAudioState() {
        int ret = Integer.MIN_VALUE;
        int audioState = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                audioState = mINfCommandHfp.getHfpAudioConnectionState();
                ret = gocToBTAudioState(audioState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("audioState=" + audioState + ", ret=" + ret + DescribeUtils.getAudioStateDescribe(ret));
        return ret;
    }

    /**
     * The type of the accepted download still in progress, or PBAP_NONE. A by-id download reads as
     * PBAP_PHONE_MEMORY_CONTACT_PHOTO.
     */
    @Override
    public int getDownloadType() {
        int ret = mDownloadType;
        BTLog.d("mDownloadType=" + mDownloadType + ", ret=" + ret);
        return ret;
    }

    /**
     * Starts a whole-phonebook download from phone memory, with or without photos, from the
     * connected device. mDownloadType is recorded only after the service accepts the request,
     * because onPbapStateChanged reads it to decide whether the events that follow are contact or
     * call-log events; a refused request leaves the previous value in place.
     */
    @Override
    public boolean downloadContact(int type) {
        boolean ret = false;
        String address = "";
        int gocType = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            address = getCurrentAddress();
            // Without a valid connected address no request is sent: false is returned and the
            // download state is untouched.
            if (!BTProxyUtils.checkBluetoothAddress(address)) {
                BTLog.e("address is " + address + ", so return!!!");
            } else {
                try {
                    if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT == type) {
                        gocType = BTGocConstants.PBAP_STORAGE_PHONE_MEMORY;
                    } else if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO == type) {
                        gocType = BTGocConstants.PBAP_STORAGE_PHONE_MEMORY_PHOTO;
                    } else {
                        BTLog.w("type=" + type + " is not valid!!!");
                    }
                    // an unknown type leaves gocType unset and skips the request
                    if (Integer.MIN_VALUE != gocType) {
                        // mDownloadId is not set here, so each contact from this download gets
                        // whatever index mDownloadId holds, which is 0 once any earlier contact
                        // sync has ended.
                        ret = mINfCommandPbap.reqPbapDownload(address, gocType, 0, 0);
                        if (!ret) {
                            BTLog.w("reqPbapDownload fail!!!");
                        } else {
                            mDownloadType = type;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", gocType=" + gocType + ", address=" + address + ", ret=" + ret);
        return ret;
    }

    /**
     * Downloads a single phone-memory entry chosen by id. On acceptance the id is kept in
     * mDownloadId, so retPbapDownloadedContact stamps it as the entry's index; it goes back to 0
     * only when the contact sync ends in onPbapStateChanged.
     */
    @Override
    public boolean downloadContactById(int id) {
        boolean ret = false;
        String address = "";
        // the phone memory with photos, as downloadContact maps 102 (by id: 103)
        int gocType = BTGocConstants.PBAP_STORAGE_PHONE_MEMORY_PHOTO;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            address = getCurrentAddress();
            if (!BTProxyUtils.checkBluetoothAddress(address)) {
                BTLog.e("address is " + address + ", so return!!!");
            } else {
                try {
                    ret = mINfCommandPbap.reqPbapDownload(address, gocType, 11, id);
                    if (!ret) {
                        BTLog.w("reqPbapDownload fail!!!");
                    } else {
                        // its sync events and the contact go the photo download's way (102)
                        mDownloadType = BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO;
                        mDownloadId = id;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        BTLog.d("id=" + id + ", address=" + address + ", ret=" + ret);
        return ret;
    }

    /**
     * Maps the four proxy call-log types to remote storages. Example: PBAP_MISSED_CALLS requests
     * PBAP_STORAGE_MISSED_CALLS and, once accepted, makes the next DOWNLOADING state post
     * MSG_CALL_LOG_SYNC_START with PBAP_MISSED_CALLS in arg1.
     */
    @Override
    public boolean downloadCallLog(int type) {
        boolean ret = false;
        String address = "";
        int gocType = Integer.MIN_VALUE;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            address = getCurrentAddress();
            if (!BTProxyUtils.checkBluetoothAddress(address)) {
                BTLog.e("address is " + address + ", so return!!!");
            } else {
                try {
                    if (BTPhoneConstants.PBAP_CALL_LOGS == type) {
                        gocType = BTGocConstants.PBAP_STORAGE_CALL_LOGS;
                    } else if (BTPhoneConstants.PBAP_INCOMING_CALLS == type) {
                        gocType = BTGocConstants.PBAP_STORAGE_RECEIVED_CALLS;
                    } else if (BTPhoneConstants.PBAP_OUTGOING_CALLS == type) {
                        gocType = BTGocConstants.PBAP_STORAGE_DIALED_CALLS;
                    } else if (BTPhoneConstants.PBAP_MISSED_CALLS == type) {
                        gocType = BTGocConstants.PBAP_STORAGE_MISSED_CALLS;
                    } else {
                        BTLog.e("type=" + type + " is not valid!!!");
                    }
                    // an unknown type leaves gocType unset and skips the request
                    if (Integer.MIN_VALUE != gocType) {
                        ret = mINfCommandPbap.reqPbapDownload(address, gocType, 0, 0);
                        if (!ret) {
                            BTLog.w("reqPbapDownload fail!!!");
                        } else {
                            mDownloadType = type;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        BTLog.d("type=" + type + DescribeUtils.getPbapTypeDescribe(type) + ", gocType=" + gocType + ", address=" + address + ", ret=" + ret);
        return ret;
    }

    /**
     * Only asks the remote side to interrupt the transfer. mDownloadType is not cleared here but
     * in onPbapStateChanged when the state returns to ready or not-initialized, so that end event
     * is still labelled with the interrupted type.
     */
    @Override
    public boolean cancelDownload() {
        boolean ret = false;
        String address = "";
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            address = getCurrentAddress();
            if (!BTProxyUtils.checkBluetoothAddress(address)) {
                BTLog.e("address is " + address + ", so return!!!");
            } else {
                try {
                    ret = mINfCommandPbap.reqPbapDownloadInterrupt(address);
                    if (!ret) {
                        BTLog.w("reqPbapDownloadInterrupt fail!!!");
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        BTLog.d("address=" + address + ", ret=" + ret);
        return ret;
    }

    /**
     * Forwards the remote answer unchanged; false also covers an unbound service or a remote
     * failure.
     */
    @Override
    public boolean isRemoteInBandRingtoneSupport() {
        boolean ret = false;
        if (!isServiceConnected()) {
            BTLog.e("mINfCommandHfp=" + mINfCommandHfp + " or mINfCommandPbap=" + mINfCommandPbap + " is null!!!");
        } else {
            try {
                ret = mINfCommandHfp.isHfpInBandRingtoneSupport();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        BTLog.d("ret=" + ret);
        return ret;
    }
    
    /**
     * HandlerThread.getLooper waits until the new thread's looper exists, so the handler can be
     * built right after start. Binding is only queued as MSG_INIT, so getInstance returns before
     * either service is bound, and early commands fail with their unbound value.
     */
    private void initThread() {
        BTLog.d("Enter");
        
        mBTPhoneImplHandlerThread = new HandlerThread("BTPhoneImplHandlerThread");
        mBTPhoneImplHandlerThread.start();
        mBTPhoneImplHandler = new BTPhoneImplHandler(mBTPhoneImplHandlerThread.getLooper());
        mBTPhoneImplHandler.sendEmptyMessage(BTPhoneImplHandler.MSG_INIT);
    }
    
    /**
     * Runs on mBTPhoneImplHandlerThread and is the only place events reach mListener. Senders pack
     * their data into what, arg1, arg2 and obj, and each case below reads back the same layout its
     * sender used.
     */
    private class BTPhoneImplHandler extends Handler {
        public static final int MSG_INIT = 100;
        public static final int MSG_CONNECTION_STATE_CHANGED = 101;
        public static final int MSG_CALL_STATE_CHANGED = 102;
        public static final int MSG_AUDIO_STATE_CHANGED = 103;
        public static final int MSG_BATTARY_LEVEL_CHANGED = 104;
        public static final int MSG_NETWORK_LEVEL_CHANGED = 105;
        
        /**
         * Contact and call-log messages carry the download type in arg1; the end messages also
         * carry the remote reason in arg2.
         */
        public static final int MSG_CONTACT_SYNC_START = 110;
        public static final int MSG_ONE_CONTACT_SYNC = 111;
        public static final int MSG_CONTACT_SYNC_END = 112;
        
        public static final int MSG_CALL_LOG_SYNC_START = 120;
        public static final int MSG_ONE_CALL_LOG_SYNC = 121;
        public static final int MSG_CALL_LOG_SYNC_END = 122;
        
        private BTPhoneImplHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Both bindings are started on this thread, one after the other; their connections
            // complete later and independently.
            case MSG_INIT:
                bindHfpService();
                bindPbapService();
                break;
            case MSG_CONNECTION_STATE_CHANGED:
                // arg1 is the new remote state and obj the address; the previous state sent in
                // arg2 is not used, and the device is built with an empty name.
                mListener.onRemoteDeviceConnectionStateChanged(new BTDevice("", (String) msg.obj), gocToBTHfpConnectionState(msg.arg1));
                break;
            case MSG_CALL_STATE_CHANGED:
                mListener.onCallStateChanged((BTCall) msg.obj);
                break;
            case MSG_AUDIO_STATE_CHANGED:
                // Only the new state in arg1 is used; the address and previous state posted with
                // it are ignored.
                mListener.onCallAudioStateChanged(gocToBTAudioState(msg.arg1));
                break;
            case MSG_BATTARY_LEVEL_CHANGED:
                // arg1 is the current value exactly as reported, and the maximum sent in arg2 is
                // dropped, so a report of 3 out of 5 reaches the listener as 3.
                mListener.onBatteryLevelChanged(msg.arg1);
                break;
            case MSG_NETWORK_LEVEL_CHANGED:
                // Like the battery case, only the current strength is passed on, without its
                // maximum.
                mListener.onNetWorkLevelChanged(msg.arg1);
                break;
            case MSG_CONTACT_SYNC_START:
                mListener.onContactSyncStart(msg.arg1);
                break;
            case MSG_ONE_CONTACT_SYNC:
                mListener.onOneContactSync(msg.arg1, (PbapContactEntry) msg.obj);
                break;
            case MSG_CONTACT_SYNC_END:
                // The reason is mapped only here, on the handler thread; the type in arg1 was
                // captured before onPbapStateChanged cleared mDownloadType.
                mListener.onContactSyncEnd(msg.arg1, gocToDownloadReason(msg.arg2));
                break;
            case MSG_CALL_LOG_SYNC_START:
                mListener.onCallLogSyncStart(msg.arg1);
                break;
            case MSG_ONE_CALL_LOG_SYNC:
                mListener.onOneCallLogSync(msg.arg1, (CallLogEntry) msg.obj);
                break;
            case MSG_CALL_LOG_SYNC_END:
                mListener.onCallLogSyncEnd(msg.arg1, gocToDownloadReason(msg.arg2));
                break;
            default:
                BTLog.w("BTPhoneImplHandler default!!!");
                break;
            }
        }
    }
    
    /**
     * Not-initialized and ready both mean no link. A value outside the listed states is logged and
     * returned unchanged, so the listener can receive a raw remote value.
     */
    private int gocToBTHfpConnectionState(int gocState) {
        int state;
        switch (gocState) {
        case BTGocConstants.STATE_NOT_INITIALIZED:
        case BTGocConstants.STATE_READY:
            state = BTPhoneConstants.STATE_DISCONNECTED;
            break;
        case BTGocConstants.STATE_CONNECTING:
            state = BTPhoneConstants.STATE_CONNECTING;
            break;
        case BTGocConstants.STATE_DISCONNECTING:
            state = BTPhoneConstants.STATE_DISCONNECTING;
            break;
        case BTGocConstants.STATE_CONNECTED:
            state = BTPhoneConstants.STATE_CONNECTED;
            break;
        default:
            BTLog.w("gocState=" + gocState + " is not valid!!!");
            state = gocState;
            break;
        }
        return state;
    }
    
    /**
     * Same grouping as the connection mapping, but an unknown value falls back to
     * STATE_AUDIO_DISCONNECTED instead of passing through.
     */
    private int gocToBTAudioState(int gocState) {
        int state;
        switch (gocState) {
        case BTGocConstants.STATE_NOT_INITIALIZED:
        case BTGocConstants.STATE_READY:
            state = BTPhoneConstants.STATE_AUDIO_DISCONNECTED;
            break;
        case BTGocConstants.STATE_CONNECTING:
            state = BTPhoneConstants.STATE_AUDIO_CONNECTING;
            break;
        case BTGocConstants.STATE_DISCONNECTING:
            state = BTPhoneConstants.STATE_AUDIO_DISCONNECTING;
            break;
        case BTGocConstants.STATE_CONNECTED:
            state = BTPhoneConstants.STATE_AUDIO_CONNECTED;
            break;
        default:
            BTLog.w("gocState=" + gocState + " is not valid!!!");
            state = BTPhoneConstants.STATE_AUDIO_DISCONNECTED;
            break;
        }
        return state;
    }
    
    /**
     * Maps remote call states to the plain numbers BTCall carries, from active as 0 to terminated
     * as 7. Unknown states are logged and passed through unchanged, so they can collide with these
     * numbers.
     */
    private int gocToBTCallState(int gocCallState) {
        int state;
        switch (gocCallState) {
        case BTGocConstants.CALL_STATE_ACTIVE:
            state = 0;
            break;
        case BTGocConstants.CALL_STATE_HELD:
            state = 1;
            break;
        case BTGocConstants.CALL_STATE_ALERTING:
            state = 3;
            break;
        case BTGocConstants.CALL_STATE_INCOMING:
            state = 4;
            break;
        case BTGocConstants.CALL_STATE_WAITING:
            state = 5;
            break;
        case BTGocConstants.CALL_STATE_HELD_BY_RESPONSE_AND_HOLD:
            state = 6;
            break;
        case BTGocConstants.CALL_STATE_TERMINATED:
            state = 7;
            break;
        default:
            BTLog.w("gocCallState=" + gocCallState + " is not valid!!!");
            state = gocCallState;
            break;
        }
        return state;
    }
    
    /**
     * Covers only the missed, received and dialed storages; any other value is logged and stored
     * on the entry as the raw remote constant.
     */
    private int gocToCallLogType(int gocCallLogType) {
        int type;
        switch (gocCallLogType) {
        case BTGocConstants.PBAP_STORAGE_MISSED_CALLS:
            type = BTPhoneConstants.PBAP_MISSED_CALLS;
            break;
        case BTGocConstants.PBAP_STORAGE_RECEIVED_CALLS:
            type = BTPhoneConstants.PBAP_INCOMING_CALLS;
            break;
        case BTGocConstants.PBAP_STORAGE_DIALED_CALLS:
            type = BTPhoneConstants.PBAP_OUTGOING_CALLS;
            break;
        default:
            BTLog.w("gocCallLogType=" + gocCallLogType + " is not valid!!!");
            type = gocCallLogType;
            break;
        }
        return type;
    }
    
    /**
     * Only full-content completion counts as success; an unknown remote reason is logged and
     * passed through unchanged to the listener.
     */
    private int gocToDownloadReason(int gocReason) {
        int reason;
        switch (gocReason) {
        case BTGocConstants.REASON_DOWNLOAD_FULL_CONTENT_COMPLETED:
            reason = BTPhoneConstants.SUCCESS_CODE_DOWNLOAD_COMPLETED;
            break;
        case BTGocConstants.REASON_DOWNLOAD_FAILED:
            reason = BTPhoneConstants.ERROR_CODE_DOWNLOAD_FAIL;
            break;
        case BTGocConstants.REASON_DOWNLOAD_TIMEOUT:
            reason = BTPhoneConstants.ERROR_CODE_DOWNLOAD_TIMEOUT;
            break;
        case BTGocConstants.REASON_DOWNLOAD_USER_REJECT:
            reason = BTPhoneConstants.ERROR_CODE_DOWNLOAD_USER_REJECT;
            break;
        default:
            BTLog.w("gocReason=" + gocReason + " is not valid!!!");
            reason = gocReason;
            break;
        }
        return reason;
    }
    
    /**
     * Unlike the other mappings, an unknown photo type becomes Integer.MIN_VALUE rather than
     * passing through.
     */
    private int gocToPbapPhotoType(int gocPbapPhotoType) {
        int type;
        switch (gocPbapPhotoType) {
        case BTGocConstants.PBAP_PHOTO_TYPE_NULL:
            type = BTPhoneConstants.PBAP_PHOTO_TYPE_NULL;
            break;
        case BTGocConstants.PBAP_PHOTO_TYPE_URI:
            type = BTPhoneConstants.PBAP_PHOTO_TYPE_URI;
            break;
        case BTGocConstants.PBAP_PHOTO_TYPE_URL:
            type = BTPhoneConstants.PBAP_PHOTO_TYPE_URL;
            break;
        case BTGocConstants.PBAP_PHOTO_TYPE_JPEG:
            type = BTPhoneConstants.PBAP_PHOTO_TYPE_JPEG;
            break;
        case BTGocConstants.PBAP_PHOTO_TYPE_GIF:
            type = BTPhoneConstants.PBAP_PHOTO_TYPE_GIF;
            break;
        default:
            BTLog.w("gocPbapPhotoType=" + gocPbapPhotoType + " is not valid!!!");
            type = Integer.MIN_VALUE;
            break;
        }
        return type;
    }
    
    /**
     * Runs on the handler thread from MSG_INIT. setPackage makes the intent explicit, which
     * bindService needs, and starting the service as well as binding it keeps the service running
     * apart from this binding.
     */
    private void bindHfpService() {
        BTLog.i("Enter");
        
        Intent intent = new Intent(BTGocConstants.ACTION_HFP_SERVICE_NAME);
        intent.setPackage(BTGocConstants.GOC_SERVICE_PKG_NAME);
        mContext.startService(intent);
        mContext.bindService(intent, mHfpServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Owns mINfCommandHfp's lifetime: it sets the binder on connect and clears it on disconnect.
     */
    private ServiceConnection mHfpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BTLog.w("Enter mHfpServiceConnection");
            
            // asInterface wraps the binder for calls from this process, and the callback is
            // registered at once so that HFP events start flowing as soon as commands can be sent.
            mINfCommandHfp = INfCommandHfp.Stub.asInterface(service);
            try {
                mINfCommandHfp.registerHfpCallback(mINfCallbackHfp);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            // Since each connection checks both binders, only whichever of the two connects second
            // reports readiness; if HFP connects first, this check fails and the PBAP connection
            // reports true later.
            if (isServiceConnected()) {
                mListener.onServiceReady(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BTLog.w("Enter mHfpServiceConnection");
            
            // Clearing the binder makes every command fail fast with its unbound value. The
            // listener hears false even though the PBAP side may still be bound.
            mINfCommandHfp = null;
            
            mListener.onServiceReady(false);
        }
    };
    
    /**
     * Runs on binder threads. Each forwarding method only logs and posts a message, so no listener
     * code runs here; callbacks that only log never reach the listener.
     */
    private final INfCallbackHfp.Stub mINfCallbackHfp = new INfCallbackHfp.Stub() {
        @Override
        public void onHfpServiceReady() throws RemoteException {
            BTLog.i("Enter");
        }

        @Override
        public void onHfpStateChanged(String address, int prevState, int newState) throws RemoteException {
            BTLog.i("address=" + address + ", prevState=" + prevState + ", newState=" + newState);
            // obtainMessage packs newState into arg1, prevState into arg2 and the address into
            // obj; the handler reads arg1 and obj.
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_CONNECTION_STATE_CHANGED, newState, prevState, address));
        }
        
        @Override
        public void onHfpAudioStateChanged(String address, int prevState, int newState) throws RemoteException {
            BTLog.i("address=" + address + ", prevState=" + prevState + ", newState=" + newState);
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_AUDIO_STATE_CHANGED, newState, prevState, address));
        }
        
        @Override
        public void onHfpVoiceDial(String address, boolean isVoiceDialOn) throws RemoteException {
            BTLog.d("address=" + address + ", isVoiceDialOn=" + isVoiceDialOn);
        }
        
        @Override
        public void onHfpErrorResponse(String address, int code) throws RemoteException {
            BTLog.d("address=" + address + ", code=" + code);
        }
        
        @Override
        public void onHfpRemoteTelecomService(String address, boolean isTelecomServiceOn) throws RemoteException {
            BTLog.d("address=" + address + ", isTelecomServiceOn=" + isTelecomServiceOn);
        }
        
        @Override
        public void onHfpRemoteRoamingStatus(String address, boolean isRoamingOn) throws RemoteException {
            BTLog.d("address=" + address + ", isRoamingOn=" + isRoamingOn);
        }
        
        @Override
        public void onHfpRemoteBatteryIndicator(String address, int currentValue, int maxValue, int minValue)
                throws RemoteException {
            BTLog.d("address=" + address + ", currentValue=" + currentValue + ", maxValue="
                 + maxValue + ", minValue=" + minValue);
            // currentValue goes in arg1 and maxValue in arg2; minValue is logged but not
            // forwarded.
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_BATTARY_LEVEL_CHANGED, currentValue, maxValue, address));
        }
        
        @Override
        public void onHfpRemoteSignalStrength(String address, int currentStrength, int maxStrength, int minStrength)
                throws RemoteException {
            BTLog.d("address=" + address + ", currentStrength=" + currentStrength
                    + ", maxStrength=" + maxStrength + ", minStrength=" + minStrength);
            // Same packing as the battery report: current strength in arg1 and maximum in arg2.
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_NETWORK_LEVEL_CHANGED, currentStrength, maxStrength, address));
        }
        
        @Override
        public void onHfpCallChanged(String address, NfHfpClientCall call) throws RemoteException {
            BTLog.d("address=" + address + ", call=" + (null == call ? null : call.toString()));
            // The call is converted to a BTCall here on the binder thread, so the handler only
            // passes the object on. Unlike getCurrentCalls, terminated calls are forwarded with
            // state 7, so the listener learns that a call ended.
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_CALL_STATE_CHANGED
                    , new BTCall(call.getId(), gocToBTCallState(call.getState()), call.getNumber(), call.isOutgoing())));
        }
    };
    
    /**
     * Mirrors bindHfpService for the PBAP action; both services come from the same package.
     */
    private void bindPbapService() {
        BTLog.i("Enter");
        
        Intent intent = new Intent(BTGocConstants.ACTION_PBAP_SERVICE_NAME);
        intent.setPackage(BTGocConstants.GOC_SERVICE_PKG_NAME);
        mContext.startService(intent);
        mContext.bindService(intent, mPbapServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private ServiceConnection mPbapServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BTLog.w("Enter mPbapServiceConnection");
            
            // As with HFP, the callback is registered as soon as the binder is wrapped, before
            // readiness is checked.
            mINfCommandPbap = INfCommandPbap.Stub.asInterface(service);
            try {
                mINfCommandPbap.registerPbapCallback(mINfCallbackPbap);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            // Reports true only if the HFP binder is already set; otherwise the HFP connection
            // reports it when it completes.
            if (isServiceConnected()) {
                mListener.onServiceReady(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BTLog.w("Enter mPbapServiceConnection");
            
            // Leaves the HFP binder in place, but isServiceConnected now fails, so every command,
            // HFP ones included, returns its unbound value.
            mINfCommandPbap = null;
            
            mListener.onServiceReady(false);
        }
    };
    
    /**
     * Runs on binder threads. Only state changes, contacts and call-log entries are forwarded; the
     * other callbacks just log.
     */
    private final INfCallbackPbap.Stub mINfCallbackPbap = new INfCallbackPbap.Stub() {
        @Override
        public void onPbapServiceReady() throws RemoteException {
            BTLog.d("Enter");
        }

        // Turns PBAP state changes into sync start and end events, choosing contact or call-log
        // messages from mDownloadType, since the state change itself does not say what is
        // downloading. DOWNLOADING posts a start; NOT_INITIALIZED or READY posts an end with the
        // remote reason and clears the download state; any other new state is only logged.
        // Example: after downloadCallLog(PBAP_INCOMING_CALLS) is accepted, a change to DOWNLOADING
        // posts MSG_CALL_LOG_SYNC_START with that type, and a later change to READY posts
        // MSG_CALL_LOG_SYNC_END with the same type and the reason, then resets mDownloadType to
        // PBAP_NONE.
        @Override
        public void onPbapStateChanged(String address, int prevState, int newState, int reason, int counts)
                throws RemoteException {
            BTLog.d("address=" + address + ", prevState=" + prevState + ", newState=" + newState + ", reason=" + reason + ", counts=" + counts);
            
            if (BTGocConstants.STATE_DOWNLOADING == newState) {
                //onContactSyncStart
                if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT == mDownloadType || BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO == mDownloadType) {
                    // mDownloadType is read on the binder thread but was set by
                    // downloadContact/downloadCallLog on the caller's thread (volatile, so the
                    // latest value is seen). It is copied into arg1 here so the handler thread
                    // sees the value as it was when the event arrived.
                    mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_CONTACT_SYNC_START, mDownloadType, 0));
                }
                //onCallLogSyncStart
                else if (BTPhoneConstants.PBAP_CALL_LOGS == mDownloadType
                        || BTPhoneConstants.PBAP_INCOMING_CALLS == mDownloadType
                        || BTPhoneConstants.PBAP_OUTGOING_CALLS == mDownloadType
                        || BTPhoneConstants.PBAP_MISSED_CALLS == mDownloadType) {
                    // The start message carries only the type; the remote counts value is logged
                    // above but not forwarded.
                    mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_CALL_LOG_SYNC_START, mDownloadType, 0));
                } else {
                    // A DOWNLOADING state with no download recorded here posts nothing, so the
                    // listener gets no start event for it.
                    BTLog.w("mDownloadType=" + mDownloadType + " is not valid!!!");
                }
            } else if (BTGocConstants.STATE_NOT_INITIALIZED == newState || BTGocConstants.STATE_READY == newState) {
                //onContactSyncEnd
                if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT == mDownloadType || BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO == mDownloadType) {
                    // obtainMessage copies mDownloadType into arg1 before the next line clears it,
                    // so the end event still names the finished download; swapping these lines
                    // would report PBAP_NONE.
                    mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_CONTACT_SYNC_END, mDownloadType, reason));
                    mDownloadType = BTPhoneConstants.PBAP_NONE;
                    // mDownloadId is reset only when a contact sync ends, so the next
                    // whole-phonebook download stamps index 0 again.
                    mDownloadId = 0;
                }
                //onCallLogSyncEnd
                else if (BTPhoneConstants.PBAP_CALL_LOGS == mDownloadType
                        || BTPhoneConstants.PBAP_INCOMING_CALLS == mDownloadType
                        || BTPhoneConstants.PBAP_OUTGOING_CALLS == mDownloadType
                        || BTPhoneConstants.PBAP_MISSED_CALLS == mDownloadType) {
                    mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_CALL_LOG_SYNC_END, mDownloadType, reason));
                    // Call-log downloads never set mDownloadId, so it is left as it is here.
                    mDownloadType = BTPhoneConstants.PBAP_NONE;
                } else {
                    // A ready or not-initialized state with no download recorded only logs a
                    // warning, and no end event is posted.
                    BTLog.w("mDownloadType=" + mDownloadType + " is not valid!!!");
                }
            }
        }

        @Override
        public void retPbapDownloadedContact(NfPbapContact contact) throws RemoteException {
            // Converts one remote contact into a PbapContactEntry and posts it, labelled with the
            // current download type, to the handler.
            BTLog.d("contact=" + contact.toString());
            
            PbapContactEntry entry = new PbapContactEntry();
            // The single-number field is left empty; all of the contact's numbers go into the
            // array.
            entry.setNumber("");
            entry.setNumbers(contact.getNumberArray());
            // Name parts are joined with no separator: first Ann, an empty middle and last Lee
            // give AnnLee, and the pinyin and initials are derived from that joined string.
            entry.setName(contact.getFirstName() + contact.getMiddleName() + contact.getLastName());
            entry.setNamePinYin(ContactsBaseUtil.getPinYin(entry.getName()));
            // The initial is the first character of the pinyin, or an empty string when the pinyin
            // is empty.
            entry.setInitials(TextUtils.isEmpty(entry.getNamePinYin()) ? "" : (entry.getNamePinYin().charAt(0) + ""));
            // Photo type and bytes are copied as the remote contact reports them; the URL is
            // always left empty.
            entry.setPhotoType(contact.getPhotoType());
            entry.setPhotoBytes(contact.getPhotoByteArray());
            entry.setPhotoUrl("");
            // a contact downloaded by id keeps its phonebook index
            entry.setIndex(mDownloadId);
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_ONE_CONTACT_SYNC, mDownloadType, 0, entry));
        }

        @Override
        public void retPbapDownloadedCallLog(String address, String firstName, String middleName, String lastName, String number,
                int type, String timestamp) throws RemoteException {
            BTLog.d("address=" + address + ", firstName=" + firstName + ", middleName=" + middleName
                    + ", lastName=" + lastName + ", number=" + number + ", type=" + type + ", timestamp=" + timestamp);
            
            // A negative result from dateToStamp means the timestamp text could not be used; the
            // entry is then dropped with only an error log, so the listener receives fewer entries
            // than were sent and no message marks the gap.
            long date = BTProxyUtils.dateToStamp(timestamp);
            if (date < 0) {
                BTLog.e("timestamp=" + timestamp + ", date=" + date + " is not valid!!!");
                return;
            }
            
            CallLogEntry entry = new CallLogEntry();
            entry.setNumber(number);
            // As with contacts, the name parts are joined without separators.
            entry.setName(firstName + middleName + lastName);
            entry.setTimestamp(date);
            // The entry's type comes from the storage the remote side reports for this entry, not
            // from mDownloadType; the download type travels separately in arg1.
            entry.setType(gocToCallLogType(type));
            mBTPhoneImplHandler.sendMessage(mBTPhoneImplHandler.obtainMessage(BTPhoneImplHandler.MSG_ONE_CALL_LOG_SYNC, mDownloadType, 0, entry));
        }
        
        @Override
        public void onPbapDownloadNotify(String address, int storage, int totalContacts, int downloadedContacts)
                throws RemoteException {
            // Download progress is logged only and never reaches the listener.
            BTLog.d("address=" + address + ", storage=" + storage + ", totalContacts=" + totalContacts + ", downloadedContacts=" + downloadedContacts);
        }
        
        @Override
        public void retPbapDatabaseQueryNameByNumber(String address, String target, String name, boolean isSuccess) throws RemoteException {
            // These query and cleanup results are logged only; no method of this class asks for
            // them.
            BTLog.d("address=" + address + ", target=" + target + ", name=" + name + ", isSuccess=" + isSuccess);
        }
        
        @Override
        public void retPbapDatabaseQueryNameByPartialNumber(String address, String target, String[] names, String[] numbers, boolean isSuccess)
                throws RemoteException {
            BTLog.d("address=" + address + ", target=" + target + ", names[]=" + Arrays.toString(names)
                    + ", numbers[]=" + Arrays.toString(numbers) + ", isSuccess=" + isSuccess);
        }
        
        @Override
        public void retPbapDatabaseAvailable(String address) throws RemoteException {
            BTLog.d("address=" + address);
        }
        
        @Override
        public void retPbapDeleteDatabaseByAddressCompleted(String address, boolean isSuccess) throws RemoteException {
            BTLog.d("address=" + address + ", isSuccess=" + isSuccess);
        }
        
        @Override
        public void retPbapCleanDatabaseCompleted(boolean isSuccess) throws RemoteException {
            BTLog.d("isSuccess=" + isSuccess);
        }
    };

    /**
     * Writes a header and the current download type with its description; no connection or call
     * state is included.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("=================== " + BTPhoneGocImpl.class.getSimpleName() + " ===================");
        writer.println("mDownloadType=" + mDownloadType + DescribeUtils.getPbapTypeDescribe(mDownloadType));
    }
}
