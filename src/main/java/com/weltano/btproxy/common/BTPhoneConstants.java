/*
 * Integer and string codes for the phone side: download result codes, connection and audio states,
 * call-accept flags, phonebook request and photo types, contact index keys and a missed-call count
 * sentinel. DescribeUtils turns most of these codes into log labels.
 */
package com.weltano.btproxy.common;

public final class BTPhoneConstants {
    /**
     * An invalid reason code.
     */
    public static final int ERROR_CODE =
            Integer.MIN_VALUE;

    // Error code
    public static final int ERROR_CODE_DOWNLOAD_FAIL = -100;
    /**
     * Derived from the fail code, so timeout is -101 and user reject is -102; every download error
     * stays negative and apart from the success code 1.
     */
    public static final int ERROR_CODE_DOWNLOAD_TIMEOUT = ERROR_CODE_DOWNLOAD_FAIL - 1;
    public static final int ERROR_CODE_DOWNLOAD_USER_REJECT = ERROR_CODE_DOWNLOAD_FAIL - 2;

    // Success code
    public static final int SUCCESS_CODE_DOWNLOAD_COMPLETED = 1;

    // Connection state
    public static final int STATE_DISCONNECTED = 0;
	
    public static final int STATE_CONNECTING = 1;

    public static final int STATE_CONNECTED = 2;

    public static final int STATE_DISCONNECTING = 3;

    // Audio connection state
    public static final int STATE_AUDIO_DISCONNECTED = 0;

    public static final int STATE_AUDIO_CONNECTING = 1;

    public static final int STATE_AUDIO_CONNECTED = 2;

    public static final int STATE_AUDIO_DISCONNECTING = 3;

    // Call accept flag
    public static final int FLAG_ACCEPT_NONE = 0;

    public static final int FLAG_ACCEPT_HOLD = 1;

    public static final int FLAG_ACCEPT_TERMINATE = 2;

    // Phone book access profile type
    public static final int PBAP_NONE = -1;
    /**
     * Values 0 to 3 and 30 form one group and 101 to 103 another; getPbapTypeDescribe labels all
     * of them except 103, which logs as "[103 is UNKNOWN]".
     */
    public static final int PBAP_CALL_LOGS = 0;
    public static final int PBAP_INCOMING_CALLS = 1;
    public static final int PBAP_OUTGOING_CALLS = 2;
    public static final int PBAP_MISSED_CALLS = 3;

    public static final int PBAP_ONE_CALL_LOG_ADDED = 30;

    public static final int PBAP_PHONE_MEMORY_CONTACT = 101;
    public static final int PBAP_PHONE_MEMORY_CONTACT_PHOTO = 102;
    public static final int PBAP_PHONE_MEMORY_CONTACT_PHOTO_BY_ID = 103;

    /**
     * Photo type codes 0 to 4 match getPbapPhotoTypeDescribe case for case.
     */
    public static final int PBAP_PHOTO_TYPE_NULL = 0;
    public static final int PBAP_PHOTO_TYPE_URI = 1;
    public static final int PBAP_PHOTO_TYPE_URL = 2;
    public static final int PBAP_PHOTO_TYPE_JPEG = 3;
    public static final int PBAP_PHOTO_TYPE_GIF = 4;

    // Auto accept call wait time
    public static final long AUTO_ACCEPT_WAITTIME = 5000L;

    // Contact quick index type
    public static final String CONTACT_NUMBER = "number";
    public static final String CONTACT_NAME = "name";
    public static final String CONTACT_NUMBER_OR_NAME = "number_or_name";

    /**
     * A negative value, so it cannot clash with a real count of zero or more.
     */
    public static final int REMOVE_ALL_MISSED_CALLS_COUNT = -1;
}
