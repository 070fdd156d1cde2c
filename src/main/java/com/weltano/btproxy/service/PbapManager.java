/*
 * Keeps a local database copy of the connected phone's contacts and call logs in step with the
 * sync events the phone service reports. An inner listener turns each callback into a message for
 * a handler on its own thread, so database writes, photo file writes and the counters mIndex,
 * mPbapCount and mCallLogEntries all change on that one thread, in arrival order. Each sync runs
 * as a start, then one message per entry, then an end, and each stored entry is passed on to the
 * outer listener with a running count. After a completed contact sync, and if the setting allows,
 * it later requests contact photos, which it writes as files named by hash under a per-device
 * folder.
 */
package com.weltano.btproxy.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTPhoneConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.phone.ContactEntry;
import com.weltano.btproxy.service.db.PbapDBAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class PbapManager {
    /**
     * Set by the constructor and cleared by onDestroy, so getPbapManager returns null before
     * creation and after teardown.
     */
    private static PbapManager sPbapManager = null;
    private Context mContext = null;
    private BTPhoneServiceInnerListener mListener;

    /**
     * Runs every sync step on the handler thread; each case reads its type from arg1, any second
     * code from arg2 and the entry or device from obj, as the listener below packs them.
     */
    private class PbapManagerHandler extends Handler {

        public static final int MSG_INIT = 0x01;
        public static final int MSG_CONNECTION_STATE_CHANGED = 0x02;
        public static final int MSG_CONTACT_SYNC_START = 0x03;
        public static final int MSG_ONE_CONTACT_SYNC = 0x04;
        public static final int MSG_CONTACT_SYNC_END = 0x05;
        public static final int MSG_DELETE_ALL_CONTACTS = 0x06;
        public static final int MSG_CALL_LOG_SYNC_START = 0x07;
        public static final int MSG_ONE_CALL_LOG_SYNC = 0x08;
        public static final int MSG_CALL_LOG_SYNC_END = 0x09;
        public static final int MSG_DELETE_ALL_CALL_LOGS = 0x0a;
        public static final int MSG_DOWNLOAD_CONTACT_PHOTO = 0x0b;
        public static final int MSG_ONE_CALL_LOG_ADDED = 0x0c;

        private PbapManagerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            BTDevice device = null;
            switch (msg.what) {
                case MSG_INIT:
                    BTLog.d("MSG_INIT");
                    // With no connected device, the stored data belongs to no device and is wiped;
                    // otherwise only the device's photo folder is ensured, and the stored rows are
                    // kept.
                    device = BTPhoneService.getBTPhoneService().getCurrentDevice();
                    if (null == device) {
                        mPbapDBAdapter.deleteAllContacts();
                        mPbapDBAdapter.deleteAllCallLogs();
                    } else {
                        // The folder name is the address with its colons removed, e.g. "12:AB"
                        // becomes "12AB", the same form deleteNotInBondedDevicesPic compares
                        // against.
                        mPhotoDirPath = mPhotoDirPrefixPath + device.getAddr().replace(":", "") + File.separator;
                        File photoDir = new File(mPhotoDirPath);
                        photoDir.mkdirs();
                    }
                    // Runs in both branches and drops the photo folders of devices that are no
                    // longer bonded.
                    deleteNotInBondedDevicesPic();
                    break;
                case MSG_CONNECTION_STATE_CHANGED:
                    int state = msg.arg1;
                    device = (BTDevice) msg.obj;

                    // A new connection starts from an empty database, so rows from an earlier
                    // phone never mix with the coming sync.
                    if (BTPhoneConstants.STATE_CONNECTED == state) {
                        mPhotoDirPath = mPhotoDirPrefixPath + device.getAddr().replace(":", "") + File.separator;
                        BTLog.d("mPhotoDirPath=" + mPhotoDirPath);
                        File photoDir = new File(mPhotoDirPath);
                        photoDir.mkdirs();
                        mPbapDBAdapter.deleteAllContacts();
                        mPbapDBAdapter.deleteAllCallLogs();
                    } else if (BTPhoneConstants.STATE_DISCONNECTED == state) {
                        mPbapDBAdapter.deleteAllContacts();
                        mPbapDBAdapter.deleteAllCallLogs();
                        // Cancels a queued photo request, so none is issued after the device has
                        // gone.
                        removeMessages(MSG_DOWNLOAD_CONTACT_PHOTO);
                    }
                    break;
                case MSG_CONTACT_SYNC_START:
                    int type = msg.arg1;
                    // type 102 only adds photos to the contacts already stored
                    if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO != type) {
                        mPbapDBAdapter.deleteAllContacts();
                    }
                    // Resets the per-sync index and running count that MSG_ONE_CONTACT_SYNC
                    // increments.
                    mIndex = 0;
                    mPbapCount = 0;
                    break;
                case MSG_ONE_CONTACT_SYNC:
                    type = msg.arg1;
                    PbapContactEntry entry = (PbapContactEntry) msg.obj;
                    // The index is counted from 1 within one sync, because the start and end
                    // messages reset it to 0; a contact downloaded by id comes with its own.
                    int index = entry.getIndex() > 0 ? entry.getIndex() : ++mIndex;
                    entry.setIndex(index);
                    List<ContactEntry> list = null;
                    // Photo entries update existing rows: the bytes are saved to a file first, and
                    // an entry with no savable photo is dropped without telling the listener.
                    if (BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO == type) {
                        String photoUrl = savePhotoBytesToFile(entry.getPhotoType(), entry.getPhotoBytes());
                        if (TextUtils.isEmpty(photoUrl)) {
                            break;
                        }
                        entry.setPhotoUrl(photoUrl);
                        // Each contact the adapter returns is reported in its own one-element list
                        // with the next running count, e.g. three returned contacts after two
                        // earlier ones report counts 3, 4 and 5. The call log rows that got the
                        // photo are reported together, once.
                        list = mPbapDBAdapter.addContactPhoto(entry);
                        for (ContactEntry contactEntry : list) {
                            List<ContactEntry> contactEntries = new ArrayList<>();
                            contactEntries.add(contactEntry);
                            mListener.onContactCountChanged(type, contactEntries, ++mPbapCount);
                        }
                        List<CallLogEntry> callLogEntries = mPbapDBAdapter.addCallLogPhoto(entry);
                        if (null != callLogEntries && callLogEntries.size() > 0) {
                            mListener.onCallLogChanged(callLogEntries);
                        }
                    } else {
                        // Uses the same reporting as for photos: one callback per returned
                        // contact, counting on from mPbapCount.
                        list = mPbapDBAdapter.addContact(entry);
                        for (ContactEntry contactEntry : list) {
                            List<ContactEntry> contactEntries = new ArrayList<>();
                            contactEntries.add(contactEntry);
                            mListener.onContactCountChanged(type, contactEntries, ++mPbapCount);
                        }
                    }
                    break;
                case MSG_CONTACT_SYNC_END:
                    // The counters go back to 0 before the listener is told, so a sync that starts
                    // next counts from 1.
                    mIndex = 0;
                    mPbapCount = 0;
                    mListener.onContactSyncEndToClient(msg.arg1, msg.arg2);
                    // Photos are fetched only after a completed phone memory contact sync and only
                    // when the setting allows, 5000 ms later. Removing any queued request first
                    // keeps a single one pending.
                    if (mIsSupportContactPhoto && BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT == msg.arg1
                            && BTPhoneConstants.SUCCESS_CODE_DOWNLOAD_COMPLETED == msg.arg2) {
                        removeMessages(MSG_DOWNLOAD_CONTACT_PHOTO);
                        sendEmptyMessageDelayed(MSG_DOWNLOAD_CONTACT_PHOTO, DELAY_DOWNLOAD_CONTACT_PHOTO_TIME);
                    }
                    break;
                case MSG_DELETE_ALL_CONTACTS:
                    mPbapDBAdapter.deleteAllContacts();
                    break;
                case MSG_CALL_LOG_SYNC_START:
                    // Only mPbapCount is reset here; mCallLogEntries is kept, so entries buffered
                    // during the download survive this wipe and are added at sync end.
                    mPbapDBAdapter.deleteAllCallLogs();
                    mPbapCount = 0;
                    break;
                case MSG_ONE_CALL_LOG_SYNC:
                    type = msg.arg1;
                    mPbapDBAdapter.addCallLog((CallLogEntry) msg.obj);
                    List<CallLogEntry> callLogEntries = new ArrayList<>();
                    callLogEntries.add((CallLogEntry) msg.obj);
                    // The count is the running number of entries in this sync, not the database
                    // total.
                    mListener.onCallLogCountChanged(type, callLogEntries, ++mPbapCount);
                    break;
                case MSG_CALL_LOG_SYNC_END:
                    // Entries added on the phone during the download are stored only now, after
                    // the synced ones. They are reported as single additions whose counts continue
                    // the sync's running count, e.g. 10 synced plus 2 buffered report 11 and 12.
                    for (CallLogEntry tmpCallLogEntry : mCallLogEntries) {
                        mPbapDBAdapter.addCallLog(tmpCallLogEntry);
                        List<CallLogEntry> tmpCallLogEntries = new ArrayList<>();
                        tmpCallLogEntries.add(tmpCallLogEntry);
                        mListener.onCallLogCountChanged(BTPhoneConstants.PBAP_ONE_CALL_LOG_ADDED, tmpCallLogEntries, ++mPbapCount);
                    }
                    // The count reset and buffer clear come before the end callback, so each
                    // buffered entry is stored once.
                    mPbapCount = 0;
                    mCallLogEntries.clear();
                    mListener.onCallLogSyncEndToClient(msg.arg1, msg.arg2);
                    break;
                case MSG_DELETE_ALL_CALL_LOGS:
                    mPbapDBAdapter.deleteAllCallLogs();
                    break;
                case MSG_DOWNLOAD_CONTACT_PHOTO:
                    BTLog.d("MSG_DOWNLOAD_CONTACT_PHOTO");
                    // Clears duplicates so that at most one photo request stays queued.
                    removeMessages(MSG_DOWNLOAD_CONTACT_PHOTO);
                    BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
                    if (null == btPhoneService) {
                        BTLog.w("btPhoneService is null!!!");
                        break;
                    }
                    int downloadType = btPhoneService.getDownloadType();
                    // While the service reports any download in progress, the request is retried
                    // every 5000 ms. Once the service is idle, it is asked for the photo type, the
                    // same type the photo branch of MSG_ONE_CONTACT_SYNC checks for.
                    if (BTPhoneConstants.PBAP_NONE != downloadType) {
                        sendEmptyMessageDelayed(MSG_DOWNLOAD_CONTACT_PHOTO, DELAY_DOWNLOAD_CONTACT_PHOTO_TIME);
                    } else {
                        btPhoneService.downloadContact(BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO);
                    }
                    break;
                case MSG_ONE_CALL_LOG_ADDED:
                    CallLogEntry callLogEntry = (CallLogEntry) msg.obj;
                    BTLog.d("MSG_ONE_CALL_LOG_ADDED entry=" + callLogEntry.toString());
                    // With no phone service the status stays PBAP_NONE, so the entry is stored at
                    // once.
                    int downloadStatus = BTPhoneConstants.PBAP_NONE;
                    BTPhoneService phoneService = BTPhoneService.getBTPhoneService();
                    if (null != phoneService) {
                        downloadStatus = phoneService.getDownloadType();
                    } else {
                        BTLog.w("btPhoneService is null!!!");
                    }
                    // while a download of type 0..3 runs, keep the entry until the call log sync ends
                    if (BTPhoneConstants.PBAP_CALL_LOGS == downloadStatus
                            || BTPhoneConstants.PBAP_INCOMING_CALLS == downloadStatus
                            || BTPhoneConstants.PBAP_OUTGOING_CALLS == downloadStatus
                            || BTPhoneConstants.PBAP_MISSED_CALLS == downloadStatus) {
                        mCallLogEntries.add(callLogEntry);
                    } else {
                        mPbapDBAdapter.addCallLog(callLogEntry);
                        // The count reported is the database count after the insert.
                        int callLogCount = mPbapDBAdapter.getCallLogCount();
                        List<CallLogEntry> addedCallLogEntries = new ArrayList<>();
                        addedCallLogEntries.add(callLogEntry);
                        mListener.onCallLogCountChanged(BTPhoneConstants.PBAP_ONE_CALL_LOG_ADDED, addedCallLogEntries, callLogCount);
                    }
                    break;
                default:
                    BTLog.w("PbapManagerHandler default!!!");
                    break;
            }
        }
    }

    private HandlerThread mPbapManagerHandlerThread = null;
    private PbapManagerHandler mPbapManagerHandler = null;

    private PbapDBAdapter mPbapDBAdapter = null;
    /**
     * Registered with the phone service in the constructor and removed in onDestroy; it only posts
     * messages and leaves all work to the handler thread.
     */
    private BTPhoneStateChangedListener mBTPhoneStateChangedListener = new BTPhoneStateChangedListener();

    /**
     * Parent of the per-device photo folders; deleteNotInBondedDevicesPic treats every entry
     * directly inside it as a device folder.
     */
    private String mPhotoDirPrefixPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/com.weltano.btproxy/file/photo/";
    /**
     * Empty until MSG_INIT or a connection sets it to the current device's folder, ending in a
     * separator.
     */
    private String mPhotoDirPath = "";

    /**
     * Last index given to a contact in the running sync; entries that carry an index of their own
     * leave it unchanged.
     */
    private int mIndex = 0;
    /**
     * Running count reported with each synced contact or call log; it is reset at each sync start
     * and end.
     */
    private int mPbapCount = 0;

    /**
     * Read once in the constructor; only a setting value of exactly 1 turns the photo download on,
     * and a missing setting reads as 0.
     */
    private boolean mIsSupportContactPhoto = false;
    private static final long DELAY_DOWNLOAD_CONTACT_PHOTO_TIME = 5000;

    private List<CallLogEntry> mCallLogEntries = new ArrayList<>();

    public static PbapManager getPbapManager() {
        return sPbapManager;
    }

    public PbapManager(Context context, BTPhoneServiceInnerListener listener) {
        BTLog.d("Enter");
        // The instance is published before setup ends, so getPbapManager can return it while the
        // rest of the constructor is still running.
        sPbapManager = this;
        this.mContext = context.getApplicationContext();
        this.mListener = listener;

        // The adapter is opened and the handler thread started before the listener is registered,
        // so the first callback finds both ready. The phone service instance must already exist at
        // this point.
        mPbapDBAdapter = new PbapDBAdapter(this.mContext);
        mPbapDBAdapter.open();

        mPbapManagerHandlerThread = new HandlerThread("PbapManagerHandlerThread");
        mPbapManagerHandlerThread.start();
        mPbapManagerHandler = new PbapManagerHandler(mPbapManagerHandlerThread.getLooper());

        mIsSupportContactPhoto = (1 == BTSettingsUtils.getGlobalInt("bt_support_contact_photo", 0));
        BTPhoneService.getBTPhoneService().addInnerListener(mBTPhoneStateChangedListener);
    }

    /**
     * Stops the handler thread and the service's callbacks before the adapter is closed, so no
     * message reaches the null adapter.
     */
    public void onDestroy() {
        BTLog.w("Enter");
        BTPhoneService.getBTPhoneService().removeInnerListener(mBTPhoneStateChangedListener);
        mPbapManagerHandlerThread.quit();
        mPbapDBAdapter.close();
        mPbapDBAdapter = null;
        sPbapManager = null;
    }

    private class BTPhoneStateChangedListener extends BTPhoneServiceInnerListener {

        @Override
        public void onServiceReady(boolean ready) {
            if (ready) {
                init();
            }
        }

        @Override
        public void onRemoteDeviceConnectionStateChanged(BTDevice device, int state) {
            // Other states are ignored, so the handler only ever sees connect and disconnect.
            if (state == BTPhoneConstants.STATE_CONNECTED
                    || BTPhoneConstants.STATE_DISCONNECTED == state) {
                mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_CONNECTION_STATE_CHANGED, state, 0, device));
            }
        }

        @Override
        public void onContactSyncStart(int type) {
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_CONTACT_SYNC_START, type, 0));
        }

        @Override
        public void onOneContactSync(int type, ContactEntry contactEntry) {
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_ONE_CONTACT_SYNC, type, 0, contactEntry));
        }

        @Override
        public void onContactSyncEnd(int type, int reason) {
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_CONTACT_SYNC_END, type, reason));
        }

        @Override
        public void onCallLogSyncStart(int type) {
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_CALL_LOG_SYNC_START, type, 0));
        }

        @Override
        public void onOneCallLogSync(int type, CallLogEntry entry) {
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_ONE_CALL_LOG_SYNC, type, 0, entry));
        }

        @Override
        public void onCallLogSyncEnd(int type, int reason) {
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_CALL_LOG_SYNC_END, type, reason));
        }

        @Override
        public void onOneCallLogAdded(CallLogEntry entry) {
            // Uses obtainMessage with only an object, so arg1 is 0 and the handler reads nothing
            // but obj.
            mPbapManagerHandler.sendMessage(mPbapManagerHandler.obtainMessage(PbapManagerHandler.MSG_ONE_CALL_LOG_ADDED, entry));
        }
    }

    private void init() {
        mPbapManagerHandler.sendEmptyMessage(PbapManagerHandler.MSG_INIT);
    }

    /**
     * Deletes every file or folder directly under the photo prefix whose name is not a bonded
     * device's colon-free address. It returns without deleting anything when the device service is
     * missing, there are no bonded devices, or the prefix is empty or unreadable, so an empty
     * bonded list never wipes every folder.
     */
    private void deleteNotInBondedDevicesPic() {
        BTDeviceService btDeviceService = BTDeviceService.getBTDeviceService();
        if (null == btDeviceService) {
            BTLog.w("btDeviceService is null!!!");
            return;
        }
        List<BTDevice> list = btDeviceService.getBondedDevices();
        if (null == list || 0 == list.size()) {
            BTLog.w("list is null!!!");
            return;
        }

        File photoDir = new File(mPhotoDirPrefixPath);
        if (null == photoDir) {
            BTLog.w("file photoDir=" + mPhotoDirPrefixPath + " is null!!!");
            return;
        }

        File[] listFiles = photoDir.listFiles();
        if (null == listFiles || 0 == listFiles.length) {
            BTLog.w("listFiles is null!!!");
            return;
        }

        List<String> strings = new ArrayList<>();
        for (BTDevice tmpDevice : list) {
            strings.add(tmpDevice.getAddr().replace(":", ""));
        }

        for (File tmpFile : listFiles) {
            boolean isFound = false;
            for (String address : strings) {
                if (address.equals(tmpFile.getName())) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                boolean ret = BTProxyUtils.deleteDirectory(tmpFile.getAbsolutePath());
                BTLog.d("delete file " + tmpFile.getName() + " " + ret);
            }
        }
    }

    public Cursor getContactsBySelection(String selection) {
        return mPbapDBAdapter.getContactsBySelection(selection);
    }

    public Cursor getContactsBySelection(String selection, String[] selectionArgs) {
        return mPbapDBAdapter.getContactsBySelection(selection, selectionArgs);
    }

    /**
     * Returns the saved file's path, or an empty string when there is no photo, the type is unset,
     * hashing fails or writing throws. Callers treat an empty result as no photo.
     */
    private String savePhotoBytesToFile(int photoType, byte[] photoBytes) {
        String returnPhotoUrl = "";
        if (null == photoBytes || photoBytes.length <= 0 || Integer.MIN_VALUE == photoType) {
            return returnPhotoUrl;
        }

        // The file name is the MD5 of the bytes, so identical photos from different contacts share
        // one file.
        String bytesMD5 = BTProxyUtils.getBytesMD5(photoBytes);
        if (null == bytesMD5) {
            BTLog.w("photoType=" + photoType + ", mPhotoDirPath=" + mPhotoDirPath + ", bytesMD5=" + bytesMD5 + " is null, so break!!!");
            return returnPhotoUrl;
        }

        // Any type other than the JPEG and GIF codes gets a file name with no suffix.
        String sufix = "";
        if (BTPhoneConstants.PBAP_PHOTO_TYPE_JPEG == photoType) {
            sufix = ".jpeg";
        } else if (BTPhoneConstants.PBAP_PHOTO_TYPE_GIF == photoType) {
            sufix = ".gif";
        }
        String photoUrl = mPhotoDirPath + bytesMD5 + sufix;
        String fileMD5 = BTProxyUtils.getFileMD5(photoUrl);
        // A file that already holds the same hash is reused without being written again.
        if (null != fileMD5 && fileMD5.equals(bytesMD5)) {
            BTLog.d("photoType=" + photoType + ", tmpUrl=" + photoUrl + ", this file already exist!!!");
            return mPhotoDirPath + bytesMD5 + sufix;
        }

        BTLog.d("photoType=" + photoType + ", tmpUrl=" + photoUrl + ", fileMD5=" + fileMD5);
        // The streams are closed even if a write throws; a partly written file is left in place and
        // written again next time, as its hash differs.
        try (OutputStream out = new FileOutputStream(photoUrl);
             InputStream is = new ByteArrayInputStream(photoBytes)) {
            // Copies in 1024-byte chunks; a 2500-byte photo takes three writes of 1024, 1024 and
            // 452 bytes.
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            // Set only after every chunk is written, so a failed write leaves the empty result.
            returnPhotoUrl = photoUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnPhotoUrl;
    }

    public Cursor getCallLogsBySelection(String selection) {
        return mPbapDBAdapter.getCallLogsBySelection(selection);
    }

    public Cursor getCallLogsBySelection(String selection, String[] selectionArgs) {
        return mPbapDBAdapter.getCallLogsBySelection(selection, selectionArgs);
    }

    /**
     * Prints the handler thread's fields from the calling thread, so a dump taken during a sync
     * shows a snapshot of a sync in progress.
     */
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("=================== " + PbapManager.class.getSimpleName() + " ===================");
        writer.println("mPhotoDirPrefixPath=" + mPhotoDirPrefixPath);
        writer.println("mPhotoDirPath=" + mPhotoDirPath);

        writer.println("mIndex=" + mIndex);
        writer.println("mPbapCount=" + mPbapCount);
        writer.println("mIsSupportContactPhoto=" + mIsSupportContactPhoto);
        writer.println("mCallLogEntries=" + BTProxyUtils.printList(mCallLogEntries));
    }
}
