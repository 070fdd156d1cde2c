/*
 * Key names for Bluetooth options, given as plain strings rather than full URIs;
 * BTSettingsUtils.getGlobalUri or getTempUri can turn a key into a Uri.
 */
package com.weltano.btproxy.common;

public final class BTUri {

    public static final String BT_AUTO_CONNECT = "bt_auto_connect";

    public static final String BT_AUTO_ACCEPT = "bt_auto_accept";

    public static final String BT_AUTO_DONWLOAD_CONTACT = "bt_auto_download_contact";

    public static final String BT_AUTO_DOWNLOAD_CALL_LOG = "bt_auto_download_call_log";

    public static final String BT_AUTO_ACCEPT_PARING_REQUEST = "bt_auto_accept_paring_request";

    public static final String BT_SUPPORT_CONTACT_PHOTO = "bt_support_contact_photo";

    public static final String BT_RING_MODE = "bt_ring_mode";

    /**
     * The stored key is "androidaudio_state", which does not follow the constant's name, so match
     * it by value.
     */
    public static final String ANDROID_AUTO_CONNECTION_STATE = "androidaudio_state";

}
