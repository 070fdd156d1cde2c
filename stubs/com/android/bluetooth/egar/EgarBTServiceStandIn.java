// Stand-in for the vendor Bluetooth app's EgarBTService (com.android.bluetooth/.egar.EgarBTService),
// the binder that service/qcom/BTCommunicationInstance binds.
package com.android.bluetooth.egar;

import android.os.RemoteException;

/**
 * Keeps the car's A2DP stream open or closed, its gain and the current download task (-1 none).
 * What the phone does with its stream is set by phonePlaying, phonePaused and phoneDisconnected,
 * reported to the registered callback with A2dpStreamFocusHandler's codes: 4 playing, 5 paused or
 * stopped, 6 disconnected. Codes 2, 3 and 8 come from BTMusicService itself, not from here.
 */
public class EgarBTServiceStandIn extends IEgarBTClient.Stub {

    private IEgarA2dpCallback mCallback;
    private boolean mStreamOpen = false;
    private float mStreamGain = 1.0f;
    private int mCurrentTask = -1;

    @Override
    public void registerA2dpCallback(IEgarA2dpCallback callback) {
        mCallback = callback;
    }

    @Override
    public void openStream() {
        mStreamOpen = true;
    }

    @Override
    public void closeStream() {
        mStreamOpen = false;
    }

    @Override
    public void startAvrcpUpdate() {
    }

    @Override
    public void setStreamGain(float gain) {
        mStreamGain = gain;
    }

    @Override
    public int checkCurrentTask() {
        return mCurrentTask;
    }

    public boolean isStreamOpen() {
        return mStreamOpen;
    }

    public float getStreamGain() {
        return mStreamGain;
    }

    public void setCurrentTask(int task) {
        mCurrentTask = task;
    }

    public void phonePlaying() {
        report(4);
    }

    public void phonePaused() {
        report(5);
    }

    public void phoneDisconnected() {
        report(6);
    }

    private void report(int event) {
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.onA2dpStreamEvent(event);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
