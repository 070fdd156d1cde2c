package com.weltano.btproxy.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTPhoneConstants;
import com.weltano.btproxy.common.PbapConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Read-only view of the contacts and call logs that PbapManager stored, queried by BTPhoneClient.
 * Values always reach SQL as bind arguments; column names are taken only from the contact table's
 * own columns.
 */
public class PbapProvider extends ContentProvider {

    /**
     * Filled once in the static block; any other path matches NO_MATCH (-1) and falls to the
     * default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(PbapConstants.UriPaths.AUTHORITY, PbapConstants.UriPaths.PATH_CONTACT_QUERY_ALL,
                PbapConstants.UriCodes.CODE_CONTACT_QUERY_ALL);
        sUriMatcher.addURI(PbapConstants.UriPaths.AUTHORITY, PbapConstants.UriPaths.PATH_CONTACT_QUERY_BY_FUZZY,
                PbapConstants.UriCodes.CODE_CONTACT_QUERY_BY_FUZZY);
        sUriMatcher.addURI(PbapConstants.UriPaths.AUTHORITY, PbapConstants.UriPaths.PATH_CONTACT_QUERY_BY_EXACT,
                PbapConstants.UriCodes.CODE_CONTACT_QUERY_BY_EXACT);
        sUriMatcher.addURI(PbapConstants.UriPaths.AUTHORITY, PbapConstants.UriPaths.PATH_CALL_LOG_QUERY_ALL,
                PbapConstants.UriCodes.CODE_CALL_LOG_QUERY_ALL);
    }

    /**
     * The columns of the contact table, the only names accepted from a projection.
     */
    private static final List<String> CONTACT_COLUMNS = Arrays.asList(PbapConstants.ID, PbapConstants.INDEX,
            PbapConstants.UID, PbapConstants.NUMBER, PbapConstants.NAME, PbapConstants.NAME_PIN_YIN,
            PbapConstants.INITIALS, PbapConstants.PHOTO_URL);

    @Override
    public boolean onCreate() {
        BTLog.i("Enter");
        // Returns at once; the data come from PbapManager, looked up on each query.
        return true;
    }

    /**
     * contact/queryAll and callLog/queryAll take the download type as the selection text.
     * contact/queryByExact and contact/queryByFuzzy take column names in the projection and their
     * values in selectionArgs, paired by index. Returns null without a PbapManager.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = sUriMatcher.match(uri);
        BTLog.d("uri=" + uri + ", code=" + code + ", selection=" + selection);
        // Looked up on every query, since it may not exist yet; the provider keeps no reference of
        // its own.
        PbapManager pbapManager = PbapManager.getPbapManager();
        if (null == pbapManager) {
            BTLog.w("pbapManager is null!!!");
            return null;
        }

        switch (code) {
            case PbapConstants.UriCodes.CODE_CONTACT_QUERY_ALL:
                // The contact table holds only the last download, whatever its type.
                return pbapManager.getContactsBySelection(null);
            case PbapConstants.UriCodes.CODE_CONTACT_QUERY_BY_EXACT:
                String exactSelection = buildContactSelection(projection, selectionArgs, false);
                // selectionArgs are bound to the placeholders in column order, so values must
                // follow the order of the projection.
                return null == exactSelection ? null :
                        pbapManager.getContactsBySelection(exactSelection, selectionArgs);
            case PbapConstants.UriCodes.CODE_CONTACT_QUERY_BY_FUZZY:
                // instr is a plain "contains", so no character in a value acts as a wildcard.
                String fuzzySelection = buildContactSelection(projection, selectionArgs, true);
                return null == fuzzySelection ? null :
                        pbapManager.getContactsBySelection(fuzzySelection, selectionArgs);
            case PbapConstants.UriCodes.CODE_CALL_LOG_QUERY_ALL:
                // A selection naming PBAP_CALL_LOGS returns every stored call log without
                // filtering.
                if (String.valueOf(BTPhoneConstants.PBAP_CALL_LOGS).equals(selection)) {
                    return pbapManager.getCallLogsBySelection(null);
                }
                // Any other selection is bound as the TYPE value, never joined into the SQL text.
                return pbapManager.getCallLogsBySelection(PbapConstants.TYPE + "=?", new String[]{selection});
            default:
                BTLog.w("unknown uri=" + uri);
                // An unknown URI returns null rather than throwing, like the failed checks above.
                return null;
        }
    }

    /**
     * Joins one condition per column with AND: {"name", "number"} gives "name=? AND number=?", or
     * when fuzzy "instr(name,?)>0 AND instr(number,?)>0". Null when the columns and values do not
     * pair up or a column is not a contact column.
     */
    private String buildContactSelection(String[] columns, String[] values, boolean fuzzy) {
        // Zero columns would give an empty WHERE text, so an empty projection is refused like a
        // mismatch.
        if (null == columns || 0 == columns.length || null == values || columns.length != values.length) {
            BTLog.w("columns and values do not pair up!!!");
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            // Column names can't be bound as arguments, so anything not in CONTACT_COLUMNS is
            // refused before it reaches the SQL text.
            if (!CONTACT_COLUMNS.contains(columns[i])) {
                BTLog.w("unknown column " + columns[i]);
                return null;
            }
            // AND goes before every condition but the first: three columns give two ANDs.
            if (0 != i) {
                stringBuilder.append(" AND ");
            }
            // instr(col,?)>0 is true when the value occurs anywhere in the column; an empty value
            // matches every non-null row, and a null column never matches.
            stringBuilder.append(fuzzy ? "instr(" + columns[i] + ",?)>0" : columns[i] + "=?");
        }
        return stringBuilder.toString();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused: insert returns null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
