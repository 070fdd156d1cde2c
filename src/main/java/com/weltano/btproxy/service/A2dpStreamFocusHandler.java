/*
 * Tracks the Bluetooth music play state and audio focus and ties both to the stream. A play or
 * remote-playing message sets PLAY and opens the stream if focus is held; otherwise it first posts
 * MSG_REQUEST_FOCUS. Losing focus pauses playing music and closes the stream, and a permanent loss
 * also abandons focus. Regaining focus resumes only music that the loss paused, not music the user
 * paused. A disconnect closes the stream, drops focus and sets STOP.
 */
package com.weltano.btproxy.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTMusicConstants;
import com.weltano.btproxy.common.DescribeUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * 蓝牙音乐的音频焦点与音频流管理。
 * Keeps the current play state (BTMusicConstants) and tells clients of each change through
 * BTMusicServiceInnerListener.onPlayStateChangedToClient. Runs on the main looper; the message
 * codes are the ones BTMusicService posts, and the qcom vendor stream events use the same codes.
 */
public class A2dpStreamFocusHandler extends Handler {

    public static final int MSG_PLAY = 2;                 ///< 播放命令成功
    public static final int MSG_PAUSE = 3;                ///< 暂停命令成功
    public static final int MSG_REMOTE_PLAYING = 4;       ///< 手机上报正在播放
    public static final int MSG_REMOTE_PAUSED = 5;        ///< 手机上报暂停或停止
    public static final int MSG_DISCONNECTED = 6;         ///< 手机断开
    public static final int MSG_REQUEST_FOCUS = 8;        ///< 申请焦点
    /** Focus changes are posted here so they run in order with the messages above. */
    private static final int MSG_FOCUS_CHANGED = 100;

    /** Gain while another app ducks us. */
    private static final float DUCK_GAIN = 0.2f;

    /**
     * Holds the most recently built instance for the static getter; each new construction replaces
     * it.
     */
    private static A2dpStreamFocusHandler sA2dpStreamFocusHandler = null;

    private BTMusicService mService;
    private BTMusicServiceInnerListener mInnerListener;
    private IBTMusicServiceImpl mMusicImpl;
    private AudioManager mAudioManager;

    /**
     * These three flags are volatile because the public getters and setters may run on threads
     * other than the handler's looper.
     */
    private volatile int mCurrentPlayState = BTMusicConstants.PLAYBACK_STOP;
    private volatile boolean mIsPausedByUser = false;
    private volatile boolean mIsFocusActive = false;
    /** Set when a focus loss paused playing music, so only that pause is undone on regain. */
    private boolean mIsPausedByFocusLoss = false;
    /**
     * Cleared only in closeStream; after that, the next play message opens the stream again.
     */
    private boolean mIsStreamOpen = false;

    public A2dpStreamFocusHandler(BTMusicService service, BTMusicServiceInnerListener innerListener,
            IBTMusicServiceImpl musicImpl) {
        // Binding to the main looper means every message and focus change is handled on the main
        // thread, one at a time.
        super(service.getMainLooper());
        mService = service;
        mInnerListener = innerListener;
        mMusicImpl = musicImpl;
        mAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        sA2dpStreamFocusHandler = this;
    }

    /**
     * Null until BTMusicService has started.
     */
    public static A2dpStreamFocusHandler getA2dpStreamFocusHandler() {
        return sA2dpStreamFocusHandler;
    }

    private AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            BTLog.i("focusChange=" + focusChange);
            // Posting here instead of acting directly keeps focus handling on the handler's
            // thread, so it cannot interleave with a play or pause message already being handled.
            obtainMessage(MSG_FOCUS_CHANGED, focusChange, 0).sendToTarget();
        }
    };

    /**
     * 申请音乐焦点, true when AudioManager grants it.
     */
    public boolean requestAudioFocus() {
        int ret = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Any result other than granted leaves the flag false, and MSG_REQUEST_FOCUS then leaves
        // the stream closed.
        mIsFocusActive = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ret);
        BTLog.i("ret=" + ret + ", mIsFocusActive=" + mIsFocusActive);
        return mIsFocusActive;
    }

    private void abandonAudioFocus() {
        BTLog.i("Enter");
        mIsFocusActive = false;
        mAudioManager.abandonAudioFocus(mFocusListener);
        // The media session is dropped together with focus; createMediaSession in openStream is
        // its counterpart.
        mService.releaseMediaSession();
    }

    public void resetPausedFlag() {
        mIsPausedByUser = false;
    }

    public void setFlagPaused() {
        mIsPausedByUser = true;
    }

    public boolean isPausedByUser() {
        return mIsPausedByUser;
    }

    public int getCurrentPlayState() {
        return mCurrentPlayState;
    }

    public boolean isFocusActive() {
        return mIsFocusActive;
    }

    /**
     * Clients hear only of real changes.
     */
    private void setPlayState(int state) {
        if (state == BTMusicConstants.PLAYBACK_PLAY) {
            // This is cleared before the equality check, so a play report always cancels a pending
            // resume after focus loss, even when the state was already PLAY.
            mIsPausedByFocusLoss = false;
        }
        if (state == mCurrentPlayState) {
            return;
        }
        BTLog.i("state " + mCurrentPlayState + " -> " + state + DescribeUtils.getBTPlaybackStateDescribe(state));
        mCurrentPlayState = state;
        mInnerListener.onPlayStateChangedToClient(state);
    }

    /** 打开音频流并接管媒体按键; once only, so a ducked gain stays while the phone reports playing */
    private void openStream() {
        if (mIsStreamOpen) {
            return;
        }
        mIsStreamOpen = true;
        // The order is stream, then AVRCP updates, then media session; closeStream undoes the
        // first two in reverse order.
        mMusicImpl.openStream();
        mMusicImpl.startAvrcpUpdate();
        mService.createMediaSession();
    }

    /** 关闭音频流 */
    private void closeStream() {
        mIsStreamOpen = false;
        mMusicImpl.stopAvrcpUpdate();
        mMusicImpl.closeStream();
    }

    @Override
    public void handleMessage(Message msg) {
        BTLog.i("what=" + msg.what + ", state=" + mCurrentPlayState + ", focus=" + mIsFocusActive
                + ", pausedByUser=" + mIsPausedByUser);
        switch (msg.what) {
            case MSG_PLAY:
            case MSG_REMOTE_PLAYING:
                // State becomes PLAY before focus is checked, so a later grant in
                // MSG_REQUEST_FOCUS sees PLAY and opens the stream.
                setPlayState(BTMusicConstants.PLAYBACK_PLAY);
                if (mIsFocusActive) {
                    openStream();
                } else {
                    // 手机自己开始播放但没有焦点, 先申请焦点
                    sendEmptyMessage(MSG_REQUEST_FOCUS);
                }
                break;

            case MSG_PAUSE:
            case MSG_REMOTE_PAUSED:
                setPlayState(BTMusicConstants.PLAYBACK_PAUSE);
                break;

            case MSG_DISCONNECTED:
                // 先放弃焦点, so the car's MediaStatus for the stop says "no focus"
                mIsPausedByFocusLoss = false;
                // Clearing the focus-loss flag first keeps a stale resume from carrying over to
                // the next connection.
                closeStream();
                abandonAudioFocus();
                setPlayState(BTMusicConstants.PLAYBACK_STOP);
                break;

            case MSG_REQUEST_FOCUS:
                // The stream opens only if the grant arrives while the state is still PLAY; a
                // pause in between leaves it closed.
                if (requestAudioFocus() && mCurrentPlayState == BTMusicConstants.PLAYBACK_PLAY) {
                    openStream();
                }
                break;

            case MSG_FOCUS_CHANGED:
                onFocusChanged(msg.arg1);
                break;

            default:
                BTLog.w("unhandled what=" + msg.what);
                break;
        }
    }

    private void onFocusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mIsFocusActive = true;
                // Full gain is restored on every gain, which also undoes the duck from a transient
                // can-duck loss.
                mMusicImpl.setStreamGain(1.0f);
                // 只恢复因失去焦点而暂停的播放, 用户暂停的保持暂停
                if (mIsPausedByFocusLoss && !mIsPausedByUser && mMusicImpl.play()) {
                    setPlayState(BTMusicConstants.PLAYBACK_PLAY);
                    openStream();
                }
                // Cleared whether or not play succeeded, so a failed resume is not retried on the
                // next gain.
                mIsPausedByFocusLoss = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking only lowers the gain; focus stays marked active, and neither the state
                // nor the stream changes.
                mMusicImpl.setStreamGain(DUCK_GAIN);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mIsFocusActive = false;
                // 不是用户暂停, 不设置 mIsPausedByUser
                if (mCurrentPlayState == BTMusicConstants.PLAYBACK_PLAY) {
                    // Set before the pause is sent. If the pause fails, the state stays PLAY, but
                    // the next gain still calls play.
                    mIsPausedByFocusLoss = true;
                    if (mMusicImpl.pause()) {
                        setPlayState(BTMusicConstants.PLAYBACK_PAUSE);
                    }
                }
                // Both kinds of loss close the stream, but only a permanent loss abandons focus. A
                // transient loss keeps the listener registered so that AUDIOFOCUS_GAIN can still
                // arrive.
                closeStream();
                if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                    abandonAudioFocus();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Prints the play state with its description, followed by the four flags.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("=================== " + A2dpStreamFocusHandler.class.getSimpleName() + " ===================");
        writer.println("mCurrentPlayState=" + mCurrentPlayState + DescribeUtils.getBTPlaybackStateDescribe(mCurrentPlayState));
        writer.println("mIsFocusActive=" + mIsFocusActive);
        writer.println("mIsStreamOpen=" + mIsStreamOpen);
        writer.println("mIsPausedByUser=" + mIsPausedByUser);
        writer.println("mIsPausedByFocusLoss=" + mIsPausedByFocusLoss);
    }
}
