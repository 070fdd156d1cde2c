/*
 * Runs as a bound Android service that exposes Bluetooth music control over Binder and hands the
 * work to a platform-specific backend chosen in onCreate. Control calls are checked for a backend
 * and a valid device, then forwarded to it. Play and pause also go through the A2DP stream focus
 * handler, which gets audio focus and tracks playback state through posted messages. Backend
 * events come in through one inner listener and go out to in-process inner listeners and to remote
 * client callbacks. The static binder stub dispatches through sBtMusicService, so every remote
 * call depends on onCreate having run. Voice-command broadcasts and media-button keys are mapped
 * onto the same controls.
 */
package com.weltano.btproxy.service;

import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.egar.CarManager;
import android.egar.EventProxyClient;
import android.egar.MediaStatus;
import android.media.session.MediaSession;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTMusicConstants;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.music.BTMusicSongInfo;
import com.weltano.btproxy.music.IBTMusicClient;
import com.weltano.btproxy.music.IBTMusicClientCallback;
import com.weltano.btproxy.service.goc.BTMusicGocImpl;
import com.weltano.btproxy.service.qcom.BTMusicQcomImpl;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class BTMusicService extends Service{

	public static final String TAG = "BTMusicService";
	private A2dpStreamFocusHandler  mA2dpStreamFocusHandler = null;
	private BTMusicServiceBinder mServiceBinder = new BTMusicServiceBinder();
	/**
	 * Set in start() and read by getBTMusicService(), the binder stub and
	 * registerReceiverListener(); stop() does not clear it.
	 */
	private static BTMusicService sBtMusicService = null;
	/**
	 * Chosen in start() and set to null in stop(); after that, each forwarding method logs and
	 * returns false, Integer.MIN_VALUE or null.
	 */
	private static IBTMusicServiceImpl sIbtMusicServiceImpl;
	
	public static BTMusicService getBTMusicService()
	{
		return sBtMusicService;
	}
	
	/**
	 * Order matters: the instance is published first so registerReceiverListener() can register
	 * through it. The backend is built before the focus handler, which takes it as a constructor
	 * argument.
	 */
	private void start() {
		
		sBtMusicService = BTMusicService.this;
		
		mCarManager = new CarManager(this);
		
		// 0: qcom platform, 1: goc platform
		int platform = BTProxyUtils.getBTPlatform();
		// Platform 0 and any unrecognized value both get the Qcom backend; only 1 selects the Goc
		// backend.
		if(0 == platform)
		{
			sIbtMusicServiceImpl = BTMusicQcomImpl.getInstance(this, mInnerListner);
		}
		else if(1 == platform)
		{
			sIbtMusicServiceImpl = BTMusicGocImpl.getInstance(this, mInnerListner);
		}
		else
		{
			BTLog.w("platform is unknow, so init BTMusicQcomImpl");
			sIbtMusicServiceImpl = BTMusicQcomImpl.getInstance(this, mInnerListner);
		}
		
		mA2dpStreamFocusHandler = new A2dpStreamFocusHandler(this, mInnerListner, sIbtMusicServiceImpl);
		
		registerReceiverListener();
		
		BTLog.i("Exit");
	}
	
	/**
	 * Removes the voice-command receiver and drops the backend; the MediaSession and registered
	 * client callbacks are not touched here.
	 */
	private void stop() {
		
		unregisterReceiverListener();
		
		sIbtMusicServiceImpl = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		BTLog.i("Enter");
		start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		BTLog.i("Enter");
		stop();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		BTLog.d("Enter");
		return mServiceBinder;
	}
	
	/**
	 * RemoteCallbackList drops callbacks whose client process dies; mCallbacksLock keeps
	 * beginBroadcast/finishBroadcast pairs from overlapping, which RemoteCallbackList does not
	 * allow.
	 */
	private RemoteCallbackList<IBTMusicClientCallback> mCallbacks = new RemoteCallbackList<IBTMusicClientCallback>();
	private Object mCallbacksLock = new Object();
	
	/**
	 * Returns false only for a null callback; registering the same callback again still reports
	 * true.
	 */
	private boolean registerCallback(IBTMusicClientCallback callback) {
		boolean ret = false;
		if(callback != null)
		{
			mCallbacks.register(callback);
			BTLog.i("register " + callback + " ek, mCallbacks size= " + mCallbacks.getRegisteredCallbackCount());
			ret = true;
		}
		else
		{
			BTLog.e("callback is null!!!");
		}
		
		return ret;
	}
	
	public boolean unregisterCallback(IBTMusicClientCallback callback) {
		boolean ret = false;
		if(callback != null)
		{
			mCallbacks.unregister(callback);
			BTLog.i("register " + callback + " ek, mCallbacks size=" + mCallbacks.getRegisteredCallbackCount());
			ret = true;
		}
		else
		{
			BTLog.e("callback is null!!!");
		}
		
		return ret;
	}
	
	/**
	 * A null device or one with an empty address fails before the backend is checked; otherwise
	 * the backend's result is returned unchanged.
	 */
	public boolean connectDevice(BTDevice device) {
		if(null == device || TextUtils.isEmpty(device.getAddr()))
		{
			BTLog.e("device=" + (null == device ? null : device.toString()) + " is not valid!!!");
			return false;
		}
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return false;
		}
		
		return sIbtMusicServiceImpl.connectDevice(device);
	}
	
	public boolean disconnectDevice(BTDevice device) {
		if(null == device || TextUtils.isEmpty(device.getAddr()))
		{
			BTLog.e("device=" + (null == device ? null : device.toString()) + " is not valid!!!");
			return false;
		}
		
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return false;
		}
		return sIbtMusicServiceImpl.disconnectDevice(device);
	}
	
	/**
	 * Integer.MIN_VALUE is the no-backend sentinel, so callers must check for it before treating
	 * the value as a state.
	 */
	public int getLocalBTConnectionState() {
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return Integer.MIN_VALUE;
		}
		return sIbtMusicServiceImpl.getLocalBTConnectionState();
	}
	/**
	 * Same validation order as connectDevice, with Integer.MIN_VALUE for both an invalid device
	 * and a missing backend.
	 */
	public int getRemoteDeviceConnectionState(BTDevice device) {
		if(null == device || TextUtils.isEmpty(device.getAddr()))
		{
			BTLog.e("device=" + (null == device ? null : device.toString()) + " is not valid!!!");
			return Integer.MIN_VALUE;
		}
		
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return Integer.MIN_VALUE;
		}
		return sIbtMusicServiceImpl.getRemoteDeviceConnectionState(device);
	}
	
	public BTDevice getCurrentDevice() {
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return null;
		}
		return sIbtMusicServiceImpl.getCurrentDevice();
	}
	
	/**
	 * Without a backend, getCurrentDevice() returns null and this gives false; any MIN_VALUE
	 * sentinel also fails the STATE_CONNECTED comparison.
	 */
	public boolean isConnected() {
		
		BTDevice curDevice = getCurrentDevice();
		if(null == curDevice || TextUtils.isEmpty(curDevice.getAddr()))
		{
			return false;
		}
		
		int state = getRemoteDeviceConnectionState(curDevice);
		return (state == BluetoothProfile.STATE_CONNECTED)? true : false;
	}
	
	
	/**
	 * Synchronized with the other control methods, so calls from binder threads and the media
	 * session don't interleave. The backend is asked to play only after focus is granted. The
	 * paused-by-user flag is cleared first, and MSG_PLAY is posted only if the backend accepted.
	 * If focus is denied, the result is false and the backend is never called.
	 */
	public synchronized boolean playMusic() {
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return false;
		}
		
		boolean ret = false;
		boolean isFocus = mA2dpStreamFocusHandler.requestAudioFocus();
		if(isFocus)
		{
			mA2dpStreamFocusHandler.resetPausedFlag();
			ret = sIbtMusicServiceImpl.play();
			if(ret)
			{
				mA2dpStreamFocusHandler.obtainMessage(A2dpStreamFocusHandler.MSG_PLAY).sendToTarget();
			}
		}
		
		BTLog.d("ret=" + ret + ", isFocus=" + isFocus);
		
		return ret;
	}
	
	/**
	 * The user-pause flag is set before pausing, so it stays set even when the backend pause
	 * fails. Both the binder's pauseMusic and the media PAUSE key come through here.
	 */
	public synchronized boolean pauseMusicByUser() {
		
		mA2dpStreamFocusHandler.setFlagPaused();
		return pauseMusic();
	}
	
	/**
	 * Pauses without touching the user-pause flag; used directly and as the second step of
	 * pauseMusicByUser().
	 */
	public synchronized boolean pauseMusic() {
		
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return false;
		}
		
		boolean ret = false;
		
		ret = sIbtMusicServiceImpl.pause();
		if(ret)
		{
			// MSG_PAUSE is posted only on a successful pause.
			mA2dpStreamFocusHandler.obtainMessage(A2dpStreamFocusHandler.MSG_PAUSE).sendToTarget();
		}
		BTLog.d("ret=" + ret);
		return ret;
	}
	
	/**
	 * Skip commands go straight to the backend and never touch audio focus or the focus handler.
	 */
	public synchronized boolean preMusic() {
		
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return false;
		}
		
		return sIbtMusicServiceImpl.prev();
	}
	
	public synchronized boolean nextMusic() {
		
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return false;
		}
		
		return sIbtMusicServiceImpl.next();
	}

	/**
	 * Reads the state tracked by the focus handler instead of asking the backend, and has no
	 * backend null check.
	 */
	public int getPlaybackState() {
		int ret = mA2dpStreamFocusHandler.getCurrentPlayState();
		BTLog.i("ret=" + ret + DescribeUtils.getBTPlaybackStateDescribe(ret));
		return ret;
	}
	
	public BTMusicSongInfo getMusicSongInfo() {
		
		if(null == sIbtMusicServiceImpl)
		{
			BTLog.e("sIbtMusicServiceImpl is null!!!");
			return null;
		}
		
		return sIbtMusicServiceImpl.getMusicSongInfo();
	}
	
	private boolean isPausedByUser() {
		boolean ret = mA2dpStreamFocusHandler.isPausedByUser();
		BTLog.i("ret=" + ret);
		return ret;
	}
	
	/**
	 * Always returns true because focus is only requested asynchronously through MSG_REQUEST_FOCUS.
	 */
	private boolean requestFocus() {
		boolean ret = true;
		mA2dpStreamFocusHandler.sendEmptyMessage(A2dpStreamFocusHandler.MSG_REQUEST_FOCUS);
		
		BTLog.i("ret=" + ret);
		return ret;
	}
	
	/**
	 * A single listener handed to both the backend and the focus handler in start(). It turns
	 * backend events into focus-handler messages and forwards them to inner listeners and remote
	 * clients.
	 */
	private BTMusicServiceInnerListener mInnerListner = new BTMusicServiceInnerListener() {

		@Override
		public void onRemoteDeviceConnectionStateChanged(BTDevice device, int newState) {
			
			// A disconnect is reported to the focus handler first. Every state, disconnect
			// included, then goes to inner listeners before remote clients.
			if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				if(null != mA2dpStreamFocusHandler )
				{
					mA2dpStreamFocusHandler.obtainMessage(A2dpStreamFocusHandler.MSG_DISCONNECTED).sendToTarget();
				}
				else
				{
					BTLog.w("device=" + device + ", state=" + newState + ", A2dpStreamFocusHandler is null!!!");
				}
			}
			notifyInnerListenersRemoteDeviceConnectionStateChanged(device, newState);
			notifyAllClientCallbackRemoteDeviceConnectionStateChanged(device, newState);
		}

		@Override
		public void onPlayStateChanged(int state) {
			BTLog.i("state=" + state + DescribeUtils.getBTPlaybackStateDescribe(state));
			
			// The backend gets this listener before mA2dpStreamFocusHandler is assigned in
			// start(), so events arriving in between are logged and dropped.
			if(null == mA2dpStreamFocusHandler)
			{
				BTLog.w("mA2dpStreamFocusHandler is null!!!");
				return;
			}
			
			// Playing maps to MSG_REMOTE_PLAYING, and paused or stopped to MSG_REMOTE_PAUSED; other states
			// are ignored.
			if(BTMusicConstants.PLAYBACK_PLAY == state)
			{
				mA2dpStreamFocusHandler.sendEmptyMessage(A2dpStreamFocusHandler.MSG_REMOTE_PLAYING);
			}
			else if(BTMusicConstants.PLAYBACK_PAUSE == state || BTMusicConstants.PLAYBACK_STOP == state)
			{
				mA2dpStreamFocusHandler.sendEmptyMessage(A2dpStreamFocusHandler.MSG_REMOTE_PAUSED);
			}
		}

		// Track info skips the focus handler and the inner listeners; only remote clients receive
		// it.
		@Override
		public void onTrackInfoChanged(BTMusicSongInfo info) {
			BTLog.i("info=" + info);
			
			notifyAllClientCallbackTrackInfoChanged(info);
		}

		// Reports a media status to the car event proxy before notifying clients. With focus
		// active, PLAYBACK_PAUSE gives 2 and PLAYBACK_PLAY gives 1. Without focus, or with no
		// handler, 0 is sent for any state: PLAYBACK_PLAY after losing focus gives 0. A
		// setMediaStatus failure is printed and swallowed, so clients are still notified.
		@Override
		public void onPlayStateChangedToClient(int state) {
			BTLog.i("state=" + state + DescribeUtils.getBTPlaybackStateDescribe(state));
			if (mCarManager != null) {
				EventProxyClient client = mCarManager
						.getEventProxy(BTMusicService.this);
				if (client != null) {
					MediaStatus status = new MediaStatus();
					status.mMediaType = 4;
					if (null != mA2dpStreamFocusHandler && mA2dpStreamFocusHandler.isFocusActive()) {
						if (state == BTMusicConstants.PLAYBACK_PAUSE) {
							status.mMediaStatus = 2;
						} else if (state == BTMusicConstants.PLAYBACK_PLAY) {
							status.mMediaStatus = 1;
						}
					} else {
						status.mMediaStatus = 0;
					}
					try {
						client.setMediaStatus(status);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			notifyAllClientCallbackPlayStateChanged(state);
		}
		
	};
	
	/**
	 * inner used listener list
	 * 
	 */
	private List<BTMusicServiceInnerListener> mInnerListenerList = new ArrayList<BTMusicServiceInnerListener>();

	/**
	 * Backed by a plain ArrayList: a duplicate add is notified once per copy, and remove drops
	 * only one occurrence.
	 */
	public void addInnerListener(BTMusicServiceInnerListener listener) {
		mInnerListenerList.add(listener);
	}
	public void removeInnerListener(BTMusicServiceInnerListener listener) {
		mInnerListenerList.remove(listener);
	}
	
	/**
	 * Only connection changes reach inner listeners; play-state and track events are not forwarded
	 * to them here.
	 */
	private void notifyInnerListenersRemoteDeviceConnectionStateChanged(BTDevice device, int state)
	{
		for(BTMusicServiceInnerListener listener : mInnerListenerList)
		{
			listener.onRemoteDeviceConnectionStateChanged(device, state);
		}
	}
	
	/**
	 * Holds mCallbacksLock across begin/finishBroadcast. A callback that throws is logged and
	 * skipped, so the rest still get the event, and finishBroadcast always runs after the loop.
	 */
	private void notifyAllClientCallbackRemoteDeviceConnectionStateChanged(BTDevice device, int newState)
	{
		synchronized (mCallbacksLock) {
			int n = mCallbacks.beginBroadcast();
	        for (int i = 0; i < n; i++) {
	        	try {
	        		IBTMusicClientCallback callback = mCallbacks.getBroadcastItem(i);
	        		if(callback != null)
	        		{
	        			callback.onRemoteDeviceConnectionStateChanged(device, newState);
	        		}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
        	}
	        mCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Uses the same locked broadcast pattern as the other notifiers, but is public, unlike them.
	 */
	public void notifyAllClientCallbackPlayStateChanged(int state)
	{
		synchronized (mCallbacksLock) {
			
			int count = mCallbacks.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					IBTMusicClientCallback callback = mCallbacks.getBroadcastItem(i);
					if (callback != null) {
						callback.onPlayStateChanged(state);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}
			}
			mCallbacks.finishBroadcast();
			
		}
	}
	
	private void notifyAllClientCallbackTrackInfoChanged(BTMusicSongInfo info)
	{
		synchronized (mCallbacksLock) {
			int count = mCallbacks.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					IBTMusicClientCallback callback = mCallbacks.getBroadcastItem(i);
					if (callback != null) {
						callback.onTrackInfoChanged(info);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	private BroadcastReceiver mReceiver;
	
	/**
	 * Does nothing while a receiver is already registered. The receiver does not carry out voice
	 * commands: with focus active it writes the action string to the temporary setting
	 * BT_MUSIC_VOICE_CMD_URI, and otherwise it only logs.
	 */
	private void registerReceiverListener() {
		
		if(null == mReceiver)
		{
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					
					String action = intent.getAction();
					boolean isFocusActive = mA2dpStreamFocusHandler.isFocusActive();
					
					BTLog.d("action=" + action + ", isFocusActive=" + isFocusActive);
					if(isFocusActive)
					{
						BTSettingsUtils.putTempString(
								BTMusicConstants.BT_MUSIC_VOICE_CMD_URI, action);
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(BTMusicConstants.ACTION_VOICE_CMD_PLAY);
			filter.addAction(BTMusicConstants.ACTION_VOICE_CMD_PAUSE);
			filter.addAction(BTMusicConstants.ACTION_VOICE_CMD_PREV);
			filter.addAction(BTMusicConstants.ACTION_VOICE_CMD_NEXT);
			
			sBtMusicService.registerReceiver(mReceiver, filter);
		}
	}
	
	/**
	 * An unregisterReceiver failure is swallowed and mReceiver is cleared anyway, so a later
	 * registerReceiverListener() builds a fresh receiver.
	 */
	private void unregisterReceiverListener() {
		if(null != mReceiver )
		{
			try 
			{
				sBtMusicService.unregisterReceiver(mReceiver);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			mReceiver = null;
			
		}
	}
	//CarManager
	private CarManager mCarManager;
	
	/**
	 * Acts only on key-up events of ACTION_MEDIA_BUTTON intents: next, previous, pause (as a user
	 * pause) and play. It returns false on every path, reporting the event as unhandled.
	 */
	private final MediaSession.Callback mSessionCallback = new MediaSession.Callback() {
		@Override
		public boolean onMediaButtonEvent(Intent mediaIntent) {
			
			if (mSession == null || mediaIntent == null){
				BTLog.w("mSession=" + mSession + ", mediaIntent=" + mediaIntent);
				return false;
			}
			if (Intent.ACTION_MEDIA_BUTTON.equals(mediaIntent.getAction())) {
				KeyEvent ke = mediaIntent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				
				BTLog.v("keyEvent=" + ke);

				final int action = ke.getAction();

				if (action == KeyEvent.ACTION_UP) {
					switch (ke.getKeyCode()) {
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						nextMusic();
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						preMusic();
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						pauseMusicByUser();
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						// Play starts only when the tracked state is not already PLAYBACK_PLAY, so
						// a repeated play key does not request focus again.
						int state = A2dpStreamFocusHandler.getA2dpStreamFocusHandler()
								.getCurrentPlayState();
						if(state != BTMusicConstants.PLAYBACK_PLAY)
						{
							playMusic();
						}
						break;
					}
				}
			}
			return false;
		}
	};

	private MediaSession mSession;
	
	/**
	 * The session is created once and reused until releaseMediaSession();
	 * FLAG_HANDLES_MEDIA_BUTTONS plus setActive(true) route media keys to mSessionCallback.
	 */
	public void createMediaSession() {
		
		BTLog.v("mSession=" + mSession);
		// Create a MediaSession
		if (mSession == null) {
			mSession = new MediaSession(this, TAG);
			mSession.setCallback(mSessionCallback);
			mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
			mSession.setActive(true);
		}
	}

	/**
	 * The callback is detached before deactivating and releasing, so no key events reach it during
	 * teardown; with no session this does nothing.
	 */
	public void releaseMediaSession() {
		BTLog.v("mSession=" + mSession);
		if (mSession != null){
			mSession.setCallback(null);
			mSession.setActive(false);
			mSession.release();
			mSession = null;
		}
	}
	
	/**
	 * Forwards every call to sBtMusicService, so it needs onCreate to have run first. A remote
	 * pauseMusic maps to pauseMusicByUser, which sets the user-pause flag.
	 */
	private static class BTMusicServiceBinder extends IBTMusicClient.Stub{

		@Override
		public boolean registerCallback(IBTMusicClientCallback callback) throws RemoteException {
			
			return sBtMusicService.registerCallback(callback);
		}

		@Override
		public boolean unregisterCallback(IBTMusicClientCallback callback) throws RemoteException {
			
			return sBtMusicService.unregisterCallback(callback);
		}

		@Override
		public boolean connectDevice(BTDevice device) throws RemoteException {
			
			return sBtMusicService.connectDevice(device);
		}

		@Override
		public boolean disconnectDevice(BTDevice device) throws RemoteException {
			
			return sBtMusicService.disconnectDevice(device);
		}

		@Override
		public int getLocalBTConnectionState() throws RemoteException {
			
			return sBtMusicService.getLocalBTConnectionState();
		}

		@Override
		public int getRemoteDeviceConnectionState(BTDevice device) throws RemoteException {
			return sBtMusicService.getRemoteDeviceConnectionState(device);
		}

		@Override
		public BTDevice getCurrentDevice() throws RemoteException {
			return sBtMusicService.getCurrentDevice();
		}

		@Override
		public boolean playMusic() throws RemoteException {
			return sBtMusicService.playMusic();
		}

		@Override
		public boolean pauseMusic() throws RemoteException {
			return sBtMusicService.pauseMusicByUser();
		}

		@Override
		public boolean nextMusic() throws RemoteException {
			
			return sBtMusicService.nextMusic();
		}

		@Override
		public boolean preMusic() throws RemoteException {
			
			return sBtMusicService.preMusic();
		}

		@Override
		public int getPlaybackState() throws RemoteException {
			
			return sBtMusicService.getPlaybackState();
		}

		@Override
		public BTMusicSongInfo getMusicSongInfo() throws RemoteException {
			
			return sBtMusicService.getMusicSongInfo();
		}
		
		@Override
		public boolean isPausedByUser() throws RemoteException {
			
			return sBtMusicService.isPausedByUser();
		}
		
		@Override
		public boolean requestFocus() throws RemoteException {
			
			return sBtMusicService.requestFocus();
		}
		
	}
	
	/**
	 * Writes the backend's dump and then the focus handler's, skipping either one when it is null.
	 */
	protected void dump(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		
		if(null != sIbtMusicServiceImpl)
		{
			sIbtMusicServiceImpl.dump(fd, writer, args);
		}
		
		if(null != mA2dpStreamFocusHandler)
		{
			mA2dpStreamFocusHandler.dump(fd, writer, args);
		}
		
	}
	
}
