package com.weltano.btproxy.common;

import android.net.Uri;

public class PbapConstants {

	/**
	 * Every getter prepends this scheme, so changing it changes every URI built here.
	 */
	private static final String URI_PREFIX = "content://";
	
	public static final String ID = "id";
	public static final String INDEX = "contactIndex";
	public static final String UID = "uid";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String NAME_PIN_YIN = "namePinYin";
	public static final String INITIALS = "initials";
	public static final String PHOTO_URL = "photoUrl";
	public static final String CONTACT_UID = "contactUid";
	public static final String TIMESTAMP = "timestamp";
	public static final String TYPE = "type";

	public interface UriPaths {
		String AUTHORITY = "com.weltano.btproxy.provider.pbap";

		String PATH_CONTACT_QUERY_ALL = "contact/queryAll";

		String PATH_CONTACT_QUERY_BY_FUZZY = "contact/queryByFuzzy";

		String PATH_CONTACT_QUERY_BY_EXACT = "contact/queryByExact";

		String PATH_CALL_LOG_QUERY_ALL = "callLog/queryAll";

	}

	/**
	 * Match codes paired by name with the UriPaths entries; all four values differ, so each path
	 * maps to its own code.
	 */
	public interface UriCodes {
		int CODE_CONTACT_QUERY_ALL = 2;

		int CODE_CONTACT_QUERY_BY_FUZZY = 3;

		int CODE_CONTACT_QUERY_BY_EXACT = 4;

		int CODE_CALL_LOG_QUERY_ALL = 102;

	}

    /**
     * Builds the scheme, authority and path contact/queryAll into one Uri; a new Uri is parsed on
     * each call.
     */
    public static Uri getUriContactQueryAll() {
        return Uri.parse(URI_PREFIX + UriPaths.AUTHORITY + "/"
                + UriPaths.PATH_CONTACT_QUERY_ALL);
    }

    public static Uri getUriContactQueryByFuzzy() {
        return Uri.parse(URI_PREFIX + UriPaths.AUTHORITY + "/"
                + UriPaths.PATH_CONTACT_QUERY_BY_FUZZY);
    }

    public static Uri getUriContactQueryByExact() {
        return Uri.parse(URI_PREFIX + UriPaths.AUTHORITY + "/"
                + UriPaths.PATH_CONTACT_QUERY_BY_EXACT);
    }

    public static Uri getUriCallLogQueryAll() {
        return Uri.parse(URI_PREFIX + UriPaths.AUTHORITY + "/"
                + UriPaths.PATH_CALL_LOG_QUERY_ALL);
    }

}
