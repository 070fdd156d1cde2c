/*
 * Keeps the auto connect history in one SQLite table, reached through a DatabaseHelper made by
 * open(). Every query and write below uses the writable handle that open() sets, so open() must
 * come first, and close() releases it. Rows come back as AutoConnectBTDevice objects through
 * readDevice. A row is inserted per device when it bonds, bumped each time it connects, and
 * removed by address. The table puts no unique constraint on addresses, so updates and deletes by
 * address touch every row with that address.
 */
package com.weltano.btproxy.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto connect history, one row per bonded address. Kept in a database file, so it outlives a
 * restart of AutoConnectService.
 */
public class AutoConnectDBAdapter {
    private static final String DATABASE_NAME = "auto_connect.db";
    private static final String TABLE_NAME = "AutoConnectDevice";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ADDR = "addr";
    private static final String CONNECT_TIMES = "connectTimes";
    private static final String LAST_CONNECT_TIME = "lastConnectTime";
    private static final String BONDED_TIME = "bondedTime";
    // Database version
    private static final int DB_VERSION = 1;
    /**
     * Null until open(). Every query method dereferences it, so calling one before open() throws
     * NullPointerException.
     */
    private SQLiteDatabase mSQLiteDatabase = null;
    private Context mContext;
    /**
     * AUTOINCREMENT gives each new row a larger id than any before and never reuses a deleted one.
     * This is why ordering by id follows insertion order.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NAME + " TEXT," + ADDR + " TEXT," + CONNECT_TIMES + " INTEGER,"
            + LAST_CONNECT_TIME + " INTEGER," + BONDED_TIME + " INTEGER)";
    private DatabaseHelper mDatabaseHelper = null;

    public AutoConnectDBAdapter(Context context) {
        mContext = context;
    }

    /**
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException {
        BTLog.d("Enter");
        mDatabaseHelper = new DatabaseHelper(mContext);
        // The first time the file is made, getWritableDatabase runs DatabaseHelper.onCreate. It
        // runs onUpgrade when DB_VERSION is higher than the version stored in the file.
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Requires a prior open(). The rows stay in the file.
     */
    public void close() {
        BTLog.d("Enter");
        mDatabaseHelper.close();
    }

    /**
     * A new list of all rows on every call, so callers may remove from it.
     */
    public List<AutoConnectBTDevice> getHistoryDeviceList() {
        List<AutoConnectBTDevice> list = new ArrayList<>();
        // Null columns fetch every column, sorted by id, so the list is in insertion order.
        Cursor c = mSQLiteDatabase.query(TABLE_NAME, null, null, null, null, null, ID);
        while (c.moveToNext()) {
            list.add(readDevice(c));
        }
        c.close();
        BTLog.d("list.size()=" + list.size());
        return list;
    }

    /**
     * The row connected most recently, or null when no row was ever connected.
     */
    public AutoConnectBTDevice getLastConnecetedDevice() {
        AutoConnectBTDevice device = null;
        // Rows with a count of 0 are excluded, which are those added at bonding and never
        // connected. The rest are sorted newest lastConnectTime first and limited to one row.
        Cursor c = mSQLiteDatabase.query(TABLE_NAME, null, CONNECT_TIMES + ">?", new String[]{"0"},
                null, null, LAST_CONNECT_TIME + " DESC", "1");
        if (c.moveToFirst()) {
            device = readDevice(c);
        }
        c.close();
        BTLog.d("device=" + device);
        return device;
    }

    /**
     * Counts one more connection at the time now. A device without a row gets one, with the time
     * now as its bonded time too.
     */
    public void updateLastConnecetedTime(BTDevice device) {
        long time = System.currentTimeMillis();
        String[] whereArgs = new String[]{device.getAddr()};
        Cursor c = mSQLiteDatabase.query(TABLE_NAME, new String[]{CONNECT_TIMES}, ADDR + "=?", whereArgs,
                null, null, null);
        // -1 stands for no row with this address; stored counts start at 0 or 1 and only grow.
        // Example: a stored count of 2 becomes an update to 3, with lastConnectTime set to now.
        int connectTimes = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();

        ContentValues values = new ContentValues();
        values.put(LAST_CONNECT_TIME, time);
        if (-1 != connectTimes) {
            values.put(CONNECT_TIMES, connectTimes + 1);
            mSQLiteDatabase.update(TABLE_NAME, values, ADDR + "=?", whereArgs);
        } else {
            values.put(NAME, device.getName());
            values.put(ADDR, device.getAddr());
            values.put(CONNECT_TIMES, 1);
            values.put(BONDED_TIME, time);
            mSQLiteDatabase.insert(TABLE_NAME, null, values);
        }
        BTLog.d("device=" + device + ", connectTimes=" + (connectTimes + 1) + ", time=" + time);
    }

    /**
     * One row per device, never connected, bonded now.
     */
    public void addAutoConnectBTDevicesWhenBonded(List<BTDevice> devices) {
        long time = System.currentTimeMillis();
        for (BTDevice device : devices) {
            ContentValues values = new ContentValues();
            values.put(NAME, device.getName());
            values.put(ADDR, device.getAddr());
            values.put(CONNECT_TIMES, 0);
            // A count of zero and a time of zero keep this row out of getLastConnecetedDevice
            // until its first connection.
            values.put(LAST_CONNECT_TIME, 0L);
            values.put(BONDED_TIME, time);
            mSQLiteDatabase.insert(TABLE_NAME, null, values);
            BTLog.d("add " + device);
        }
    }

    /**
     * Deletes the rows by address.
     */
    public void deleteAutoConnectBTDevices(List<AutoConnectBTDevice> devices) {
        for (AutoConnectBTDevice device : devices) {
            // count is the number of rows with this address that were removed, 0 when none
            // matched.
            int count = mSQLiteDatabase.delete(TABLE_NAME, ADDR + "=?", new String[]{device.getAddr()});
            BTLog.d("delete " + device + ", count=" + count);
        }
    }

    private AutoConnectBTDevice readDevice(Cursor c) {
        // Columns are looked up by name, so this works for any query that fetches all six columns,
        // whatever their order.
        return new AutoConnectBTDevice(c.getInt(c.getColumnIndex(ID)),
                c.getString(c.getColumnIndex(NAME)),
                c.getString(c.getColumnIndex(ADDR)),
                c.getInt(c.getColumnIndex(CONNECT_TIMES)),
                c.getLong(c.getColumnIndex(LAST_CONNECT_TIME)),
                c.getLong(c.getColumnIndex(BONDED_TIME)));
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            BTLog.i("Enter");
            db.execSQL(SQL_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BTLog.w("oldVersion=" + oldVersion + ", newVersion" + newVersion);
            // Any version change drops the table and creates it again empty, so all history is
            // lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
