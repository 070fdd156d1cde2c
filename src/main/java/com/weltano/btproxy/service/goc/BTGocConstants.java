/*
 * Collects the string and numeric codes shared by this service package: names of services to bind,
 * connection, adapter, bond and mode states, profile and device-category bits, call handling and
 * call states, phonebook ids, download reasons, and AVRCP status, command, error, event and
 * attribute ids. Every member is a static final field set from a constant expression, so Java
 * copies each value into the classes that read it, and a changed value only reaches them once they
 * are recompiled.
 */
package com.weltano.btproxy.service.goc;

public class BTGocConstants {

    /**
     * Each ACTION_ service name below begins with this package name followed by a class name, so
     * renaming the package means updating all five of them.
     */
    static public final String GOC_SERVICE_PKG_NAME = "com.nforetek.bt";

    static public final String ACTION_BLUETOOTH_SERVICE_NAME = "com.nforetek.bt.service.NfServiceBluetooth";
    static public final String ACTION_HFP_SERVICE_NAME = "com.nforetek.bt.service.NfServiceHfp";
    static public final String ACTION_PBAP_SERVICE_NAME = "com.nforetek.bt.service.NfServicePbap";
    static public final String ACTION_A2DP_SERVICE_NAME = "com.nforetek.bt.service.NfServiceA2dp";
    static public final String ACTION_AVRCP_SERVICE_NAME = "com.nforetek.bt.service.NfServiceAvrcp";

    /**
     * Connection states never decrease in declaration order, from 100 up to 150, and stay in the
     * 100s, while adapter, mode and bond states use 300 to 303, 310 to 312 and 330 to 332, so a
     * value from one group never equals one from another.
     */
    static public final int STATE_NOT_INITIALIZED = 100;
    static public final int STATE_READY = 110;
    static public final int STATE_CONNECTING = 120;
    static public final int STATE_DISCONNECTING = 125;
    static public final int STATE_CONNECTED = 140;
    static public final int STATE_DOWNLOADING = 140;
    static public final int STATE_BROWSING = 145;
    static public final int STATE_STREAMING = 150;
    /**
     * ERROR is the only negative constant in this class, so it cannot be mistaken for any state or
     * id.
     */
    static public final int ERROR = -1;

    /**
     * Each profile value is a distinct single bit from 0x01 to 0x2000, so several fit in one int
     * mask: PROFILE_HFP | PROFILE_A2DP gives 0x06, and (mask & PROFILE_A2DP) != 0 tests for one of
     * them.
     */
    static public final int PROFILE_HSP = 0x01;
    static public final int PROFILE_HFP = 0x02;
    static public final int PROFILE_A2DP = 0x04;
    static public final int PROFILE_SPP = 0x08;
    static public final int PROFILE_PBAP = 0x10;
    static public final int PROFILE_AVRCP = 0x20;
    static public final int PROFILE_FTP = 0x40;
    static public final int PROFILE_MAP = 0x80;
    static public final int PROFILE_AVRCP_13 = 0x100;
    static public final int PROFILE_AVRCP_14 = 0x200;
    static public final int PROFILE_PANU = 0x400;
    static public final int PROFILE_NAP = 0x800;
    static public final int PROFILE_DUN = 0x1000;
    static public final int PROFILE_IAP = 0x2000;

    static public final int BT_STATE_OFF = 300;
    static public final int BT_STATE_TURNING_ON = 301;
    static public final int BT_STATE_ON = 302;
    static public final int BT_STATE_TURNING_OFF = 303;

    static public final int BOND_NONE = 330;
    static public final int BOND_BONDING = 331;
    static public final int BOND_BONDED = 332;

    static public final int BT_MODE_NONE = 310;
    static public final int BT_MODE_CONNECTABLE = 311;
    static public final int BT_MODE_CONNECTABLE_DISCOVERABLE = 312;

    /**
     * Categories are single bits held in a byte; CAT_PHONE | CAT_STEREO_AUDIO gives 0x06, but Java
     * promotes the operands to int, so the result must be cast back to byte to store it in one.
     */
    static public final byte CAT_COMPUTER = 0x01;
    static public final byte CAT_PHONE = 0x02;
    static public final byte CAT_STEREO_AUDIO = 0x04;
    static public final byte CAT_MONO_AUDIO = 0x08;

    /**
     * CALL_HANG_UP_WAIT (3) equals CALL_ACCEPT_HOLD | CALL_ACCEPT_TERMINATE, so these four are
     * distinct codes rather than flags to be combined.
     */
    static public final int CALL_ACCEPT_NONE = 0x00;
    static public final int CALL_ACCEPT_HOLD = 0x01;
    static public final int CALL_ACCEPT_TERMINATE = 0x02;

    static public final int CALL_HANG_UP_WAIT = 0x03;

    static public final int CALL_STATE_ACTIVE = 0;
    static public final int CALL_STATE_HELD = 1;
    static public final int CALL_STATE_DIALING = 2;// Outgoing
    static public final int CALL_STATE_ALERTING = 3;// Remote party is being
    // alerted in an outgoing call
    static public final int CALL_STATE_INCOMING = 4;
    static public final int CALL_STATE_WAITING = 5;
    static public final int CALL_STATE_HELD_BY_RESPONSE_AND_HOLD = 6;
    static public final int CALL_STATE_TERMINATED = 7;

    /**
     * Storage ids are not consecutive (1, 2, 5, 6, 7, 8, 11), so a loop over a numeric range of
     * them must skip the gaps.
     */
    static public final int PBAP_STORAGE_SIM = 1;
    static public final int PBAP_STORAGE_PHONE_MEMORY = 2;
    static public final int PBAP_STORAGE_MISSED_CALLS = 5;
    static public final int PBAP_STORAGE_RECEIVED_CALLS = 6;
    static public final int PBAP_STORAGE_DIALED_CALLS = 7;
    static public final int PBAP_STORAGE_CALL_LOGS = 8;
    static public final int PBAP_STORAGE_PHONE_MEMORY_PHOTO = 11;

    /**
     * Property ids run consecutively from 0 to 28 rather than being single bits, so OR-ing two of
     * them yields another id: PBAP_PROPERTY_MASK_FN | PBAP_PROPERTY_MASK_N is 3, the PHOTO value.
     */
    static public final int PBAP_PROPERTY_MASK_VERSION = 0;
    static public final int PBAP_PROPERTY_MASK_FN = 1;
    static public final int PBAP_PROPERTY_MASK_N = 2;
    static public final int PBAP_PROPERTY_MASK_PHOTO = 3;
    static public final int PBAP_PROPERTY_MASK_BDAY = 4;
    static public final int PBAP_PROPERTY_MASK_ADR = 5;
    static public final int PBAP_PROPERTY_MASK_LABEL = 6;
    static public final int PBAP_PROPERTY_MASK_TEL = 7;
    static public final int PBAP_PROPERTY_MASK_EMAIL = 8;
    static public final int PBAP_PROPERTY_MASK_MAILER = 9;
    static public final int PBAP_PROPERTY_MASK_TZ = 10;
    static public final int PBAP_PROPERTY_MASK_GEO = 11;
    static public final int PBAP_PROPERTY_MASK_TITLE = 12;
    static public final int PBAP_PROPERTY_MASK_ROLE = 13;
    static public final int PBAP_PROPERTY_MASK_LOGO = 14;
    static public final int PBAP_PROPERTY_MASK_AGENT = 15;
    static public final int PBAP_PROPERTY_MASK_ORG = 16;
    static public final int PBAP_PROPERTY_MASK_NOTE = 17;
    static public final int PBAP_PROPERTY_MASK_REV = 18;
    static public final int PBAP_PROPERTY_MASK_SOUND = 19;
    static public final int PBAP_PROPERTY_MASK_URL = 20;
    static public final int PBAP_PROPERTY_MASK_UID = 21;
    static public final int PBAP_PROPERTY_MASK_KEY = 22;
    static public final int PBAP_PROPERTY_MASK_NICKNAME = 23;
    static public final int PBAP_PROPERTY_MASK_CATEGORIES = 24;
    static public final int PBAP_PROPERTY_MASK_PROID = 25;
    static public final int PBAP_PROPERTY_MASK_CLASS = 26;
    static public final int PBAP_PROPERTY_MASK_SORT_STRING = 27;
    static public final int PBAP_PROPERTY_MASK_TIME_STAMP = 28;

    static public final int PBAP_PHOTO_TYPE_NULL = 0;
    static public final int PBAP_PHOTO_TYPE_URI = 1;
    static public final int PBAP_PHOTO_TYPE_URL = 2;
    static public final int PBAP_PHOTO_TYPE_JPEG = 3;
    static public final int PBAP_PHOTO_TYPE_GIF = 4;

    /**
     * Download reasons start at 1, so a value of 0 matches none of them.
     */
    static public final int REASON_DOWNLOAD_FULL_CONTENT_COMPLETED = 1;
    static public final int REASON_DOWNLOAD_FAILED = 2;
    static public final int REASON_DOWNLOAD_TIMEOUT = 3;
    static public final int REASON_DOWNLOAD_USER_REJECT = 4;

    /**
     * These ids are ints, so the ERROR value is 255; a status held in a Java byte with bits 0xFF
     * reads as -1 and only matches after masking with & 0xFF.
     */
    static public final int AVRCP_PLAYING_STATUS_ID_STOPPED = 0x00;
    static public final int AVRCP_PLAYING_STATUS_ID_PLAYING = 0x01;
    static public final int AVRCP_PLAYING_STATUS_ID_PAUSED = 0x02;
    static public final int AVRCP_PLAYING_STATUS_ID_FWD_SEEK = 0x03;
    static public final int AVRCP_PLAYING_STATUS_ID_REW_SEEK = 0x04;
    static public final int AVRCP_PLAYING_STATUS_ID_ERROR = 0xFF;

    /* COMMAND ID to be used for Avrcp Command Request Response */
    static public final short REQ_AVRCP_CT_GET_CAPABILITIES = 0x10;
    /**
     * Request ids cluster by high hex digit, 0x10 to 0x18 for player settings and informing
     * commands, 0x20 to 0x41 for element attributes, play status, event watching and aborting,
     * 0x50 for volume and 0x60 to 0x90 for player selection and browsing; 0x100 for unregistering
     * is the only id above 0xFF.
     */
    static public final short REQ_AVRCP_CT_LIST_PLAYER_APP_SETTING_ATTRIBUTES = 0x11;
    static public final short REQ_AVRCP_CT_LIST_PLAYER_APP_SETTING_VALUES = 0x12;
    static public final short REQ_AVRCP_CT_GET_CURRENT_PLAYER_APP_SETTING_VALUE = 0x13;
    static public final short REQ_AVRCP_CT_SET_PLAYER_APP_SETTING_VALUE = 0x14;
    static public final short REQ_AVRCP_CT_GET_ELEMENT_ATTRIBUTES_PLAYING = 0x20;
    static public final short REQ_AVRCP_CT_GET_PLAY_STATUS = 0x30;
    static public final short REQ_AVRCP_CT_REGISTER_EVENT_WATCHER = 0x31;
    static public final short REQ_AVRCP_CT_UNREGISTER_EVENT_WATCHER = 0x100;
    static public final short REQ_AVRCP_CT_ABORT_METADATA_RECEIVING = 0x41;
    static public final short REQ_AVRCP_CT_GET_PLAYER_APP_SETTING_ATTRIBUTE_TEXT = 0x15;
    static public final short REQ_AVRCP_CT_GET_PLAYER_APP_SETTING_VALUE_TEXT = 0x16;
    static public final short REQ_AVRCP_CT_INFORM_DISPLAYABLE_CHARSET = 0x17;
    static public final short REQ_AVRCP_CT_INFORM_BATTERY_STATUS_OF_CT = 0x18;

    static public final short REQ_AVRCP_CT_SET_ADDRESSED_PLAYER = 0x60;
    static public final short REQ_AVRCP_CT_SET_BROWSED_PLAYER = 0x70;
    static public final short REQ_AVRCP_CT_GET_FOLDER_ITEMS = 0x71;
    static public final short REQ_AVRCP_CT_CHANGE_PATH = 0x72;
    static public final short REQ_AVRCP_CT_GET_ITEM_ATTRIBUTES = 0x73;
    static public final short REQ_AVRCP_CT_PLAY_ITEM = 0x74;
    static public final short REQ_AVRCP_CT_SEARCH = 0x80;
    static public final short REQ_AVRCP_CT_ADD_TO_NOW_PLAYING = 0x90;

    static public final short REQ_AVRCP_CT_SET_ABSOLUTE_VOLUME = 0x50;

    static public final short AVRCP_ERROR_CODE_INVALID_COMMAND = 0x0000;
    /**
     * 0x0100 is 256, so unlike INVALID_COMMAND this code does not fit in a single byte.
     */
    static public final short AVRCP_ERROR_CODE_BUSY = 0x0100;

    /**
     * Event ids run consecutively from 0x01 to 0x0d, that is 1 to 13, so each fits a signed byte
     * without turning negative.
     */
    static public final byte  AVRCP_EVENT_ID_PLAYBACK_STATUS_CHANGED = 0x01;
    static public final byte  AVRCP_EVENT_ID_TRACK_CHANGED = 0x02;
    static public final byte  AVRCP_EVENT_ID_TRACK_REACHED_END = 0x03;
    static public final byte  AVRCP_EVENT_ID_TRACK_REACHED_START = 0x04;
    static public final byte  AVRCP_EVENT_ID_PLAYBACK_POS_CHANGED = 0x05;
    static public final byte  AVRCP_EVENT_ID_BATT_STATUS_CHANGED = 0x06;
    static public final byte  AVRCP_EVENT_ID_SYSTEM_STATUS_CHANGED = 0x07;
    static public final byte  AVRCP_EVENT_ID_PLAYER_APPLICATION_SETTING_CHANGED = 0x08;
    static public final byte  AVRCP_EVENT_ID_NOW_PLAYING_CONTENT_CHANGED = 0x09;
    static public final byte  AVRCP_EVENT_ID_AVAILABLE_PLAYERS_CHANGED = 0x0a;
    static public final byte  AVRCP_EVENT_ID_ADDRESSED_PLAYER_CHANGED = 0x0b;
    static public final byte  AVRCP_EVENT_ID_UIDS_CHANGED = 0x0c;
    static public final byte  AVRCP_EVENT_ID_VOLUME_CHANGED = 0x0d;


    /**
     * Attribute ids run consecutively from 1 for title to 8 for image, so an array of eight
     * entries indexed by id - 1 covers them all.
     */
    static public final int AVRCP_META_ATTRIBUTE_ID_TITLE = 0x01;
    static public final int AVRCP_META_ATTRIBUTE_ID_ARTIST = 0x02;
    static public final int AVRCP_META_ATTRIBUTE_ID_ALBUM = 0x03;
    static public final int AVRCP_META_ATTRIBUTE_ID_NUMBER_OF_MEDIA = 0x04;
    static public final int AVRCP_META_ATTRIBUTE_ID_TOTAL_NUMBER_OF_MEDIA = 0x05;
    static public final int AVRCP_META_ATTRIBUTE_ID_GENRE = 0x06;
    static public final int AVRCP_META_ATTRIBUTE_ID_SONG_LENGTH = 0x07;
    static public final int AVRCP_META_ATTRIBUTE_ID_IMAGE = 0x08;

}
