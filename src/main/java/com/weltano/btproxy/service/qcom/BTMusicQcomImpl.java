/*
 * Bridges the Android A2DP sink and AVRCP controller profiles to the proxy's music service
 * interface as a lazily created singleton. The constructor registers a receiver for sink
 * connection, playing-state and AVRCP track broadcasts, and asynchronously requests both profile
 * proxies, whose callbacks fill mA2dpSink and mAvrcpCT. Connection queries and connect or
 * disconnect go through the sink proxy. Transport commands go through the controller proxy to
 * mDevice, and stream calls are forwarded to A2dpStreamQcomAdapter. Broadcasts become Handler
 * messages, so listener callbacks, mDevice updates and song info delivery all run on the handler's
 * thread.
 */
package com.weltano.btproxy.service.qcom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.music.BTMusicSongInfo;
import com.weltano.btproxy.service.BTMusicServiceInnerListener;
import com.weltano.btproxy.service.IBTMusicServiceImpl;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

public class BTMusicQcomImpl implements IBTMusicServiceImpl  {
	
	/**
	 * Set once by getInstance; volatile so the double-checked lock publishes a fully constructed
	 * object to other threads.
	 */
	private static volatile BTMusicQcomImpl instance = null;
	private Context mContext ;
	private BTMusicServiceInnerListener mListener = null;
	private A2dpStreamQcomAdapter mA2dpStreamQcomAdapter = null;
	/**
	 * Last song info built from a track event; null until the first one arrives.
	 */
	private BTMusicSongInfo mBTMusicSongInfo;
	private BluetoothA2dpSink	mA2dpSink;
	private BluetoothAvrcpController mAvrcpCT;

	/**
	 * Target of the AVRCP pass-through commands: seeded with the first connected sink device when
	 * the sink proxy arrives, then set or cleared by connection-state messages.
	 */
	private BluetoothDevice mDevice;
	private BroadcastReceiver mReceiver;
	private IntentFilter mIntentFilter;
	
	/**
	 * The receiver is registered before the adapter check, so broadcasts are still handled when no
	 * adapter exists, but then neither proxy is requested and every connect and transport call
	 * returns false.
	 */
	private BTMusicQcomImpl(Context context,BTMusicServiceInnerListener listener) {
		mContext = context;
		mListener = listener;
		//服务尝试连接
		BTCommunicationInstance.getBTCommunicationInstance(mContext);
		
		mA2dpStreamQcomAdapter = new A2dpStreamQcomAdapter(mContext);
		
		mReceiver = new BTMusicQcomReceiver();
		initFilter();
		context.registerReceiver(mReceiver, mIntentFilter);
		//get services 
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(null == bluetoothAdapter) {
            BTLog.e("bluetoothAdapter is null!!!");
            return ;
        }
		// getProfileProxy returns at once and the proxies arrive later in these callbacks, so both
		// fields are null for a while after construction and callers check them.
		bluetoothAdapter.getProfileProxy(context,
				new BluetoothProfile.ServiceListener() {

					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						mA2dpSink = (BluetoothA2dpSink) proxy;
						List<BluetoothDevice> devices = mA2dpSink.getConnectedDevices();
						if(BTProxyUtils.listNotEmpty(devices)) {
							// Only the first connected device is taken; with none, mDevice stays
							// null until a connected broadcast arrives.
							mDevice = devices.get(0);
						}

					}

					public void onServiceDisconnected(int profile) {
						mA2dpSink = null;
					}
				}, BluetoothProfile.A2DP_SINK);
				
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(context,
				new BluetoothProfile.ServiceListener() {
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						mAvrcpCT = (BluetoothAvrcpController) proxy;
					}

					public void onServiceDisconnected(int profile) {
						mAvrcpCT = null;
					}
				},
				BluetoothProfile.AVRCP_CONTROLLER);
	}
	
	/**
	 * The playing-state action is matched in the receiver but handled with an empty branch.
	 */
	private void initFilter(){
		mIntentFilter = new IntentFilter();		
		mIntentFilter.addAction(BluetoothA2dpSink.ACTION_CONNECTION_STATE_CHANGED);
		mIntentFilter.addAction(BluetoothA2dpSink.ACTION_PLAYING_STATE_CHANGED);
		mIntentFilter.addAction(BluetoothAvrcpController.ACTION_TRACK_EVENT);
	}
	
	/**
	 * Only the first call's context and listener are used; later calls return the same instance
	 * and ignore their arguments.
	 */
	public static BTMusicQcomImpl getInstance(Context context,BTMusicServiceInnerListener listener) {
		if (instance == null) {
			synchronized (BTMusicQcomImpl.class) {
				if (instance == null) {
					instance = new BTMusicQcomImpl(context, listener);
				}
			}
		}
		return instance;
	}
	
	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
	}
	
	private boolean isServiceConnected() {
		return true ;
	}

	@Override
	public boolean connectDevice(BTDevice device) {
		BTLog.i("connectDevice device"+device);
		if(mA2dpSink == null) {
			BTLog.e("connectDevice() but mA2dpSink is null !!!");
			return false; 				
		}
		if(device == null) {
			BTLog.e("connectDevice() but device is null !!!");
			return false;
		}
		// The BluetoothDevice passed to the sink proxy is looked up from the BTDevice's stored
		// address.
		BluetoothDevice bluetoothDevice =BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());

		return mA2dpSink.connect(bluetoothDevice);
	}

	@Override
	public boolean disconnectDevice(BTDevice device) {
		BTLog.i("disconnectDevice device"+device);
		if(mA2dpSink == null) {
			BTLog.e("disconnectDevice() but mA2dpSink is null !!!");
			return false;
		}
		if(device == null) {
			BTLog.e("disconnectDevice() but device is null !!!");
			return false;
		}

		BluetoothDevice bluetoothDevice =BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
		return mA2dpSink.disconnect(bluetoothDevice);
	}

	@Override
	public int getLocalBTConnectionState() {
		// Integer.MIN_VALUE marks no answer: it is returned when getCurrentDevice finds no sink
		// proxy or no connected device.
		int state = Integer.MIN_VALUE;
		BTDevice device = getCurrentDevice();
		if(null != device) {
	    	BluetoothDevice bluetoothDevice =BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
	    	// Reached only when getCurrentDevice returned a device, which requires mA2dpSink, so
	    	// the proxy is non-null here.
	    	state = mA2dpSink.getConnectionState(bluetoothDevice);
		}
		BTLog.d("getLocalBTConnectionState() device="+device+", state="+state);
		return state;
	}

	@Override
	public int getRemoteDeviceConnectionState(BTDevice device) {

		// Uses the same Integer.MIN_VALUE marker as the local query when the proxy or device is
		// missing; otherwise returns the sink proxy's state for that address.
		BTLog.i("getLocalBTConnectionState device"+device);
		if(mA2dpSink == null) {
			BTLog.e("getLocalBTConnectionState() but mA2dpSink is null !!!");
			return Integer.MIN_VALUE;
		}
		if(device == null) {
			BTLog.e("getLocalBTConnectionState() but device is null !!!");
			return Integer.MIN_VALUE;
		}
		BluetoothDevice bluetoothDevice =BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());

		return mA2dpSink.getConnectionState(bluetoothDevice);
	}

	@Override
	public BTDevice getCurrentDevice() {
		BTLog.i("getCurrentDevice()");
		if(mA2dpSink == null) {
			BTLog.e("getCurrentDevice() but mA2dpSink is null !!!");
			return null;
		}
		BTDevice device = null;

		// Asks the sink proxy on each call instead of reading mDevice, so the answer can differ
		// from the device that receives transport commands.
		List<BluetoothDevice> bluetoothDevices = mA2dpSink.getConnectedDevices();
		if(BTProxyUtils.listNotEmpty(bluetoothDevices)) {
			device = new BTDevice(bluetoothDevices.get(0).getName(),bluetoothDevices.get(0).getAddress());
		}


		return device;
	}

	@Override
	public boolean play() {
		BTLog.i("play()");
		if(mAvrcpCT == null) {
			BTLog.e("play() but mAvrcpCT is null !!!");
			return false;
		}else if(mDevice == null) {
			BTLog.e("play() but mDevice is null !!!");
			return false;
		}else{
			// Each transport command sends the same code twice, with second argument 0 then 1;
			// play, pause, next and prev differ only in the code, and true means the calls were
			// made, not that the remote acted.
			mAvrcpCT.sendPassThroughCmd(mDevice,68, 0);
			mAvrcpCT.sendPassThroughCmd(mDevice,68, 1);
			BTLog.e("play() cmd ok .");
		}

		return true;
	}

	@Override
	public boolean pause() {
		BTLog.i("pause()");
		if(mAvrcpCT == null) {
			BTLog.e("pause() but mAvrcpCT is null !!!");
			return false;
		}else if(mDevice == null) {
			BTLog.e("pause() but mDevice is null !!!");
			return false;
		}else{
			mAvrcpCT.sendPassThroughCmd(mDevice,70, 0);
			mAvrcpCT.sendPassThroughCmd(mDevice,70, 1);
			BTLog.e("pause() cmd ok .");
		}
		return true;
	}

	@Override
	public boolean next() {
		BTLog.i("next()");
		if(mAvrcpCT == null) {
			BTLog.e("next() but mAvrcpCT is null !!!");
			return false;
		}else if(mDevice == null) {
			BTLog.e("next() but mDevice is null !!!");
			return false;
		}else{
			mAvrcpCT.sendPassThroughCmd(mDevice,75, 0);
			mAvrcpCT.sendPassThroughCmd(mDevice,75, 1);
			BTLog.e("next() cmd ok .");
		}
		return true;
	}

	@Override
	public boolean prev() {
		BTLog.i("prev()");
		if(mAvrcpCT == null) {
			BTLog.e("prev() but mAvrcpCT is null !!!");
			return false;
		}else if(mDevice == null) {
			BTLog.e("prev() but mDevice is null !!!");
			return false;
		}else{
			mAvrcpCT.sendPassThroughCmd(mDevice,76, 0);
			mAvrcpCT.sendPassThroughCmd(mDevice,76, 1);
			BTLog.e("prev() cmd ok .");
		}
		return true;
	}

	@Override
	public int getPlaybackState() {
		return 0;
	}
	
	@Override
	public BTMusicSongInfo getMusicSongInfo() {
		return mBTMusicSongInfo;
	}

	@Override
	public void openStream() {
		//TODO need open stream or not
		mA2dpStreamQcomAdapter.openStream();
	}

	@Override
	public void closeStream() {
		//TODO need close stream or not
		mA2dpStreamQcomAdapter.closeStream();
	}

	@Override
	public void startAvrcpUpdate() {
		mA2dpStreamQcomAdapter.startAvrcpUpdate();
	}

	@Override
	public void stopAvrcpUpdate() {
		mA2dpStreamQcomAdapter.stopAvrcpUpdate();
	}

	@Override
	public void setStreamGain(float gain) {
		mA2dpStreamQcomAdapter.setStreamGain(gain);
	}
	
	/**
	 * Last known playback position, carried over between track events that lack a playback state.
	 */
	private long mPosition = 0;

	/**
	 * Bundle keys written by the receiver and read back by the handler.
	 */
	private static final String KEY_DEVICE = "device";
	private static final String KEY_STATE = "state";

	public static final int MSG_ACTION_PLAY_STATE_CHANGED = 100;
	public static final int MSG_A2DP_CONNECTION_STATE_CHANGED = 101;
	public static final int MSG_TRACK_INFO_CHANGED = 102;

	/**
	 * Only posts messages to mHandler; that field is initialised before the constructor body runs,
	 * so it already exists when this receiver is registered.
	 */
	public class BTMusicQcomReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {

				if (action.equals(BluetoothA2dpSink.ACTION_CONNECTION_STATE_CHANGED)) {
					BTLog.i("A2dpSink :ACTION_CONNECTION_STATE_CHANGED");
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					Message message = mHandler
							.obtainMessage(MSG_A2DP_CONNECTION_STATE_CHANGED);

					Bundle data = new Bundle();

					data.putParcelable(KEY_DEVICE, device);
					// -1 is stored when the intent has no state extra; the handler then changes
					// neither mDevice branch but still notifies the listener.
					data.putInt(KEY_STATE, intent.getIntExtra(
							BluetoothA2dpSink.EXTRA_STATE, -1));

					message.setData(data);
					mHandler.sendMessage(message);

				} else if (action.equals(BluetoothA2dpSink.ACTION_PLAYING_STATE_CHANGED)) {

				} else if (action.equals(BluetoothAvrcpController.ACTION_TRACK_EVENT)) {
					BTLog.i("BluetoothAvrcpController : ACTION_TRACK_EVENT");
					MediaMetadata mmd = intent.getParcelableExtra(BluetoothAvrcpController.EXTRA_METADATA);
					PlaybackState ps = intent.getParcelableExtra(BluetoothAvrcpController.EXTRA_PLAYBACK);

					// Empty strings and a zero duration are used when the event has no metadata, or
					// lacks a text, so the song info is still built and sent.
					String title = "";
					String artist = "";
					String album = "";
					long duration = 0;
					long position = -1; // unknown default
					if (mmd != null) {
						BTLog.i("Metadata: " + mmd.toString());
						title = Objects.toString(mmd.getText(MediaMetadata.METADATA_KEY_TITLE), "");
						artist = Objects.toString(mmd.getText(MediaMetadata.METADATA_KEY_ARTIST), "");
						album = Objects.toString(mmd.getText(MediaMetadata.METADATA_KEY_ALBUM), "");
						// Duration is read only when metadata is present; otherwise the zero
						// default is sent.
						duration = mmd.getLong(MediaMetadata.METADATA_KEY_DURATION);
					}
					if (ps != null) {
						BTLog.i("PlaybackState: " + ps.toString());
						position = ps.getPosition();
						int state = ps.getState();
						// The int state is boxed into an Integer message object and unboxed by the
						// handler's cast.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_ACTION_PLAY_STATE_CHANGED,state));
					}
					// keep the last known position when this event carries none
					if (position >= 0) mPosition = position;
					BTMusicSongInfo btSongInfo = new BTMusicSongInfo(title, artist,
							album,mPosition,duration,"");
					BTLog.i(btSongInfo.toString());
					// Stored before posting, so getMusicSongInfo can return the new info before
					// the listener hears of it.
					mBTMusicSongInfo = btSongInfo;
					// Dropping queued track messages first means a burst of events delivers only
					// the newest song info to the listener.
					mHandler.removeMessages(MSG_TRACK_INFO_CHANGED);
					mHandler.sendMessage(mHandler
							.obtainMessage(MSG_TRACK_INFO_CHANGED, btSongInfo));

				}

			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates the singleton.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_ACTION_PLAY_STATE_CHANGED :
				BTLog.i("Enter MSG_ACTION_PLAY_STATE_CHANGED");

				int playstate = (int) msg.obj;
				mListener.onPlayStateChanged(playstate);
				break ;

			case MSG_A2DP_CONNECTION_STATE_CHANGED:
				BTLog.i("Enter MSG_A2DP_CONNECTION_STATE_CHANGED");

				Bundle bundle = msg.getData();
				BluetoothDevice device = bundle.getParcelable(KEY_DEVICE);
				// The STATE_DISCONNECTED fallback applies only to a missing key, which the
				// receiver always writes.
				int connectState = bundle.getInt(KEY_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				// Connecting and disconnecting states leave mDevice unchanged.
				if (connectState == BluetoothProfile.STATE_CONNECTED) {
					mDevice = device;
				} else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
					mDevice = null;
				}

				// The listener is told of every state, including intermediate ones, with a
				// BTDevice built from the broadcast's device.
				mListener.onRemoteDeviceConnectionStateChanged(new BTDevice(
						device.getName(), device.getAddress()), connectState);

				break;
			case MSG_TRACK_INFO_CHANGED:
				BTLog.i("Enter MSG_TRACK_INFO_CHANGED");

				BTMusicSongInfo info = (BTMusicSongInfo) msg.obj;
				mListener.onTrackInfoChanged(info);

				break;
			}
		}
	};

}
