/*
 * Keeps phonebook contacts and call-log rows in an in-memory SQLite database. Callers must run
 * open() first, which builds the helper and database, before any other method, and close()
 * discards all stored rows. Contacts go in through addContact, and addContactPhoto later sets a
 * photo URL on the rows it matches. Both return lightweight entries built from the matching rows.
 * The get*BySelection methods hand back raw cursors that the caller reads and closes; they are
 * null if the query failed.
 */
package com.weltano.btproxy.service.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.phone.ContactEntry;
import com.weltano.btproxy.service.PbapContactEntry;

import java.util.ArrayList;
import java.util.List;

public class PbapDBAdapter {
    /**
     * A null name makes SQLiteOpenHelper create an in-memory database, so nothing survives
     * close(), and each open() starts with empty tables.
     */
    private static final String DATABASE_NAME = null; // in-memory
    private static final String CONTACT_TABLE_NAME = "Contact";
    private static final String CALL_LOG_TABLE_NAME = "CallLog";
    // Contact
    private static final String ID = "id";
    /**
     * This value is not unique per row: a contact with several numbers is stored as several rows
     * that share one contactIndex.
     */
    private static final String INDEX = "contactIndex";
    private static final String UID = "uid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String NAME_PIN_YIN = "namePinYin";
    private static final String INITIALS = "initials";
    private static final String PHOTO_URL = "photoUrl";
    // CallLog
    private static final String CONTACT_UID = "contactUid";
    private static final String TIMESTAMP = "timestamp";
    private static final String TYPE = "type";
    // Database version
    private static final int DB_VERSION = 1;
    /**
     * Stays null until open() runs, and every data method uses it directly.
     */
    private SQLiteDatabase mSQLiteDatabase = null;
    private Context mContext;
    // Contact Table
    private static final String SQL_CREATE_CONTACT_TABLE = "CREATE TABLE IF NOT EXISTS " + CONTACT_TABLE_NAME
            + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + INDEX + " Integer," + UID + " String," + NUMBER + " String,"
            + NAME + " String," + INITIALS + " String," + NAME_PIN_YIN + " String," + PHOTO_URL + " String)";
    // Call Log Table
    private static final String SQL_CREATE_CALL_LOG_TABLE = "CREATE TABLE IF NOT EXISTS " + CALL_LOG_TABLE_NAME
            + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONTACT_UID + " String," + NUMBER + " String,"
            + NAME + " String," + TIMESTAMP + " Long," + TYPE + " Integer," + PHOTO_URL + " String)";
    /**
     * Created in open(), so close() depends on open() having run first.
     */
    private DatabaseHelper mDatabaseHelper = null;

    public PbapDBAdapter(Context context) {
        mContext = context;
    }

    /**
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException {
        BTLog.d("Enter");
        mDatabaseHelper = new DatabaseHelper(mContext);
        // On a fresh in-memory database, this call makes the helper run onCreate, which creates
        // both tables.
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        BTLog.d("Enter");
        // Closing the helper closes the in-memory database, which discards every contact and
        // call-log row.
        mDatabaseHelper.close();
    }

    /**
     * Stores one row per entry in getNumbers(), or one row using getNumber() when that array is
     * null or empty. It then returns every row with the same index, including rows stored earlier
     * under that index.
     */
    public List<ContactEntry> addContact(PbapContactEntry entry) {
        StringBuilder stringBuilder = new StringBuilder();
        List<Object> bindArgs = new ArrayList<>();
        if(null == entry.getNumbers() || 0 == entry.getNumbers().length) {
            stringBuilder.append("(?,?,?,?,?,?,?)");
            bindArgs.add(entry.getIndex());
            // String.valueOf turns a null field into the text "null", so missing values are stored
            // as that string rather than as SQL NULL.
            bindArgs.add(String.valueOf(entry.getUid()));
            bindArgs.add(String.valueOf(entry.getNumber()));
            bindArgs.add(String.valueOf(entry.getName()));
            bindArgs.add(String.valueOf(entry.getNamePinYin()));
            bindArgs.add(String.valueOf(entry.getInitials()));
            bindArgs.add(String.valueOf(entry.getPhotoUrl()));
        } else {
            // For example, numbers {"111","222"} build "(?,?,?,?,?,?,?),(?,?,?,?,?,?,?)" with 14
            // bind arguments, which inserts two rows in one statement.
            for(int i = 0; i < entry.getNumbers().length; i++) {
                stringBuilder.append("(?,?,?,?,?,?,?)");
                bindArgs.add(entry.getIndex());
                bindArgs.add(String.valueOf(entry.getUid()));
                bindArgs.add(String.valueOf(entry.getNumbers()[i]));
                bindArgs.add(String.valueOf(entry.getName()));
                bindArgs.add(String.valueOf(entry.getNamePinYin()));
                bindArgs.add(String.valueOf(entry.getInitials()));
                bindArgs.add(String.valueOf(entry.getPhotoUrl()));
                // The comma goes only between tuples, so none follows the last one.
                if(entry.getNumbers().length - 1 != i) {
                    stringBuilder.append(",");
                }
            }
        }
        // The column list order must match the order in which bindArgs were added above: index,
        // uid, number, name, namePinYin, initials, photoUrl.
        String sql = "INSERT INTO " + CONTACT_TABLE_NAME + "(" + INDEX
                + "," + UID + "," + NUMBER + "," + NAME + "," + NAME_PIN_YIN
                + "," + INITIALS + "," + PHOTO_URL + ") values " + stringBuilder.toString() + ";";
        mSQLiteDatabase.execSQL(sql, bindArgs.toArray());
        BTLog.d("sql = " + sql);

        List<ContactEntry> list = new ArrayList<>();
        // The index is concatenated into the SQL rather than bound, so it matches all rows for
        // this contact, one per number.
        sql = "SELECT * FROM " + CONTACT_TABLE_NAME
                + " WHERE " + INDEX + "=" + entry.getIndex() + ";";
        Cursor c = mSQLiteDatabase.rawQuery(sql, null);
        while(c.moveToNext()) {
            ContactEntry contactEntry = new ContactEntry();
            contactEntry.setId(c.getInt(c.getColumnIndex(ID)));
            contactEntry.setNumber(c.getString(c.getColumnIndex(NUMBER)));
            contactEntry.setName(c.getString(c.getColumnIndex(NAME)));
            contactEntry.setNamePinYin(c.getString(c.getColumnIndex(NAME_PIN_YIN)));
            contactEntry.setInitials(c.getString(c.getColumnIndex(INITIALS)));
            // The photo URL is copied from the argument, not read from the row, and the uid column
            // is never read back.
            contactEntry.setPhotoUrl(entry.getPhotoUrl());
            list.add(contactEntry);
        }
        c.close();
        return list;
    }

    /**
     * Finds the contact's rows by uid when one is set, or otherwise by index. It then writes the
     * entry's photo URL to all of them in one UPDATE and returns them. If nothing matches, it
     * returns an empty list and changes nothing.
     */
    public List<ContactEntry> addContactPhoto(PbapContactEntry entry) {
        List<ContactEntry> list = new ArrayList<>();
        String sql = "";
        String[] selectionArgs = null;
        if(!TextUtils.isEmpty(entry.getUid())) { // find by uid
            sql = "SELECT * FROM " + CONTACT_TABLE_NAME + " WHERE " + UID
                    + "=?;";
            selectionArgs = new String[]{entry.getUid()};
        } else { // find by index
            sql = "SELECT * FROM " + CONTACT_TABLE_NAME + " WHERE " + INDEX
                    + "=" + entry.getIndex() + ";";
        }
        BTLog.d("sql=" + sql);
        Cursor c = mSQLiteDatabase.rawQuery(sql, selectionArgs);
        while(c.moveToNext()) {
            ContactEntry contactEntry = new ContactEntry();
            contactEntry.setId(c.getInt(c.getColumnIndex(ID)));
            contactEntry.setNumber(c.getString(c.getColumnIndex(NUMBER)));
            contactEntry.setName(c.getString(c.getColumnIndex(NAME)));
            contactEntry.setNamePinYin(c.getString(c.getColumnIndex(NAME_PIN_YIN)));
            contactEntry.setInitials(c.getString(c.getColumnIndex(INITIALS)));
            // The returned entries already carry the new URL, even though the UPDATE below has not
            // run yet.
            contactEntry.setPhotoUrl(entry.getPhotoUrl());
            list.add(contactEntry);
        }
        c.close();

        // without entry, cannot update photo
        if(list.size() == 0) {
            BTLog.w("cannot find " + entry.toString());
            return list;
        }

        // Builds the IN list from the row ids. For example, ids 3, 4 and 7 give "(3,4,7)", and a
        // single id 5 gives "(5)".
        StringBuilder idsStringBuilder = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            // concat
            if(0 == i) idsStringBuilder.append("(");
            idsStringBuilder.append(list.get(i).getId());
            if(list.size() - 1 == i) {
                idsStringBuilder.append(")");
            } else {
                idsStringBuilder.append(",");
            }
        }
        // update photoUrl
        sql = "UPDATE " + CONTACT_TABLE_NAME + " SET " + PHOTO_URL + "=?"
                + " WHERE " + ID + " in "
                + idsStringBuilder.toString() + ";";
        // A null photo URL is stored as the text "null" here too.
        mSQLiteDatabase.execSQL(sql, new Object[]{String.valueOf(entry.getPhotoUrl())});
        return list;
    }

    /**
     * The selection is a raw WHERE clause without arguments, and a null selection returns all
     * contacts. The result is sorted by namePinYin. If the query throws, the exception is printed
     * and null is returned, so callers must check for null and close the cursor.
     */
    public Cursor getContactsBySelection(String selection) {
        Cursor cursor = null;
        try {
            cursor = mSQLiteDatabase.query(CONTACT_TABLE_NAME, null,
                    selection, null,
                    null, null,
                    NAME_PIN_YIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.d("selection=" + selection + ", cursor=" + cursor);
        return cursor;
    }

    /**
     * As getContactsBySelection, with the values of the selection's ? given as selectionArgs.
     */
    public Cursor getContactsBySelection(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = mSQLiteDatabase.query(CONTACT_TABLE_NAME, null,
                    selection, selectionArgs,
                    null, null,
                    NAME_PIN_YIN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.d("selection=" + selection + ", cursor=" + cursor);
        return cursor;
    }

    /**
     * Removes every contact row but keeps the table. The AUTOINCREMENT ids keep counting up rather
     * than restarting.
     */
    public void deleteAllContacts() {
        String sql = "DELETE FROM " + CONTACT_TABLE_NAME;
        mSQLiteDatabase.execSQL(sql);
        BTLog.d("sql = " + sql);
    }

    /**
     * Inserts a single call-log row from the entry.
     */
    public void addCallLog(CallLogEntry entry) {
        StringBuilder stringBuilder = new StringBuilder();
        // Every call-log row gets the literal 'e1' as its contactUid. The five placeholders take
        // the bind values in column order: number, name, timestamp, type, photoUrl.
        stringBuilder.append("('e1',?,?,?,?,?)");
        Object[] bindArgs = new Object[]{
                String.valueOf(entry.getNumber()),
                String.valueOf(entry.getName()),
                entry.getTimestamp(),
                entry.getType(),
                String.valueOf(entry.getPhotoUrl())
        };
        String sql = "INSERT INTO " + CALL_LOG_TABLE_NAME + "(" + CONTACT_UID
                + "," + NUMBER + "," + NAME
                + "," + TIMESTAMP + "," + TYPE
                + "," + PHOTO_URL + ") values " + stringBuilder.toString() + ";";
        mSQLiteDatabase.execSQL(sql, bindArgs);
        BTLog.d("sql = " + sql);
    }

    public List<CallLogEntry> addCallLogPhoto(PbapContactEntry entry) {
        return new ArrayList<>();
    }

    /**
     * Same contract as the contact version, but with no ORDER BY, so the rows come back in no
     * guaranteed order.
     */
    public Cursor getCallLogsBySelection(String selection) {
        Cursor cursor = null;
        try {
            cursor = mSQLiteDatabase.query(CALL_LOG_TABLE_NAME, null,
                    selection, null,
                    null, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.d("selection=" + selection + ", cursor=" + cursor);
        return cursor;
    }

    /**
     * As getCallLogsBySelection, with the values of the selection's ? given as selectionArgs.
     */
    public Cursor getCallLogsBySelection(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = mSQLiteDatabase.query(CALL_LOG_TABLE_NAME, null,
                    selection, selectionArgs,
                    null, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BTLog.d("selection=" + selection + ", cursor=" + cursor);
        return cursor;
    }

    // count of call logs
    public int getCallLogCount() {
        int count = 0;
        String sql = " SELECT COUNT(*) FROM " + CALL_LOG_TABLE_NAME + ";";
        // COUNT(*) always yields exactly one row, even on an empty table, so moveToFirst succeeds
        // and getInt(0) gives 0 there.
        Cursor c = mSQLiteDatabase.rawQuery(sql, null);
        c.moveToFirst();
        count = c.getInt(0);
        c.close();
        BTLog.d("sql=" + sql + ", count=" + count);
        return count;
    }

    /**
     * Empties the call-log table without dropping it, so addCallLog keeps working afterwards.
     */
    public void deleteAllCallLogs() {
        String sql = "DELETE FROM " + CALL_LOG_TABLE_NAME;
        mSQLiteDatabase.execSQL(sql);
        BTLog.d("sql = " + sql);
    }

    /**
     * Creates the schema the first time the database is opened. Because the name is null, that
     * happens on every open().
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            BTLog.i("Enter");
            // Both statements use IF NOT EXISTS, so running onCreate again, as the upgrade and
            // downgrade paths do, does not fail.
            db.execSQL(SQL_CREATE_CONTACT_TABLE);
            db.execSQL(SQL_CREATE_CALL_LOG_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BTLog.w("oldVersion=" + oldVersion + ", newVersion" + newVersion);
            // A version change keeps no data: both tables are dropped and then recreated empty
            // through onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CALL_LOG_TABLE_NAME);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            BTLog.w("oldVersion=" + oldVersion + ", newVersion" + newVersion);
            // Handles a downgrade the same way as an upgrade, which avoids SQLiteOpenHelper's
            // default behaviour of throwing on a version decrease.
            db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CALL_LOG_TABLE_NAME);
            onCreate(db);
        }
    }
}
