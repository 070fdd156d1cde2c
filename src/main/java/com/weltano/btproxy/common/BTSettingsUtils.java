/*
 * Static wrappers over the two CarSettings stores, CarSetting for global keys and CarTempSetting
 * for temp keys. Each accessor fetches the content resolver from BTServiceApp.getContext(), so
 * calls are only valid after the application's onCreate has run. Reads and writes catch every
 * exception, print its stack trace and log the key with its value, so callers never see a failure:
 * a failed read falls back to a default and a failed write is simply dropped.
 */
package com.weltano.btproxy.common;

import android.database.ContentObserver;
import android.net.Uri;

import com.weltano.CarSettings.CarSettings;
import com.weltano.btproxy.BTServiceApp;

public class BTSettingsUtils {

    public BTSettingsUtils() {
    }

    /**
     * Passing true for notifyForDescendants makes the observer also fire for changes to URIs below
     * the given one.
     */
    public static void registerContentObserver(Uri uri,
            ContentObserver contentObserver) {
        BTServiceApp.getContext()
                .getContentResolver()
                .registerContentObserver(uri,
                        true, contentObserver);
    }

    public static void unregisterContentObserver(ContentObserver contentObserver) {
        BTServiceApp.getContext().getContentResolver()
                .unregisterContentObserver(contentObserver);
    }

    public static Uri getGlobalUri(String uri) {
        return CarSettings.CarSetting.getUriFor(uri);
    }

    /**
     * Returns def if the read throws; for example getGlobalInt(key, 0) against a failing provider
     * yields 0 and still logs ret=0.
     */
    public static int getGlobalInt(String uri, int def) {
        int ret = def;
        try {
            ret = CarSettings.CarSetting.getInt(BTServiceApp.getContext()
                    .getContentResolver(), uri, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.i("uri=" + uri + ", def=" + def + ", ret=" + ret);
        return ret;
    }

    /**
     * Logs before writing, so a logged value does not prove that the write succeeded.
     */
    public static void putGlobalInt(String uri, int value) {
        BTLog.i("uri=" + uri + ", value=" + value);
        try {
            CarSettings.CarSetting.putInt(BTServiceApp.getContext()
                    .getContentResolver(), uri, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putGlobalString(String uri, String value) {
        BTLog.i("uri=" + uri + ", value=" + value);
        try {
            CarSettings.CarSetting.putString(BTServiceApp.getContext()
                    .getContentResolver(), uri, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty string is returned only when the read throws; otherwise whatever
     * CarSetting.getString gives back is returned unchanged.
     */
    public static String getGlobalString(String uri) {
        String ret = "";
        try {
            ret = CarSettings.CarSetting.getString(BTServiceApp.getContext()
                    .getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.i("uri=" + uri + ", ret=" + ret);
        return ret;
    }

    public static Uri getTempUri(String uri) {
        return CarSettings.CarTempSetting.getUriFor(uri);
    }

    /**
     * Same fallback rule as getGlobalInt, but against CarTempSetting.
     */
    public static int getTempInt(String uri, int def) {
        int ret = def;
        try {
            ret = CarSettings.CarTempSetting.getInt(BTServiceApp.getContext()
                    .getContentResolver(), uri, def);
        } catch (Exception e) {
            e.printStackTrace();
        }

        BTLog.i("uri=" + uri + ", def=" + def + ", ret=" + ret);
        return ret;
    }

    public static void putTempString(String uri, String value) {
        BTLog.i("uri=" + uri + ", value=" + value);
        try {
            CarSettings.CarTempSetting.putString(BTServiceApp.getContext()
                    .getContentResolver(), uri, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTempString(String uri) {
        String ret = "";
        try {
            ret = CarSettings.CarTempSetting.getString(BTServiceApp.getContext()
                    .getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.i("uri=" + uri + ", ret=" + ret);
        return ret;
    }

}
