/*
 * Constants for Bluetooth music: an invalid-value marker, a voice-command key, playback and
 * connection state codes, and the voice-command broadcast action strings.
 */
package com.weltano.btproxy.common;

public final class BTMusicConstants {
    /**
     * An invalid reason code.
     */
    public static final int ERROR_CODE =
            Integer.MIN_VALUE;

    public static final String BT_MUSIC_VOICE_CMD_URI = "bt_voice_cmd";

    // Playback state
    public static final int PLAYBACK_STOP = 0x00;

    /**
     * DescribeUtils.getBTPlaybackStateDescribe names only PLAY and PAUSE, so STOP and any other
     * value are logged as unknown.
     */
    public static final int PLAYBACK_PAUSE = 0x02;

    public static final int PLAYBACK_PLAY = 0x03;

    // Connection state
    public static final int STATE_DISCONNECTED = 0;

    /**
     * Connection codes 0 to 3 are the values getConnectionDescribe switches on.
     */
    public static final int STATE_CONNECTING = 1;

    public static final int STATE_CONNECTED = 2;

    public static final int STATE_DISCONNECTING = 3;

    public static final String ACTION_VOICE_CMD_PLAY =
            "com.weltano.voice.adapter.MEDIA_PLAY";

    public static final String ACTION_VOICE_CMD_PAUSE =
            "com.weltano.voice.adapter.MEDIA_PAUSE";

    public static final String ACTION_VOICE_CMD_PREV =
            "com.weltano.voice.adapter.MEDIA_PREV";

    public static final String ACTION_VOICE_CMD_NEXT =
            "com.weltano.voice.adapter.MEDIA_NEXT";
}
