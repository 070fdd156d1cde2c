// Stand-in for the car settings store com.weltano.CarSettings.CarSettings (CarSetting, CarTempSetting).
package com.weltano.CarSettings;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

/**
 * The car's settings (CarSetting) and its temporary settings (CarTempSetting). Values are kept in
 * Settings.Global under "car_global." or "car_temp." plus the name (Robolectric keeps those per test);
 * every put notifies the name's Uri, content://com.weltano.carsettings/global|temp/NAME.
 */
public final class CarSettings {

    private static final String AUTHORITY = "content://com.weltano.carsettings/";

    private static Uri uriFor(String table, String name) {
        return Uri.parse(AUTHORITY + table + "/" + name);
    }

    private static String key(String table, String name) {
        return "car_" + table + "." + name;
    }

    private static boolean put(ContentResolver cr, String table, String name, String value) {
        boolean ret = Settings.Global.putString(cr, key(table, name), value);
        cr.notifyChange(uriFor(table, name), null);
        return ret;
    }

    public static final class CarSetting {

        private static final String TABLE = "global";

        public static Uri getUriFor(String name) {
            return uriFor(TABLE, name);
        }

        public static int getInt(ContentResolver cr, String name, int def) {
            return Settings.Global.getInt(cr, key(TABLE, name), def);
        }

        public static boolean putInt(ContentResolver cr, String name, int value) {
            return put(cr, TABLE, name, Integer.toString(value));
        }

        public static String getString(ContentResolver cr, String name) {
            return Settings.Global.getString(cr, key(TABLE, name));
        }

        public static boolean putString(ContentResolver cr, String name, String value) {
            return put(cr, TABLE, name, value);
        }
    }

    public static final class CarTempSetting {

        private static final String TABLE = "temp";

        public static Uri getUriFor(String name) {
            return uriFor(TABLE, name);
        }

        public static int getInt(ContentResolver cr, String name, int def) {
            return Settings.Global.getInt(cr, key(TABLE, name), def);
        }

        public static String getString(ContentResolver cr, String name) {
            return Settings.Global.getString(cr, key(TABLE, name));
        }

        public static boolean putString(ContentResolver cr, String name, String value) {
            return put(cr, TABLE, name, value);
        }
    }
}
