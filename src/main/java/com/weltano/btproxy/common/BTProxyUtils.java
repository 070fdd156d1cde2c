/*
 * Static helpers shared across the app. They choose the Bluetooth back end by checking whether a
 * package is installed, check addresses, format lists and bytes for logs, parse vCard time stamps,
 * delete folder trees, and compute MD5 hex digests. Both MD5 entry points get their digest from
 * md5() and render it with toHex(), and both return null when MD5 is unavailable.
 */
package com.weltano.btproxy.common;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.weltano.btproxy.BTServiceApp;
import com.weltano.btproxy.service.goc.BTGocConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BTProxyUtils {

    /** The vCard form of a call log time stamp. */
    private static final String VCARD_DATE_FORMAT = "yyyyMMdd'T'HHmmss";

    /**
     * The Bluetooth back end: 1 (goc) when the Bluetooth module's service app is installed, else
     * 0 (qcom, the platform's Bluetooth API).
     */
    public static int getBTPlatform() {
        try {
            // This call only tests whether the package exists: getPackageInfo throws
            // NameNotFoundException when it does not, and that exception selects the 0 branch.
            BTServiceApp.getContext().getPackageManager()
                    .getPackageInfo(BTGocConstants.GOC_SERVICE_PKG_NAME, 0);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean checkBluetoothAddress(BTDevice device) {
        // A null device gives false before its address is read, so callers can pass a device they
        // have not checked.
        return null != device && checkBluetoothAddress(device.getAddr());
    }

    public static boolean checkBluetoothAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    public static boolean listNotEmpty(List<?> list) {
        return null != list && !list.isEmpty();
    }

    public static String printList(List<?> list) {
        return null == list ? "null" : "size=" + list.size() + " " + list;
    }

    public static String byte2HexStr(byte[] bytes) {
        if (null == bytes) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF makes negative bytes print as two digits, so {0x0A, -1} gives "0A
            // FF". The trim below drops the trailing space, and an empty array gives an empty
            // string.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /** Milliseconds of a vCard time stamp (yyyyMMdd'T'HHmmss), or -1 when it can't be read. */
    public static long dateToStamp(String date) {
        if (null == date) {
            return -1;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(VCARD_DATE_FORMAT, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year, so such stamps give -1. The stamp is read in the device's
            // default time zone.
            format.setLenient(false);
            return format.parse(date.trim()).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    public static boolean deleteDirectory(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or an unreadable folder, so recursion stops
        // there and only the delete below runs.
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteDirectory(child.getAbsolutePath());
            }
        }
        // Children go first because deleting a non-empty folder fails. A path that never existed
        // also counts as success.
        return file.delete() || !file.exists();
    }

    public static String getBytesMD5(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        MessageDigest digest = md5();
        if (null == digest) {
            return null;
        }
        digest.update(bytes);
        return toHex(digest.digest());
    }

    /** MD5 of a file's content, or null when the file can't be read. */
    public static String getFileMD5(String path) {
        File file = new File(path);
        MessageDigest digest = md5();
        if (!file.isFile() || null == digest) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                // Only the len bytes just read go into the digest, so a short last read adds no
                // stale bytes from the buffer.
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            BTLog.e("path=" + path + ", " + e);
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            BTLog.e(e.toString());
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lower-case hex digits with no separator, so a 16-byte MD5
            // gives 32 characters.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
