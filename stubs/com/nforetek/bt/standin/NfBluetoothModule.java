// Stands in for the Bluetooth module's service app (com.nforetek.bt): its five bound services over one
// in-memory model of the module and the phones near it.
package com.nforetek.bt.standin;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.nforetek.bt.aidl.INfCallbackA2dp;
import com.nforetek.bt.aidl.INfCallbackAvrcp;
import com.nforetek.bt.aidl.INfCallbackBluetooth;
import com.nforetek.bt.aidl.INfCallbackHfp;
import com.nforetek.bt.aidl.INfCallbackPbap;
import com.nforetek.bt.aidl.INfCommandA2dp;
import com.nforetek.bt.aidl.INfCommandAvrcp;
import com.nforetek.bt.aidl.INfCommandBluetooth;
import com.nforetek.bt.aidl.INfCommandHfp;
import com.nforetek.bt.aidl.INfCommandPbap;
import com.nforetek.bt.aidl.NfHfpClientCall;
import com.nforetek.bt.aidl.NfPbapContact;
import com.nforetek.bt.bean.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The Bluetooth module and the phones near it. A host routes a bindService intent to
 * {@link #onBind(String)} by its action; a run or a test plays the phones' part through the public
 * phone-side methods. Commands change the model at once and return; callbacks are posted to the main
 * Looper in the order the model changed (under Robolectric: shadowOf(getMainLooper()).idle()).
 * A fresh module is powered off and has no phones.
 */
public class NfBluetoothModule {
    private static final String TAG = "NfBluetoothModule";

    // Codes as in service/goc/BTGocConstants.
    static final int NOT_INITIALIZED = 100;
    static final int READY = 110;
    static final int CONNECTING = 120;
    static final int DISCONNECTING = 125;
    static final int CONNECTED = 140;
    static final int BT_OFF = 300;
    static final int BT_TURNING_ON = 301;
    static final int BT_ON = 302;
    static final int BT_TURNING_OFF = 303;
    static final int MODE_NONE = 310;
    static final int MODE_CONNECTABLE_DISCOVERABLE = 312;
    static final int BOND_NONE = 330;
    static final int BOND_BONDING = 331;
    static final int BOND_BONDED = 332;
    static final int CALL_ACTIVE = 0;
    static final int CALL_HELD = 1;
    static final int CALL_DIALING = 2;
    static final int CALL_ALERTING = 3;
    static final int CALL_INCOMING = 4;
    static final int CALL_WAITING = 5;
    static final int CALL_TERMINATED = 7;
    static final int STORAGE_SIM = 1;
    static final int STORAGE_PHONE = 2;
    static final int STORAGE_MISSED = 5;
    static final int STORAGE_RECEIVED = 6;
    static final int STORAGE_DIALED = 7;
    static final int STORAGE_CALL_LOGS = 8;
    static final int STORAGE_PHONE_PHOTO = 11;
    static final int REASON_COMPLETED = 1;
    static final int REASON_FAILED = 2;
    static final int PLAY_STOPPED = 0;
    static final int PLAY_PLAYING = 1;
    static final int PLAY_PAUSED = 2;
    static final byte EVENT_PLAYBACK_STATUS = 0x01;
    static final byte EVENT_TRACK_CHANGED = 0x02;
    static final byte EVENT_PLAYBACK_POS = 0x05;
    /** HFP | A2DP | PBAP | AVRCP. */
    static final int PHONE_PROFILES = 0x36;
    static final byte CAT_PHONE = 0x02;

    /** Links whose state the module keeps: the four profiles and the HFP audio link. */
    private static final int HFP = 0;
    private static final int A2DP = 1;
    private static final int AVRCP = 2;
    private static final int PBAP = 3;
    private static final int AUDIO = 4;

    private final Object mLock = new Object();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, NfPhone> mPhones = new LinkedHashMap<>();
    /** Bonded phones in the order they paired. */
    private final List<NfPhone> mBonded = new ArrayList<>();
    private final List<INfCallbackBluetooth> mBtCallbacks = new ArrayList<>();
    private final List<INfCallbackHfp> mHfpCallbacks = new ArrayList<>();
    private final List<INfCallbackPbap> mPbapCallbacks = new ArrayList<>();
    private final List<INfCallbackA2dp> mA2dpCallbacks = new ArrayList<>();
    private final List<INfCallbackAvrcp> mAvrcpCallbacks = new ArrayList<>();

    private int mBtState = BT_OFF;
    private int mScanMode = MODE_NONE;
    private String mLocalName = "CarKit";
    private final String mLocalAddress = "00:0D:18:A0:00:01";
    /** Token of the running discovery, null when none runs. */
    private Object mDiscovery;
    /** State and phone address of each link (HFP, A2DP, AVRCP, PBAP, AUDIO). */
    private final int[] mState = {NOT_INITIALIZED, NOT_INITIALIZED, NOT_INITIALIZED, NOT_INITIALIZED, NOT_INITIALIZED};
    private final String[] mAddr = new String[5];
    /** Token of the running phonebook download, null when none runs. */
    private Object mDownload;
    private int mPbapReason;
    private int mPbapCount;
    private int mStreamType;
    private float mVolume = 1.0f;
    private final Set<Byte> mWatched = new HashSet<>();

    /**
     * The binder for one of the five actions of BTGocConstants (com.nforetek.bt.service.NfServiceBluetooth,
     * ...Hfp, ...Pbap, ...A2dp, ...Avrcp), or null for any other action.
     */
    public IBinder onBind(String action) {
        switch (String.valueOf(action)) {
        case "com.nforetek.bt.service.NfServiceBluetooth":
            return mBluetooth;
        case "com.nforetek.bt.service.NfServiceHfp":
            return mHfp;
        case "com.nforetek.bt.service.NfServicePbap":
            return mPbap;
        case "com.nforetek.bt.service.NfServiceA2dp":
            return mA2dp;
        case "com.nforetek.bt.service.NfServiceAvrcp":
            return mAvrcp;
        default:
            return null;
        }
    }

    // ---------------------------------------------------------------- what the phones do

    /** A phone comes into range (or an known one comes back, under a new name). */
    public void addPhone(String name, String addr) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            if (null == ph) {
                mPhones.put(addr, new NfPhone(name, addr));
            } else {
                ph.name = name;
                ph.inRange = true;
            }
        }
    }

    /** A known phone leaves range (its links drop) or comes back. */
    public void setPhoneInRange(String addr, boolean inRange) {
        synchronized (mLock) {
            mPhones.get(addr).inRange = inRange;
            if (!inRange && dropLinks(addr, READY)) {
                emit(mBtCallbacks, cb -> cb.onDeviceAclDisconnected(addr));
            }
        }
    }

    /** The phone asks to pair; the module accepts on its own. False if it cannot pair now. */
    public boolean phoneRequestsPairing(String addr) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            if (BT_ON != mBtState || null == ph || !ph.inRange || BOND_NONE != ph.bond) {
                return false;
            }
            bond(ph, BOND_BONDING);
            later(() -> {
                if (BOND_BONDING == ph.bond) {
                    bond(ph, BT_ON == mBtState && ph.inRange ? BOND_BONDED : BOND_NONE);
                }
            });
            return true;
        }
    }

    /** A call comes in on the phone (waiting if it has calls already); returns its id. */
    public int incomingCall(String addr, String number) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            return newCall(ph, number, false, ph.calls.isEmpty() ? CALL_INCOMING : CALL_WAITING).id;
        }
    }

    /**
     * The ringing call is answered on the handset (or, for an outgoing call, the far end answers);
     * another active call is held. False if no call rings.
     */
    public boolean answerFromPhone(String addr) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            NfPhone.Call ring = ph.findCall(CALL_INCOMING, CALL_WAITING, CALL_ALERTING, CALL_DIALING);
            if (null == ring) {
                return false;
            }
            for (NfPhone.Call c : new ArrayList<>(ph.calls)) {
                if (CALL_ACTIVE == c.state) {
                    callState(ph, c, CALL_HELD);
                }
            }
            callState(ph, ring, CALL_ACTIVE);
            return true;
        }
    }

    /** The handset ends its current call (active, outgoing, ringing, then held). False if none. */
    public boolean endFromPhone(String addr) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            NfPhone.Call c = ph.findCall(CALL_ACTIVE, CALL_DIALING, CALL_ALERTING, CALL_INCOMING, CALL_WAITING, CALL_HELD);
            if (null != c) {
                callState(ph, c, CALL_TERMINATED);
            }
            return null != c;
        }
    }

    /** Battery (0..5), signal (0..5), own number and in-band ringtone of the phone. */
    public void setPhoneStatus(String addr, int battery, int signal, String subscriberNumber, boolean inBandRingtone) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            ph.battery = battery;
            ph.signal = signal;
            ph.number = subscriberNumber;
            ph.inBandRingtone = inBandRingtone;
            if (ph == hfpPhone()) {
                emitStatus(ph);
            }
        }
    }

    /** The phone's phonebook, replacing what it held. */
    public void setPhonebook(String addr, NfPbapContact... contacts) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            ph.contacts.clear();
            ph.contacts.addAll(Arrays.asList(contacts));
        }
    }

    /**
     * Adds a call to the phone's history (calls through the module are added by themselves).
     * type: 5 missed, 6 received, 7 dialed; time in ms.
     */
    public void addCallHistory(String addr, String name, String number, int type, long time) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            int i = 0;
            while (i < ph.history.size() && ph.history.get(i).time > time) {
                i++;
            }
            ph.history.add(i, new NfPhone.Record(name, number, type, time));
        }
    }

    /**
     * The phone's player goes to this track (added after the current one if new); a negative
     * duration is one the phone doesn't know, sent as an empty playing time.
     */
    public void changeTrack(String addr, String title, String artist, String album, long durationMs) {
        synchronized (mLock) {
            NfPhone ph = mPhones.get(addr);
            String[] t = {title, artist, album, durationMs < 0 ? "" : String.valueOf(durationMs)};
            int i = 0;
            while (i < ph.tracks.size() && !ph.tracks.get(i)[0].equals(title)) {
                i++;
            }
            if (i == ph.tracks.size()) {
                i = ph.track + 1;
                ph.tracks.add(i, t);
            } else {
                ph.tracks.set(i, t);
            }
            ph.track = i;
            playerChanged(ph, false, true);
        }
    }

    /** The A2DP local volume last set by the car (1.0 at start). */
    public float getLocalVolume() {
        synchronized (mLock) {
            return mVolume;
        }
    }

    // ---------------------------------------------------------------- model (callers hold mLock)

    private interface Cb<T> {
        void on(T cb) throws RemoteException;
    }

    /** Posts one callback to every registered callback of a service. */
    private <T> void emit(List<T> callbacks, Cb<T> call) {
        mHandler.post(() -> {
            List<T> copy;
            synchronized (mLock) {
                copy = new ArrayList<>(callbacks);
            }
            for (T cb : copy) {
                try {
                    call.on(cb);
                } catch (RemoteException e) {
                    Log.w(TAG, "callback failed: " + e);
                }
            }
        });
    }

    /** Runs one command or query under the model's lock. */
    private <T> T locked(Supplier<T> query) {
        synchronized (mLock) {
            return query.get();
        }
    }

    /** Runs the next step of a change after the callbacks queued so far. */
    private void later(Runnable step) {
        mHandler.post(() -> {
            synchronized (mLock) {
                step.run();
            }
        });
    }

    private void btState(int state) {
        int prev = mBtState;
        mBtState = state;
        emit(mBtCallbacks, cb -> cb.onAdapterStateChanged(prev, state));
    }

    private void scanMode(int mode) {
        int prev = mScanMode;
        mScanMode = mode;
        emit(mBtCallbacks, cb -> cb.onAdapterDiscoverableModeChanged(prev, mode));
    }

    private boolean setBtEnable(boolean enable) {
        if (enable && BT_OFF == mBtState) {
            btState(BT_TURNING_ON);
            later(() -> {
                Arrays.fill(mState, READY);
                btState(BT_ON);
                scanMode(MODE_CONNECTABLE_DISCOVERABLE);
            });
        } else if (!enable && BT_ON == mBtState) {
            btState(BT_TURNING_OFF);
            endDiscovery();
            for (String addr : mAddr.clone()) {
                if (null != addr) {
                    dropLinks(addr, NOT_INITIALIZED);
                }
            }
            Arrays.fill(mState, NOT_INITIALIZED);
            scanMode(MODE_NONE);
            later(() -> btState(BT_OFF));
        }
        return enable ? BT_TURNING_ON == mBtState || BT_ON == mBtState : BT_TURNING_OFF == mBtState || BT_OFF == mBtState;
    }

    private boolean startDiscovery() {
        if (BT_ON != mBtState || null != mDiscovery) {
            return false;
        }
        Object token = mDiscovery = new Object();
        emit(mBtCallbacks, INfCallbackBluetooth::onAdapterDiscoveryStarted);
        later(() -> {
            if (token != mDiscovery) {
                return;
            }
            for (NfPhone ph : mPhones.values()) {
                if (ph.inRange) {
                    String addr = ph.addr;
                    String name = ph.name;
                    emit(mBtCallbacks, cb -> cb.onDeviceFound(addr, name, CAT_PHONE));
                }
            }
            endDiscovery();
        });
        return true;
    }

    private boolean endDiscovery() {
        if (null == mDiscovery) {
            return false;
        }
        mDiscovery = null;
        emit(mBtCallbacks, INfCallbackBluetooth::onAdapterDiscoveryFinished);
        return true;
    }

    private void bond(NfPhone ph, int state) {
        int prev = ph.bond;
        ph.bond = state;
        String addr = ph.addr;
        String name = ph.name;
        emit(mBtCallbacks, cb -> cb.onDeviceBondStateChanged(addr, name, prev, state));
        if (BOND_BONDED == state || BOND_BONDED == prev) {
            mBonded.remove(ph);
            if (BOND_BONDED == state) {
                mBonded.add(ph);
            }
            int n = mBonded.size();
            String[] addrs = new String[n];
            String[] names = new String[n];
            int[] profiles = new int[n];
            byte[] categories = new byte[n];
            for (int i = 0; i < n; i++) {
                addrs[i] = mBonded.get(i).addr;
                names[i] = mBonded.get(i).name;
                profiles[i] = PHONE_PROFILES;
                categories[i] = CAT_PHONE;
            }
            emit(mBtCallbacks, cb -> cb.retPairedDevices(n, addrs, names, profiles, categories));
        }
    }

    private boolean unpair(String addr) {
        NfPhone ph = mPhones.get(addr);
        if (BT_ON != mBtState || null == ph || BOND_BONDED != ph.bond) {
            return false;
        }
        if (dropLinks(addr, READY)) {
            emit(mBtCallbacks, cb -> cb.onDeviceAclDisconnected(addr));
        }
        bond(ph, BOND_NONE);
        return true;
    }

    /** A bonded phone in range while the adapter is on, or null. */
    private NfPhone reachable(String addr) {
        NfPhone ph = mPhones.get(addr);
        return BT_ON == mBtState && null != ph && ph.inRange && BOND_BONDED == ph.bond ? ph : null;
    }

    /** Sets a link's state and reports it to its service's callbacks. */
    private void set(int link, String addr, int state) {
        int prev = mState[link];
        mState[link] = state;
        mAddr[link] = state >= CONNECTING ? addr : null;
        switch (link) {
        case HFP:
            emit(mHfpCallbacks, cb -> cb.onHfpStateChanged(addr, prev, state));
            break;
        case A2DP:
            emit(mA2dpCallbacks, cb -> cb.onA2dpStateChanged(addr, prev, state));
            break;
        case AVRCP:
            emit(mAvrcpCallbacks, cb -> cb.onAvrcpStateChanged(addr, prev, state));
            break;
        case PBAP:
            int reason = mPbapReason;
            int counts = mPbapCount;
            emit(mPbapCallbacks, cb -> cb.onPbapStateChanged(addr, prev, state, reason, counts));
            break;
        default:
            emit(mHfpCallbacks, cb -> cb.onHfpAudioStateChanged(addr, prev, state));
            break;
        }
    }

    /** Moves a link through mid to end, the second step after the callbacks queued so far. */
    private void move(int link, String addr, int mid, int end) {
        set(link, addr, mid);
        later(() -> {
            if (mid != mState[link] || !addr.equals(mAddr[link])) {
                return;
            }
            set(link, addr, end);
            NfPhone ph = mPhones.get(addr);
            if (HFP == link && CONNECTED == end) {
                emitStatus(ph);
                for (NfPhone.Call c : ph.calls) {
                    emitCall(ph, c);
                }
            } else if (AVRCP == link && CONNECTED == end) {
                playerChanged(ph, true, true);
            } else if (HFP == link && addr.equals(mAddr[AUDIO])) {
                set(AUDIO, addr, READY);
            }
            if (READY == end && link <= AVRCP && !addr.equals(mAddr[HFP]) && !addr.equals(mAddr[A2DP])
                    && !addr.equals(mAddr[AVRCP])) {
                emit(mBtCallbacks, cb -> cb.onDeviceAclDisconnected(addr));
            }
        });
    }

    private boolean connect(int link, String addr) {
        if (null == reachable(addr) || READY != mState[link]) {
            return false;
        }
        move(link, addr, CONNECTING, CONNECTED);
        return true;
    }

    private boolean disconnect(int link, String addr) {
        if (CONNECTED != mState[link] || !mAddr[link].equals(addr)) {
            return false;
        }
        move(link, addr, DISCONNECTING, READY);
        return true;
    }

    /** Drops every link of a phone to state; true if HFP, A2DP or AVRCP was up (the ACL goes). */
    private boolean dropLinks(String addr, int state) {
        boolean acl = false;
        for (int link = HFP; link <= AUDIO; link++) {
            if (addr.equals(mAddr[link])) {
                if (PBAP == link) {
                    mDownload = null;
                    mPbapReason = REASON_FAILED;
                }
                acl |= link <= AVRCP;
                set(link, addr, state);
            }
        }
        return acl;
    }

    /** The phone whose HFP link is up, or null. */
    private NfPhone hfpPhone() {
        return CONNECTED == mState[HFP] ? mPhones.get(mAddr[HFP]) : null;
    }

    /** The phone whose HFP link is up if it has this address, or null. */
    private NfPhone hfpPhone(String addr) {
        NfPhone ph = hfpPhone();
        return null != ph && ph.addr.equals(addr) ? ph : null;
    }

    private void emitStatus(NfPhone ph) {
        String addr = ph.addr;
        int battery = ph.battery;
        int signal = ph.signal;
        emit(mHfpCallbacks, cb -> cb.onHfpRemoteBatteryIndicator(addr, battery, 5, 0));
        emit(mHfpCallbacks, cb -> cb.onHfpRemoteSignalStrength(addr, signal, 5, 0));
    }

    private void emitCall(NfPhone ph, NfPhone.Call c) {
        String addr = ph.addr;
        NfHfpClientCall call = c.toNf();
        emit(mHfpCallbacks, cb -> cb.onHfpCallChanged(addr, call));
    }

    private NfPhone.Call newCall(NfPhone ph, String number, boolean outgoing, int state) {
        NfPhone.Call c = new NfPhone.Call(ph.nextCallId++, number, outgoing);
        ph.calls.add(c);
        callState(ph, c, state);
        return c;
    }

    /** Changes a call's state; an ended call goes to the phone's history, and the last one takes the audio. */
    private void callState(NfPhone ph, NfPhone.Call c, int state) {
        c.state = state;
        c.answered |= CALL_ACTIVE == state;
        if (ph == hfpPhone()) {
            emitCall(ph, c);
        }
        if (CALL_TERMINATED == state) {
            ph.calls.remove(c);
            int type = c.outgoing ? STORAGE_DIALED : c.answered ? STORAGE_RECEIVED : STORAGE_MISSED;
            ph.history.add(0, new NfPhone.Record(ph.nameOf(c.number), c.number, type, c.time));
            if (ph.calls.isEmpty() && CONNECTED == mState[AUDIO] && ph.addr.equals(mAddr[AUDIO])) {
                move(AUDIO, ph.addr, DISCONNECTING, READY);
            }
        }
    }

    /** A call started or answered from the car brings the audio to the car. */
    private void audioToCar(NfPhone ph) {
        if (READY == mState[AUDIO]) {
            move(AUDIO, ph.addr, CONNECTING, CONNECTED);
        }
    }

    private boolean dial(String number) {
        NfPhone ph = hfpPhone();
        if (null == ph || null == number || number.isEmpty()) {
            return false;
        }
        for (NfPhone.Call c : new ArrayList<>(ph.calls)) {
            if (CALL_ACTIVE == c.state) {
                callState(ph, c, CALL_HELD);
            }
        }
        NfPhone.Call c = newCall(ph, number, true, CALL_DIALING);
        audioToCar(ph);
        later(() -> {
            if (CALL_DIALING == c.state) {
                callState(ph, c, CALL_ALERTING);
            }
        });
        return true;
    }

    private boolean redial() {
        NfPhone ph = hfpPhone();
        if (null != ph) {
            for (NfPhone.Record r : ph.history) {
                if (STORAGE_DIALED == r.type) {
                    return dial(r.number);
                }
            }
        }
        return false;
    }

    /** flag: 0 answer, 1 hold the active call and answer, 2 end it and answer, 3 end the waiting call. */
    private boolean answer(int flag) {
        NfPhone ph = hfpPhone();
        NfPhone.Call ring = null == ph ? null : ph.findCall(CALL_INCOMING, CALL_WAITING);
        if (null == ring) {
            return false;
        }
        if (3 == flag) {
            callState(ph, ring, CALL_TERMINATED);
            return true;
        }
        for (NfPhone.Call c : new ArrayList<>(ph.calls)) {
            if (CALL_ACTIVE == c.state && (1 == flag || 2 == flag)) {
                callState(ph, c, 1 == flag ? CALL_HELD : CALL_TERMINATED);
            }
        }
        callState(ph, ring, CALL_ACTIVE);
        audioToCar(ph);
        return true;
    }

    /** Ends the phone's first call in one of the states; false if none. */
    private boolean endCall(NfPhone ph, int... states) {
        NfPhone.Call c = null == ph ? null : ph.findCall(states);
        if (null != c) {
            callState(ph, c, CALL_TERMINATED);
        }
        return null != c;
    }

    /** index above 0: only the index-th entry (from 1) of the storage. */
    private boolean download(String addr, int storage, int index) {
        NfPhone ph = reachable(addr);
        if (null == ph || READY != mState[PBAP]) {
            return false;
        }
        List<Object> items = new ArrayList<>();
        switch (storage) {
        case STORAGE_SIM:
            break;
        case STORAGE_PHONE:
            for (NfPbapContact c : ph.contacts) {
                items.add(new NfPbapContact(c.getFirstName(), c.getMiddleName(), c.getLastName(),
                        c.getNumberArray(), 0, null));
            }
            break;
        case STORAGE_PHONE_PHOTO:
            items.addAll(ph.contacts);
            break;
        case STORAGE_MISSED:
        case STORAGE_RECEIVED:
        case STORAGE_DIALED:
        case STORAGE_CALL_LOGS:
            for (NfPhone.Record r : ph.history) {
                if (STORAGE_CALL_LOGS == storage || r.type == storage) {
                    items.add(r);
                }
            }
            break;
        default:
            return false;
        }
        if (index > 0) {
            if (index > items.size()) {
                return false;
            }
            Object item = items.get(index - 1);
            items.clear();
            items.add(item);
        }
        Object token = mDownload = new Object();
        mPbapReason = 0;
        mPbapCount = 0;
        set(PBAP, addr, CONNECTING);
        later(() -> {
            if (token == mDownload) {
                set(PBAP, addr, CONNECTED);
                downloadStep(token, addr, storage, items, 0);
            }
        });
        return true;
    }

    /** Delivers entry i of a download, or ends it; each entry after the callbacks before it. */
    private void downloadStep(Object token, String addr, int storage, List<Object> items, int i) {
        later(() -> {
            if (token != mDownload) {
                return;
            }
            if (i == items.size()) {
                mDownload = null;
                mPbapReason = REASON_COMPLETED;
                set(PBAP, addr, READY);
                return;
            }
            Object item = items.get(i);
            if (item instanceof NfPbapContact) {
                emit(mPbapCallbacks, cb -> cb.retPbapDownloadedContact((NfPbapContact) item));
            } else {
                NfPhone.Record r = (NfPhone.Record) item;
                String stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(r.time));
                emit(mPbapCallbacks, cb -> cb.retPbapDownloadedCallLog(addr, r.name, "", "", r.number, r.type, stamp));
            }
            mPbapCount = i + 1;
            emit(mPbapCallbacks, cb -> cb.onPbapDownloadNotify(addr, storage, items.size(), i + 1));
            downloadStep(token, addr, storage, items, i + 1);
        });
    }

    private boolean interruptDownload(String addr) {
        if (null == mDownload || !addr.equals(mAddr[PBAP])) {
            return false;
        }
        mDownload = null;
        mPbapReason = REASON_FAILED;
        set(PBAP, addr, READY);
        return true;
    }

    /** The phone whose AVRCP link is up, or null. */
    private NfPhone avrcpPhone() {
        return CONNECTED == mState[AVRCP] ? mPhones.get(mAddr[AVRCP]) : null;
    }

    private boolean play(int status) {
        NfPhone ph = avrcpPhone();
        if (null != ph && status != ph.playStatus) {
            ph.playStatus = status;
            playerChanged(ph, true, false);
        }
        return null != ph;
    }

    private boolean skip(int step) {
        NfPhone ph = avrcpPhone();
        if (null != ph && !ph.tracks.isEmpty()) {
            ph.track = (ph.track + step + ph.tracks.size()) % ph.tracks.size();
            playerChanged(ph, false, true);
        }
        return null != ph;
    }

    /** Reports the watched AVRCP 1.3 events, then the playing track's attributes after any of them. */
    private void playerChanged(NfPhone ph, boolean status, boolean track) {
        if (ph != avrcpPhone()) {
            return;
        }
        boolean sent = false;
        if (status && mWatched.contains(EVENT_PLAYBACK_STATUS)) {
            byte statusId = (byte) ph.playStatus;
            emit(mAvrcpCallbacks, cb -> cb.onAvrcp13EventPlaybackStatusChanged(statusId));
            sent = true;
        }
        if (track && mWatched.contains(EVENT_TRACK_CHANGED)) {
            long id = ph.track;
            emit(mAvrcpCallbacks, cb -> cb.onAvrcp13EventTrackChanged(id));
            sent = true;
        }
        if (track && mWatched.contains(EVENT_PLAYBACK_POS)) {
            emit(mAvrcpCallbacks, cb -> cb.onAvrcp13EventPlaybackPosChanged(0L));
            sent = true;
        }
        if (sent && ph.track >= 0) {
            String[] texts = ph.tracks.get(ph.track).clone();
            emit(mAvrcpCallbacks, cb -> cb.retAvrcp13ElementAttributesPlaying(new int[] {1, 2, 3, 7}, texts));
        }
    }

    // ---------------------------------------------------------------- the five services

    private final INfCommandBluetooth.Stub mBluetooth = new INfCommandBluetooth.Stub() {
        @Override
        public boolean registerBtCallback(INfCallbackBluetooth cb) {
            return locked(() -> mBtCallbacks.add(cb));
        }

        @Override
        public boolean setBtEnable(boolean enable) {
            return locked(() -> NfBluetoothModule.this.setBtEnable(enable));
        }

        @Override
        public int getBtState() {
            return locked(() -> mBtState);
        }

        @Override
        public boolean setBtLocalName(String name) {
            synchronized (mLock) {
                if (null == name || name.isEmpty()) {
                    return false;
                }
                mLocalName = name;
                emit(mBtCallbacks, cb -> cb.onLocalAdapterNameChanged(name));
                return true;
            }
        }

        @Override
        public String getBtLocalName() {
            return locked(() -> mLocalName);
        }

        @Override
        public String getBtLocalAddress() {
            return mLocalAddress;
        }

        @Override
        public boolean startBtDiscovery() {
            return locked(() -> startDiscovery());
        }

        @Override
        public boolean cancelBtDiscovery() {
            return locked(() -> endDiscovery());
        }

        @Override
        public boolean isBtDiscovering() {
            return locked(() -> null != mDiscovery);
        }

        @Override
        public int getScanMode() {
            return locked(() -> mScanMode);
        }

        @Override
        public Map reqBtPairedDevices(int opt) {
            synchronized (mLock) {
                Map<String, DeviceInfo> devices = new LinkedHashMap<>();
                for (NfPhone ph : mBonded) {
                    devices.put(ph.addr, new DeviceInfo(ph.name, ph.addr));
                }
                return devices;
            }
        }

        @Override
        public boolean reqBtUnpair(String address) {
            return locked(() -> unpair(address));
        }

        @Override
        public String getNfServiceVersionName() {
            return "NfBluetoothModule stand-in 1.0";
        }

        @Override
        public boolean setDualDeviceEnable(boolean enable) {
            // One phone per profile at a time either way.
            return true;
        }
    };

    private final INfCommandHfp.Stub mHfp = new INfCommandHfp.Stub() {
        @Override
        public boolean registerHfpCallback(INfCallbackHfp cb) {
            return locked(() -> mHfpCallbacks.add(cb));
        }

        @Override
        public boolean reqHfpConnect(String address) {
            return locked(() -> connect(HFP, address));
        }

        @Override
        public boolean reqHfpDisconnect(String address) {
            return locked(() -> disconnect(HFP, address));
        }

        @Override
        public int getHfpConnectionState() {
            return locked(() -> mState[HFP]);
        }

        @Override
        public String getHfpConnectedAddress() {
            return locked(() -> mAddr[HFP]);
        }

        @Override
        public int getHfpRemoteBatteryIndicator() {
            return locked(() -> null == hfpPhone() ? -1 : hfpPhone().battery);
        }

        @Override
        public int getHfpRemoteSignalStrength() {
            return locked(() -> null == hfpPhone() ? -1 : hfpPhone().signal);
        }

        @Override
        public String getHfpRemoteSubscriberNumber() {
            return locked(() -> null == hfpPhone() ? null : hfpPhone().number);
        }

        @Override
        public List<NfHfpClientCall> getHfpCallList() {
            synchronized (mLock) {
                List<NfHfpClientCall> calls = new ArrayList<>();
                if (null != hfpPhone()) {
                    for (NfPhone.Call c : hfpPhone().calls) {
                        calls.add(c.toNf());
                    }
                }
                return calls;
            }
        }

        @Override
        public boolean reqHfpDialCall(String number) {
            return locked(() -> dial(number));
        }

        @Override
        public boolean reqHfpReDial() {
            return locked(() -> redial());
        }

        @Override
        public boolean reqHfpAnswerCall(int flag) {
            return locked(() -> answer(flag));
        }

        @Override
        public boolean reqHfpRejectIncomingCall(String address) {
            return locked(() -> endCall(hfpPhone(address), CALL_INCOMING, CALL_WAITING));
        }

        @Override
        public boolean reqHfpSendDtmf(String address, String number) {
            synchronized (mLock) {
                NfPhone ph = hfpPhone(address);
                return null != ph && null != ph.findCall(CALL_ACTIVE) && null != number && !number.isEmpty();
            }
        }

        @Override
        public boolean reqHfpTerminateCurrentCall(String address) {
            return locked(() -> endCall(hfpPhone(address), CALL_ACTIVE, CALL_DIALING, CALL_ALERTING));
        }

        @Override
        public boolean reqHfpTerminateCallById(int callId) {
            synchronized (mLock) {
                NfPhone ph = hfpPhone();
                NfPhone.Call c = null == ph ? null : ph.findCallById(callId);
                if (null != c) {
                    callState(ph, c, CALL_TERMINATED);
                }
                return null != c;
            }
        }

        @Override
        public int getStreamType() {
            return locked(() -> mStreamType);
        }

        @Override
        public boolean setStreamType(int type) {
            synchronized (mLock) {
                mStreamType = type;
                return true;
            }
        }

        @Override
        public boolean reqHfpAudioTransferToCarkit(String address) {
            synchronized (mLock) {
                NfPhone ph = hfpPhone(address);
                if (null == ph || READY != mState[AUDIO]) {
                    return false;
                }
                audioToCar(ph);
                return true;
            }
        }

        @Override
        public boolean reqHfpAudioTransferToPhone(String address) {
            synchronized (mLock) {
                if (null == hfpPhone(address) || CONNECTED != mState[AUDIO]) {
                    return false;
                }
                move(AUDIO, address, DISCONNECTING, READY);
                return true;
            }
        }

        @Override
        public int getHfpAudioConnectionState() {
            return locked(() -> mState[AUDIO]);
        }

        @Override
        public boolean isHfpInBandRingtoneSupport() {
            return locked(() -> null != hfpPhone() && hfpPhone().inBandRingtone);
        }
    };

    private final INfCommandPbap.Stub mPbap = new INfCommandPbap.Stub() {
        @Override
        public boolean registerPbapCallback(INfCallbackPbap cb) {
            return locked(() -> mPbapCallbacks.add(cb));
        }

        @Override
        public int getPbapConnectionState() {
            return locked(() -> mState[PBAP]);
        }

        @Override
        public boolean reqPbapDownload(String address, int storage, int property, int index) {
            return locked(() -> download(address, storage, index));
        }

        @Override
        public boolean reqPbapDownloadInterrupt(String address) {
            return locked(() -> interruptDownload(address));
        }
    };

    private final INfCommandA2dp.Stub mA2dp = new INfCommandA2dp.Stub() {
        @Override
        public boolean registerA2dpCallback(INfCallbackA2dp cb) {
            return locked(() -> mA2dpCallbacks.add(cb));
        }

        @Override
        public boolean reqA2dpConnect(String address) {
            return locked(() -> connect(A2DP, address));
        }

        @Override
        public boolean reqA2dpDisconnect(String address) {
            return locked(() -> disconnect(A2DP, address));
        }

        @Override
        public int getA2dpConnectionState() {
            return locked(() -> mState[A2DP]);
        }

        @Override
        public String getA2dpConnectedAddress() {
            return locked(() -> mAddr[A2DP]);
        }

        @Override
        public boolean setA2dpLocalVolume(float vol) {
            synchronized (mLock) {
                mVolume = vol;
                return true;
            }
        }
    };

    private final INfCommandAvrcp.Stub mAvrcp = new INfCommandAvrcp.Stub() {
        @Override
        public boolean registerAvrcpCallback(INfCallbackAvrcp cb) {
            return locked(() -> mAvrcpCallbacks.add(cb));
        }

        @Override
        public boolean reqAvrcpConnect(String address) {
            return locked(() -> connect(AVRCP, address));
        }

        @Override
        public boolean reqAvrcpDisconnect(String address) {
            return locked(() -> disconnect(AVRCP, address));
        }

        @Override
        public boolean reqAvrcpPlay() {
            return locked(() -> play(PLAY_PLAYING));
        }

        @Override
        public boolean reqAvrcpPause() {
            return locked(() -> play(PLAY_PAUSED));
        }

        @Override
        public boolean reqAvrcpForward() {
            return locked(() -> skip(1));
        }

        @Override
        public boolean reqAvrcpBackward() {
            return locked(() -> skip(-1));
        }

        @Override
        public boolean reqAvrcpRegisterEventWatcher(byte eventId, long interval) {
            synchronized (mLock) {
                mWatched.add(eventId);
                emit(mAvrcpCallbacks, cb -> cb.onAvrcp13RegisterEventWatcherSuccess(eventId));
                return true;
            }
        }
    };
}
