/*
 * Bridges the platform Bluetooth adapter to a BTDeviceServiceInnerListener. Most methods forward
 * to BluetoothAdapter and return false, null or Integer.MIN_VALUE when the device has no adapter.
 * A broadcast receiver registered at construction turns seven adapter and device intents into
 * numbered Messages that carry Bundle extras. mHandler unpacks each message on its Looper thread
 * and calls the matching listener method with BTDevice values. Because the receiver and handler
 * share the Bundle keys and message codes, a new event needs a filter action, a receiver case and
 * a handler branch added together.
 */
package com.weltano.btproxy.service.qcom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.service.BTDeviceServiceInnerListener;
import com.weltano.btproxy.service.IBTDeviceServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BTDeviceQcomImpl implements IBTDeviceServiceImpl {

	/**
	 * Declared volatile so that the double-checked creation in getInstance publishes a fully built
	 * object to other threads.
	 */
	private static volatile BTDeviceQcomImpl instance = null;

	private Context mContext;

	private IntentFilter mIntentFilter;

	private BroadcastReceiver mReceiver;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Receives every callback from mHandler, and is the listener passed to the first getInstance
	 * call.
	 */
	private BTDeviceServiceInnerListener mListener;

	/**
	 * Bundle keys shared by the receiver, which writes them, and mHandler, which reads them back.
	 */
	public final static String DEVICE = "device";
	public final static String STATE = "state";

	/**
	 * Message codes passed from the receiver to mHandler, which dispatches on them by equality, so
	 * each must be distinct.
	 */
	private final static int MSG_ACTION_BOND_STATE_CHANGED = 101;
	private final static int MSG_ACTION_FOUND = 102;
	private final static int MSG_ACTION_DISCOVERY_STARTED = 103;
	private final static int MSG_ACTION_DISCOVERY_FINISHED = 104;
	private final static int MSG_ACTION_LOCAL_NAME_CHANGED = 105;
	private final static int MSG_ACTION_STATE_CHANGED = 106;
	private final static int MSG_ACTION_ACL_DISCONNECTED = 107;

	public final static String NAME = "name";

	/**
	 * mHandler is a field initializer, so it already exists when the receiver is registered here,
	 * and an early broadcast cannot reach a null handler.
	 */
	private BTDeviceQcomImpl(Context context, BTDeviceServiceInnerListener listener) {
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mReceiver = new BTDeviceQcomReceiver();
		mListener = listener;
		// The filter must be built before registerReceiver runs, because that call reads
		// mIntentFilter.
		initFilter();
		context.registerReceiver(mReceiver, mIntentFilter);
	}

	public final static String REASON = "reason";

	private void initFilter() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}

	/**
	 * Only the first call's context and listener are used; later calls return the existing
	 * instance and ignore both arguments.
	 */
	public static BTDeviceQcomImpl getInstance(Context context, BTDeviceServiceInnerListener listener) {
		if (instance == null) {
			synchronized (BTDeviceQcomImpl.class) {
				if (instance == null) {
					instance = new BTDeviceQcomImpl(context, listener);
				}
			}
		}

		return instance;
	}

	/**
	 * Copies only what each event needs out of the intent into a Message, so the listener is
	 * called from mHandler rather than directly from onReceive.
	 */
	public class BTDeviceQcomReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			BluetoothDevice device = null;
			switch (action) {
			case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Message msg = mHandler.obtainMessage(MSG_ACTION_BOND_STATE_CHANGED);
				Bundle data = new Bundle();
				data.putParcelable(DEVICE, device);
				// An intent with no bond state extra is reported as BOND_NONE.
				data.putInt(STATE, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
				msg.setData(data);
				mHandler.sendMessage(msg);
				break;
			case BluetoothDevice.ACTION_FOUND:
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				msg = mHandler.obtainMessage(MSG_ACTION_FOUND);
				data = new Bundle();
				data.putParcelable(DEVICE, device);
				msg.setData(data);
				mHandler.sendMessage(msg);
				break;
			case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
				msg = mHandler.obtainMessage(MSG_ACTION_DISCOVERY_STARTED);
				mHandler.sendMessage(msg);
				break;
			case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
				msg = mHandler.obtainMessage(MSG_ACTION_DISCOVERY_FINISHED);
				mHandler.sendMessage(msg);
				break;
			case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
				msg = mHandler.obtainMessage(MSG_ACTION_LOCAL_NAME_CHANGED);
				data = new Bundle();
				data.putString(NAME, intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));
				msg.setData(data);
				mHandler.sendMessage(msg);
				break;
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				// A missing extra reads as STATE_OFF. The value travels boxed in msg.obj rather
				// than in a Bundle, which is why the handler checks obj for null.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ACTION_STATE_CHANGED, Integer.valueOf(state)));
				break;

			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
				// -1 marks a disconnect whose intent carries no "err_code" extra. For example, an
				// intent with err_code 19 yields reason 19, and one without it yields -1.
				int err_code = -1;
				if (intent.hasExtra("err_code")) {
					err_code = intent.getIntExtra("err_code", -1);
				}
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				msg = mHandler.obtainMessage(MSG_ACTION_ACL_DISCONNECTED);
				data = new Bundle();
				data.putParcelable(DEVICE, device);
				data.putInt(REASON, err_code);
				msg.setData(data);
				// sendToTarget delivers to mHandler, the handler obtainMessage was called on, so
				// this has the same effect as sendMessage in the other cases.
				msg.sendToTarget();
				break;
			default:
				break;
			}

		}

	}

	@Override
	public boolean enableBT() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.enable();
	}

	@Override
	public boolean disableBT() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.disable();
	}

	@Override
	public int getBTEnableState() {
		if (mBluetoothAdapter == null) {
			// Integer.MIN_VALUE lies outside the adapter state constants, so callers can tell a
			// missing adapter from a real state.
			return Integer.MIN_VALUE;
		}
		return mBluetoothAdapter.getState();
	}

	@Override
	public boolean setLocalBTName(String name) {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.setName(name);
	}

	@Override
	public String getLocalBTName() {
		if (mBluetoothAdapter == null) {
			return null;
		}
		return mBluetoothAdapter.getName();
	}

	@Override
	public boolean setPin(String pin) {
		boolean ret = false;
		BTLog.d("pin=" + pin + ", ret=" + ret);
		return ret;
	} 

	@Override
	public String getPin() {
		String ret = null;
		BTLog.d("ret=" + ret);
		return ret;
	}

	@Override
	public String getMacAddress() {
		if (mBluetoothAdapter == null) {
			return null;
		}
		return mBluetoothAdapter.getAddress();
	}

	@Override
	public boolean startDiscovery() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.startDiscovery();
	}

	@Override
	public boolean cancelDiscovery() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.cancelDiscovery();
	}

	@Override
	public boolean isDiscoverying() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.isDiscovering();
	}

	@Override
	public boolean setScanMode(int mode) {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.setScanMode(mode);
	}

	@Override
	public int getScanMode() {
		if (mBluetoothAdapter == null) {
			// Uses the same sentinel as getBTEnableState for a device with no adapter.
			return Integer.MIN_VALUE;
		}
		return mBluetoothAdapter.getScanMode();
	}

	@Override
	public List<BTDevice> getBondedDevices() {
		BTLog.i("Enter");
		// null means no adapter, while an adapter with no bonded devices yields an empty list
		// instead.
		if (mBluetoothAdapter == null) {
			return null;
		}

		Set<BluetoothDevice> list = mBluetoothAdapter.getBondedDevices();
		List<BTDevice> devices = new ArrayList<>();
		BluetoothDevice item;
		Iterator<BluetoothDevice> iterator = list.iterator();
		while (iterator.hasNext()) {
			item = iterator.next();
			// Only the name and address are carried over into each BTDevice.
			BTDevice device = new BTDevice(item.getName(), item.getAddress());
			devices.add(device);
		}

		return devices;
	}

	@Override
	public boolean removeBond(BTDevice device) {
		if(mBluetoothAdapter == null){
			return false;
		}
		// Looks the device up by address on the default adapter. getRemoteDevice throws
		// IllegalArgumentException for a malformed address rather than returning null.
		BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddr());
		if(remoteDevice == null){
			return false;
		}
		return remoteDevice.removeBond();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the singleton, so
	 * getInstance must first be called on a thread with a Looper, or construction throws.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			BTLog.i("msg what " + what);
			if (what == MSG_ACTION_BOND_STATE_CHANGED) {
				Bundle data = msg.getData();
				BluetoothDevice device = data.getParcelable(DEVICE);
				// The device comes from the Bundle the receiver filled, and each device branch
				// rebuilds a BTDevice from its name and address.
				mListener.onBondStateChanged(new BTDevice(device.getName(), device.getAddress()), data.getInt(STATE));
			} else if (what == MSG_ACTION_FOUND) {
				Bundle data = msg.getData();
				BluetoothDevice device = data.getParcelable(DEVICE);
				mListener.onOneDeviceDiscovered(new BTDevice(device.getName(), device.getAddress()));
			}else if (what == MSG_ACTION_DISCOVERY_STARTED) {
				mListener.onBTDiscoveryStart();
			}else if (what == MSG_ACTION_DISCOVERY_FINISHED) {
				mListener.onBTDiscoveryEnd();
			}else if (what == MSG_ACTION_LOCAL_NAME_CHANGED) {
				mListener.onBTLocalNameChanged(msg.getData().getString(NAME));
			}else if (what == MSG_ACTION_STATE_CHANGED) {
				if (msg.obj != null) {
					// Unboxes the adapter state the receiver placed in obj, for example STATE_ON
					// after enabling.
					mListener.onBTEnableChanged((Integer) msg.obj);
				}
			}else if(what == MSG_ACTION_ACL_DISCONNECTED){
				Bundle data = msg.getData();
				BluetoothDevice device = data.getParcelable(DEVICE);
				// The receiver writes REASON for every disconnect, using -1 when the intent had no
				// error code.
				int errCode = data.getInt(REASON);
				mListener.onAclDisconnected(new BTDevice(device.getName(), device.getAddress()), errCode);
			}
		};
	};

	@Override
	public String getVersion() {
		return null;
	}
}
