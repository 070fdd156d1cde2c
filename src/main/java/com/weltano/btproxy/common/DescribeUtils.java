/*
 * Static helpers that turn integer codes into bracketed labels for log lines, covering this
 * package's constant classes, the Android Bluetooth and audio classes, and literal code tables.
 * Each method branches on its argument and returns "[NAME]" for a known code; anything else falls
 * to a default that embeds the raw number, such as "[7 is UNKNOWN]", so no input throws or returns
 * null. Some defaults spell the word UNKNOW, which matters when searching logs.
 */
package com.weltano.btproxy.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;

public class DescribeUtils {
	/**
	 * The private constructor blocks instances; every member is static.
	 */
	private DescribeUtils() {
	}
	
	/**
	 * Case labels need compile-time constants, which the IBTProxy kind fields are, because
	 * interface fields are implicitly static final; kind 3 gives "[BTPHONE]".
	 */
	public static String getIBTProxyKindDescribe(int kind) {
		String describe = "";
		switch (kind) {
		case IBTProxy.BTDEVICE:
			describe = "[BTDEVICE]";
			break;
			
		case IBTProxy.BTMUSIC:
			describe = "[BTMUSIC]";
			break;
			
		case IBTProxy.BTPHONE:
			describe = "[BTPHONE]";
			break;
			
		default:
			describe = "[" + kind + " is UNKNOWN]";
			break;
		}
		return describe;
	}
	
	/**
	 * Handles AUDIOFOCUS_NONE plus the gain and loss values listed; on Android the loss values are
	 * negative, so they share the switch with the positive gains without clashing.
	 */
	public static String getAudioDescribe(int focusChange) {
		String describe = "";
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_NONE:
            describe = "[AUDIOFOCUS_NONE]";
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            describe = "[AUDIOFOCUS_GAIN]";
            break;
        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            describe = "[AUDIOFOCUS_GAIN_TRANSIENT]";
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            describe = "[AUDIOFOCUS_LOSS_TRANSIENT]";
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            describe = "[AUDIOFOCUS_LOSS]";
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            describe = "[AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK]";
            break;
        default:
            describe = "[" + focusChange + " is UNKNOWN]";
            break;
        }
        return describe;
	}
	
	/**
	 * There is no case for STATE_AUDIO_DISCONNECTING, so 3 logs as "[3 is UNKNOWN]".
	 */
	public static String getAudioStateDescribe(int state) {
		String describe = "";
		switch (state) {
		case BTPhoneConstants.STATE_AUDIO_DISCONNECTED:
			describe = "[STATE_AUDIO_DISCONNECTED]";
			break;
		case BTPhoneConstants.STATE_AUDIO_CONNECTING:
			describe = "[STATE_AUDIO_CONNECTING]";
			break;
		case BTPhoneConstants.STATE_AUDIO_CONNECTED:
			describe = "[STATE_AUDIO_CONNECTED]";
			break;
		default:
			describe = "[" + state + " is UNKNOWN]";
			break;
		}
		return describe;
	}

    /**
     * Labels the three BluetoothDevice bond states; describe has no initial value, which compiles
     * because every branch, the default included, assigns it.
     */
    public static String getBonedStateDescribe(int state){
        String describe;
        switch (state){
            case BluetoothDevice.BOND_BONDED:
                describe = "[BOND_BONDED]";
                break;
            case BluetoothDevice.BOND_BONDING:
                describe = "[BOND_BONDING]";
                break;
            case BluetoothDevice.BOND_NONE:
                describe = "[BOND_NONE]";
                break;
            default:
                describe = "["+state+" is UNKNOW]";
                break;
        }
        return describe;
    }

	/**
	 * Switches on the BTMusicConstants connection codes 0 to 3; BTPhoneConstants uses the same
	 * numbers, so phone connection states get the same labels.
	 */
	public static String getConnectionDescribe(int state) {
		String describe = "";
		switch (state) {
		case BTMusicConstants.STATE_DISCONNECTED:
			describe = "[STATE_DISCONNECTED]";
			break;
		case BTMusicConstants.STATE_CONNECTING:
			describe = "[STATE_CONNECTING]";
			break;
		case BTMusicConstants.STATE_CONNECTED:
			describe = "[STATE_CONNECTED]";
			break;
		case BTMusicConstants.STATE_DISCONNECTING:
			describe = "[STATE_DISCONNECTING]";
			break;
		default:
			describe = "[" + state + " is UNKNOW]";
			break;
		}
		return describe;
	}
	
	/**
	 * Covers the four BluetoothAdapter on, off and turning states; any other adapter state value
	 * falls to the default with the UNKNOW spelling.
	 */
	public static String getBTEnableStateDescribe(int state) {
		String describe = "";
		switch (state) {
		case BluetoothAdapter.STATE_OFF:
			describe = "[STATE_OFF]";
			break;

		case BluetoothAdapter.STATE_ON:
			describe = "[STATE_ON]";
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			describe = "[STATE_TURNING_ON]";
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			describe = "[STATE_TURNING_OFF]";
			break;
		default:
			describe = "[" + state + " is UNKNOW]";
			break;
		}
		return describe;
	}
	
	/**
	 * Covers the three BluetoothAdapter scan modes; for example SCAN_MODE_CONNECTABLE gives
	 * "[SCAN_MODE_CONNECTABLE]".
	 */
	public static String getBTScanModeDescribe(int mode) {
		String describe = "";
		switch (mode) {
		case BluetoothAdapter.SCAN_MODE_NONE:
			describe = "[SCAN_MODE_NONE]";
			break;

		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			describe = "[SCAN_MODE_CONNECTABLE]";
			break;

		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			describe = "[SCAN_MODE_CONNECTABLE_DISCOVERABLE]";
			break;

		default:
			describe = "[" + mode + " is UNKNOW]";
			break;
		}
		return describe;
	}
	
	/**
	 * Uses an if chain rather than a switch; PLAYBACK_STOP (0) has no branch, so it logs as "[0 is
	 * UNKNOW]".
	 */
	public static String getBTPlaybackStateDescribe(int state) {
		String describe = "";
		if (state == BTMusicConstants.PLAYBACK_PLAY) {
			describe = "[PLAYBACK_PLAY]";
		} else if (state == BTMusicConstants.PLAYBACK_PAUSE) {
			describe = "[PLAYBACK_PAUSE]";
		} else {
			describe = "[" + state + " is UNKNOW]";
		}
		return describe;
	}

	/**
	 * Only the three listed reason codes get names; for example 19 gives
	 * "[REMOTE_USER_TERMINATED]" and 5 gives "[5 is UNKNOWN]".
	 */
	public static String getAclDisconnectedDescribe(int errorCode) {
		String describe = "";
		switch (errorCode) {
		case 8:
			describe = "[CONNECTION_TIMEOUT]";
			break;

		case 19:
			describe = "[REMOTE_USER_TERMINATED]";
			break;

		case 22:
			describe = "[LOCAL_HOST_TERMINATED]";
			break;

		default:
			describe = "[" + errorCode + " is UNKNOWN]";
			break;
		}
		return describe;
	}

	// Call states as reported by the hands-free client profile
	public static String getCallStateDescribe(int callState) {
		// Codes 0 to 7 each get a label from a table of literal numbers, so the table must match
		// the values callers pass; for example 4 yields "[CALL_STATE_INCOMING]".
		String describe;
		switch (callState) {
		case 0:
			describe = "[CALL_STATE_ACTIVE]";
			break;

		case 1:
			describe = "[CALL_STATE_HELD]";
			break;

		case 2:
			describe = "[CALL_STATE_DIALING]";
			break;

		case 3:
			describe = "[CALL_STATE_ALERTING]";
			break;

		case 4:
			describe = "[CALL_STATE_INCOMING]";
			break;

		case 5:
			describe = "[CALL_STATE_WAITING]";
			break;

		case 6:
			describe = "[CALL_STATE_HELD_BY_RESPONSE_AND_HOLD]";
			break;

		case 7:
			describe = "[CALL_STATE_TERMINATED]";
			break;

		default:
			describe = "[" + callState + " is UNKNOWN]";
			break;
		}
		return describe;
	}

	/**
	 * Flags 0 to 2 get labels; for example 1 gives "[FLAG_ACCEPT_HOLD]".
	 */
	public static String getAcceptCallFlagDescribe(int flag) {
		String describe = "";
		switch (flag) {
		case BTPhoneConstants.FLAG_ACCEPT_NONE:
			describe = "[FLAG_ACCEPT_NONE]";
			break;

		case BTPhoneConstants.FLAG_ACCEPT_HOLD:
			describe = "[FLAG_ACCEPT_HOLD]";
			break;

		case BTPhoneConstants.FLAG_ACCEPT_TERMINATE:
			describe = "[FLAG_ACCEPT_TERMINATE]";
			break;

		default:
			describe = "[" + flag + " is UNKNOWN]";
			break;
		}
		return describe;
	}

	/**
	 * PBAP_NONE is -1 and works as an ordinary case; PBAP_PHONE_MEMORY_CONTACT_PHOTO_BY_ID (103)
	 * has no case and logs as unknown.
	 */
	public static String getPbapTypeDescribe(int type) {
		String describe = "";
		switch (type) {
		case BTPhoneConstants.PBAP_NONE:
			describe = "[PBAP_NONE]";
			break;

		case BTPhoneConstants.PBAP_CALL_LOGS:
			describe = "[PBAP_CALL_LOGS]";
			break;

		case BTPhoneConstants.PBAP_INCOMING_CALLS:
			describe = "[PBAP_INCOMING_CALLS]";
			break;

		case BTPhoneConstants.PBAP_OUTGOING_CALLS:
			describe = "[PBAP_OUTGOING_CALLS]";
			break;

		case BTPhoneConstants.PBAP_MISSED_CALLS:
			describe = "[PBAP_MISSED_CALLS]";
			break;

		case BTPhoneConstants.PBAP_ONE_CALL_LOG_ADDED:
			describe = "[PBAP_ONE_CALL_LOG_ADDED]";
			break;

		case BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT:
			describe = "[PBAP_PHONE_MEMORY_CONTACT]";
			break;

		case BTPhoneConstants.PBAP_PHONE_MEMORY_CONTACT_PHOTO:
			describe = "[PBAP_PHONE_MEMORY_CONTACT_PHOTO]";
			break;

		default:
			describe = "[" + type + " is UNKNOWN]";
			break;
		}
		return describe;
	}

	/**
	 * Negative error codes and the positive success code share one switch; for example -101 gives
	 * "[ERROR_CODE_DOWNLOAD_TIMEOUT]".
	 */
	public static String getDownloadEndReasonDescribe(int reason) {
		String describe = "";
		switch (reason) {
		case BTPhoneConstants.SUCCESS_CODE_DOWNLOAD_COMPLETED:
			describe = "[SUCCESS_CODE_DOWNLOAD_COMPLETED]";
			break;

		case BTPhoneConstants.ERROR_CODE_DOWNLOAD_FAIL:
			describe = "[ERROR_CODE_DOWNLOAD_FAIL]";
			break;

		case BTPhoneConstants.ERROR_CODE_DOWNLOAD_TIMEOUT:
			describe = "[ERROR_CODE_DOWNLOAD_TIMEOUT]";
			break;

		case BTPhoneConstants.ERROR_CODE_DOWNLOAD_USER_REJECT:
			describe = "[ERROR_CODE_DOWNLOAD_USER_REJECT]";
			break;

		default:
			describe = "[" + reason + " is UNKNOWN]";
			break;
		}
		return describe;
	}

	/**
	 * All five photo types 0 to 4 have labels; for example 3 gives "[PBAP_PHOTO_TYPE_JPEG]".
	 */
	public static String getPbapPhotoTypeDescribe(int type) {
		String describe = "";
		switch (type) {
		case BTPhoneConstants.PBAP_PHOTO_TYPE_NULL:
			describe = "[PBAP_PHOTO_TYPE_NULL]";
			break;

		case BTPhoneConstants.PBAP_PHOTO_TYPE_URI:
			describe = "[PBAP_PHOTO_TYPE_URI]";
			break;

		case BTPhoneConstants.PBAP_PHOTO_TYPE_URL:
			describe = "[PBAP_PHOTO_TYPE_URL]";
			break;

		case BTPhoneConstants.PBAP_PHOTO_TYPE_JPEG:
			describe = "[PBAP_PHOTO_TYPE_JPEG]";
			break;

		case BTPhoneConstants.PBAP_PHOTO_TYPE_GIF:
			describe = "[PBAP_PHOTO_TYPE_GIF]";
			break;

		default:
			describe = "[" + type + " is UNKNOWN]";
			break;
		}
		return describe;
	}
}
