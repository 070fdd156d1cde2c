/*
 * Adapts the device-level Bluetooth interface onto a bound nforetek command service: most public
 * calls forward over AIDL to INfCommandBluetooth and convert its codes into BluetoothAdapter or
 * BluetoothDevice constants. The constructor starts a HandlerThread whose first message starts and
 * binds the service. When binding completes, the callback stub is registered and a connected
 * message turns dual-device mode off. Service callbacks arrive on binder threads and are reposted
 * as messages to the same handler, so listener notifications run one at a time on that thread.
 * Calls that reach the service return false, null or Integer.MIN_VALUE when the command field is
 * null or the call throws.
 */
package com.weltano.btproxy.service.goc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.service.BTDeviceServiceInnerListener;
import com.weltano.btproxy.service.IBTDeviceServiceImpl;
import com.nforetek.bt.aidl.INfCallbackBluetooth;
import com.nforetek.bt.aidl.INfCommandBluetooth;
import com.nforetek.bt.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BTDeviceGocImpl implements IBTDeviceServiceImpl {

	private Context mContext = null;
	private BTDeviceServiceInnerListener mListener = null;
	private HandlerThread mBTDeviceImplHandlerThread = null;
	private BTDeviceImplHandler mBTDeviceImplHandler = null;
	/**
	 * Null until onServiceConnected assigns it and null again after onServiceDisconnected;
	 * isServiceConnected looks only at this field, so it gates every service call.
	 */
	private INfCommandBluetooth mINfCommandBluetooth = null;
	
	/**
	 * Double-checked singleton: volatile makes a fully constructed instance visible to threads
	 * that skip the synchronized block.
	 */
	private static volatile BTDeviceGocImpl mInstance = null;
    /**
     * Binding begins as soon as the first instance exists, because initThread queues MSG_INIT
     * before the constructor returns.
     */
    private BTDeviceGocImpl(Context context, BTDeviceServiceInnerListener listener) {
    	mContext = context;
    	mListener = listener;
    	initThread();
    }
    
    /**
     * Only the first call's context and listener are kept; arguments passed to later calls are
     * ignored because the existing instance is returned.
     */
    public static BTDeviceGocImpl getInstance(Context context, BTDeviceServiceInnerListener listener) {
    	if (null == mInstance) {  
            synchronized (BTDeviceGocImpl.class) {  
                if (null == mInstance) {  
                    mInstance = new BTDeviceGocImpl(context, listener);  
                }  
            }  
        } 
    	return mInstance;
    }
	
    private boolean isServiceConnected() {
    	return null != mINfCommandBluetooth;
    }
    
	@Override
	public boolean enableBT() {
		boolean ret = false;

		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.setBtEnable(true);
				if (!ret) {
					BTLog.w("open bt fail!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BTLog.d("ret=" + ret);
		return ret;
	}

	@Override
	public boolean disableBT() {
		boolean ret = false;

		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.setBtEnable(false);
				if (!ret) {
					BTLog.w("disable bt fail!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BTLog.d("ret=" + ret);
		return ret;
	}

	@Override
	public int getBTEnableState() {
		int ret = Integer.MIN_VALUE;
    	
		int bluetoothConnectionState = Integer.MIN_VALUE;
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
	        try {
	        	bluetoothConnectionState = mINfCommandBluetooth.getBtState();
	        	
	        	// map nforetek adapter states (300..303) to BluetoothAdapter states
	        	if (BTGocConstants.BT_STATE_ON == bluetoothConnectionState) {
	        		ret = BluetoothAdapter.STATE_ON;
	        	} else if (BTGocConstants.BT_STATE_TURNING_OFF == bluetoothConnectionState) {
	        		ret = BluetoothAdapter.STATE_TURNING_OFF;
	        	} else if (BTGocConstants.BT_STATE_TURNING_ON == bluetoothConnectionState) {
	        		ret = BluetoothAdapter.STATE_TURNING_ON;
	        	} else {
	        		// Any code not matched above, whether the off code or an unknown one, is
	        		// reported as STATE_OFF; the handler's MSG_BT_STATE_CHANGED case instead drops
	        		// unknown codes.
	        		ret = BluetoothAdapter.STATE_OFF;
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("bluetoothConnectionState=" + bluetoothConnectionState + ", ret=" + ret + 
				DescribeUtils.getBTEnableStateDescribe(ret));
		return ret;
	}

	@Override
	public boolean setLocalBTName(String name) {
		boolean ret = false;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.setBtLocalName(name);
				if (!ret) {
					BTLog.w("set local name=" + name + " fail!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("name=" + name + ", ret=" + ret);
		return ret;
	}

	@Override
	public String getLocalBTName() {
		String ret = null;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.getBtLocalName();
				// An empty reply and the literal "UNKNOWN" both become null, so callers see a
				// single "no name" value.
				if (TextUtils.isEmpty(ret)) {
					ret = null;
				} else if (ret.equals("UNKNOWN")) {
					ret = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("ret=" + ret);
		return ret;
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
		String ret = null;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.getBtLocalAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("ret=" + ret);
		return ret;
	}

	@Override
	public boolean startDiscovery() {
		boolean ret = false;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.startBtDiscovery();
				if (!ret) {
					BTLog.w("start discovery fail!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("ret=" + ret);
		return ret;
	}

	@Override
	public boolean cancelDiscovery() {
		boolean ret = false;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.cancelBtDiscovery();
				if (!ret) {
					BTLog.w("cancel discovery fail!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		BTLog.d("ret=" + ret);
		return ret;
	}

	
	@Override
	public boolean isDiscoverying() {
		boolean ret = false;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.isBtDiscovering();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		BTLog.d("ret=" + ret);
		return ret;
	}

	@Override
	public boolean setScanMode(int mode) {
		boolean ret = false;
		
		int realMode = Integer.MIN_VALUE;
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			realMode = btToGocScanMode(mode);
		}
		
		BTLog.d("mode=" + mode + DescribeUtils.getBTScanModeDescribe(mode)
				+ ", realMode=" + realMode + ", ret=" + ret);
		return ret;
	}

	@Override
	public int getScanMode() {
		int ret = Integer.MIN_VALUE;
		
		int mode = Integer.MIN_VALUE;
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				mode = mINfCommandBluetooth.getScanMode();
				ret = gocToBTScanMode(mode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("mode=" + mode + ", ret=" + ret + DescribeUtils.getBTScanModeDescribe(ret));
		return ret;
	}

	@Override
	public List<BTDevice> getBondedDevices() {
		List<BTDevice> ret = null;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				Map<String, DeviceInfo> devices = mINfCommandBluetooth.reqBtPairedDevices(0);
				if (null == devices) {
					BTLog.w("reqBtPairedDevices fail!!!");
				} else {
					// The list is assigned before the loop, so if an entry throws partway through,
					// the devices added so far are still returned.
					ret = new ArrayList<BTDevice>();
					
					Iterator<Map.Entry<String, DeviceInfo>> entries = devices.entrySet().iterator();
		            while (entries.hasNext()) {
		            	Map.Entry<String, DeviceInfo> entry = entries.next();
		                String key = entry.getKey();
		                DeviceInfo value = entry.getValue();
		                BTLog.d("key=" + key + ", value=" + value);
		                ret.add(new BTDevice(value.name, value.addr));
		            }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("ret.size()=" + (null == ret ? null : ret.size()));
		return ret;
	}

	@Override
	public boolean removeBond(BTDevice device) {
		boolean ret = false;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.reqBtUnpair(device.getAddr());
				if (!ret) {
					BTLog.w("device=" + device.getAddr() + " reqBtUnpair fail!!!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("device=" + device.getAddr() + ", ret=" + ret);
		return ret;
	}

	@Override
	public String getVersion() {
		String ret = null;
		
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
		} else {
			try {
				ret = mINfCommandBluetooth.getNfServiceVersionName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		BTLog.d("ret=" + ret);
		return ret;
	}
	
	/**
	 * HandlerThread.getLooper blocks until the started thread has prepared its looper, so start
	 * must come first. Posting MSG_INIT makes the binding run on the handler thread rather than on
	 * the caller's.
	 */
	private void initThread() {
		BTLog.d("Enter");
		mBTDeviceImplHandlerThread = new HandlerThread("BTDeviceImplHandlerThread");
		mBTDeviceImplHandlerThread.start();
		mBTDeviceImplHandler = new BTDeviceImplHandler(mBTDeviceImplHandlerThread.getLooper());
		mBTDeviceImplHandler.sendEmptyMessage(BTDeviceImplHandler.MSG_INIT);
	}
	
	/**
	 * All listener callbacks are delivered from this handler's single thread, in the order the
	 * messages were posted.
	 */
	private class BTDeviceImplHandler extends Handler {

		public static final int MSG_INIT				= 100;
		public static final int MSG_BOND_STATE_CHANGED	= 101;
		public static final int MSG_FOUND 				= 102;
		public static final int MSG_DISCOVERY_STARTED	= 103;
		public static final int MSG_DISCOVERY_FINISHED	= 104;
		public static final int MSG_LOCAL_NAME_CHANGED	= 105;
		public static final int MSG_BT_STATE_CHANGED	= 106;
		public static final int MSG_ACL_DISCONNECTED	= 107;
		public static final int MSG_PARING_REQUEST		= 108;
		public static final int MSG_BONDED_DEVICES_CHANGED		= 109;
		public static final int MSG_SERVICE_CONNECTED	= 110;
		
		private BTDeviceImplHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT:
				bindBluetoothService();
				break;
			case MSG_BOND_STATE_CHANGED:
				{
					// map nforetek bond states (330..332) to BluetoothDevice bond states
					int tmpState = msg.arg1;
					// arg1 carries the new state and arg2 the previous one; the previous state is
					// not used.
					int state;
					if (BTGocConstants.BOND_NONE == tmpState) {
						state = BluetoothDevice.BOND_NONE;
					} else if (BTGocConstants.BOND_BONDING == tmpState) {
						state = BluetoothDevice.BOND_BONDING;
					} else if (BTGocConstants.BOND_BONDED == tmpState) {
						state = BluetoothDevice.BOND_BONDED;
					} else {
						BTLog.e("BTDeviceImplHandler.MSG_BOND_STATE_CHANGED tmpState=" + tmpState + " is not valid!!!");
						// This break leaves the switch, so an unrecognized state skips the
						// listener call.
						break;
					}
					
					mListener.onBondStateChanged((BTDevice) msg.obj, state);
				}
				break;
			case MSG_FOUND:
				mListener.onOneDeviceDiscovered((BTDevice) msg.obj);
				break;
			case MSG_DISCOVERY_STARTED:
				mListener.onBTDiscoveryStart();
				break;
			case MSG_DISCOVERY_FINISHED:
				mListener.onBTDiscoveryEnd();
				break;
			case MSG_LOCAL_NAME_CHANGED:
				mListener.onBTLocalNameChanged((String) msg.obj);
				break;
			case MSG_BT_STATE_CHANGED:
				{
					// Same arg layout as the bond case, with arg1 as the new adapter state.
					int tmpState = msg.arg1;
					int state;
					if (BTGocConstants.BT_STATE_ON == tmpState) {
						state = BluetoothAdapter.STATE_ON;
					} else if (BTGocConstants.BT_STATE_TURNING_OFF == tmpState) {
						state = BluetoothAdapter.STATE_TURNING_OFF;
					} else if (BTGocConstants.BT_STATE_OFF == tmpState) {
						state = BluetoothAdapter.STATE_OFF;
					} else if (BTGocConstants.BT_STATE_TURNING_ON == tmpState) {
						state = BluetoothAdapter.STATE_TURNING_ON;
					} else {
						BTLog.e("BTDeviceImplHandler.MSG_BT_STATE_CHANGED tmpState is not valid!!!");
						break;
					}
					
					mListener.onBTEnableChanged(state);
				}
				break;
			case MSG_ACL_DISCONNECTED:
				{
					// Only the address is posted, so the device is reported with an empty name; an
					// address that fails the format check is dropped.
					String address = (String) msg.obj;
					if (!BTProxyUtils.checkBluetoothAddress(address)) {
						BTLog.e("BTDeviceImplHandler.MSG_ACL_DISCONNECTED address=" + address + " is not valid!!!");
						break;
					}
					// 19 (0x13): remote user terminated connection
					mListener.onAclDisconnected(new BTDevice("", address), 19);
				}
				break;
			case MSG_PARING_REQUEST:
				// arg1 is zero-padded to six digits, e.g. 1234 becomes "001234".
				mListener.onParingRequest((BTDevice) msg.obj, String.format("%06d", msg.arg1));
				break;
				
			case MSG_BONDED_DEVICES_CHANGED:
				// The list comes from retPairedDevices, which posts a fresh ArrayList each time.
				mListener.onBondedDevicesChanged((List<BTDevice>) msg.obj);
				break;
				
			case MSG_SERVICE_CONNECTED:
				serviceConnected();
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Unknown service codes yield Integer.MIN_VALUE, which getScanMode passes straight to its
	 * caller.
	 */
	private int gocToBTScanMode(int gocScanMode) {
		int mode = Integer.MIN_VALUE;
    	switch (gocScanMode) {
		case BTGocConstants.BT_MODE_NONE:
			mode = BluetoothAdapter.SCAN_MODE_NONE;
			break;
			
		case BTGocConstants.BT_MODE_CONNECTABLE:
			mode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
			break;
			
		case BTGocConstants.BT_MODE_CONNECTABLE_DISCOVERABLE:
			mode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
			break;
			
		default:
			BTLog.w("gocScanMode=" + gocScanMode + " is not valid!!!");
			break;
		}
		
    	return mode;
    }
	
	/**
	 * Inverse of gocToBTScanMode; an unknown BluetoothAdapter mode likewise yields
	 * Integer.MIN_VALUE.
	 */
	private int btToGocScanMode(int btScanMode) {
		int mode = Integer.MIN_VALUE;
    	switch (btScanMode) {
		case BluetoothAdapter.SCAN_MODE_NONE:
			mode = BTGocConstants.BT_MODE_NONE;
			break;
			
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
			mode = BTGocConstants.BT_MODE_CONNECTABLE;
			break;
			
		case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
			mode = BTGocConstants.BT_MODE_CONNECTABLE_DISCOVERABLE;
			break;
			
		default:
			BTLog.w("btScanMode=" + btScanMode + " is not valid!!!");
			break;
		}
		
    	return mode;
    }
	
	/**
	 * The package is set explicitly because Android rejects implicit intents for services.
	 * Starting the service before binding keeps it running on its own even if this binding is
	 * later released.
	 */
	private void bindBluetoothService() {
		BTLog.i("Enter");
		Intent intent = new Intent(BTGocConstants.ACTION_BLUETOOTH_SERVICE_NAME);
		intent.setPackage(BTGocConstants.GOC_SERVICE_PKG_NAME);
		mContext.startService(intent);
		mContext.bindService(intent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
		// ServiceConnection callbacks run on the main thread. The callback is registered before
		// MSG_SERVICE_CONNECTED is posted; if registration throws, that message is never sent even
		// though the command field stays set.
		public void onServiceConnected(ComponentName name, IBinder service) {
			BTLog.w("Enter");
			mINfCommandBluetooth = INfCommandBluetooth.Stub.asInterface(service);
			try {
				mINfCommandBluetooth.registerBtCallback(mINfCallbackBluetooth);
				mBTDeviceImplHandler.sendEmptyMessage(BTDeviceImplHandler.MSG_SERVICE_CONNECTED);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Clearing the field makes every command return its default until the system reconnects
		// the BIND_AUTO_CREATE binding and onServiceConnected runs again.
		public void onServiceDisconnected(ComponentName name) {
			BTLog.w("Enter");
			mINfCommandBluetooth = null;
		}
	};
	
	/**
	 * Runs on binder threads; callbacks that matter are turned into handler messages, while
	 * discoverable-mode, UUID, out-of-range, role, auto-connect and main-device events are only
	 * logged.
	 */
	private final INfCallbackBluetooth.Stub mINfCallbackBluetooth = new INfCallbackBluetooth.Stub() {

		@Override
		public void onBluetoothServiceReady() throws RemoteException {
			BTLog.i("Enter");
		}

		@Override
		public void onAdapterStateChanged(int prevState, int newState) 
				throws RemoteException {
			BTLog.i("prevState=" + prevState + ", newState=" + newState);
			// newState goes in arg1 and prevState in arg2, matching what the MSG_BT_STATE_CHANGED
			// case reads.
			mBTDeviceImplHandler.sendMessage(
					mBTDeviceImplHandler.obtainMessage(BTDeviceImplHandler.MSG_BT_STATE_CHANGED,
							newState, prevState));
		}

		@Override
		public void onAdapterDiscoverableModeChanged(int prevState,
				int newState) throws RemoteException {
			BTLog.i("prevState=" + prevState + ", newState=" + newState);
		}

		@Override
		public void onAdapterDiscoveryStarted() throws RemoteException {
			BTLog.i("Enter");
			mBTDeviceImplHandler.sendEmptyMessage(BTDeviceImplHandler.MSG_DISCOVERY_STARTED);
		}

		@Override
		public void onAdapterDiscoveryFinished() throws RemoteException {
			BTLog.i("Enter");
			mBTDeviceImplHandler.sendEmptyMessage(BTDeviceImplHandler.MSG_DISCOVERY_FINISHED);
		}

		@Override
		public void retPairedDevices(int elements, String[] address,
				String[] name, int[] supportProfile, byte[] category)
				throws RemoteException {
			BTLog.i("elements=" + elements + ", address[]=" + Arrays.toString(address)
					+ ", name[]=" + Arrays.toString(name)
					+ ", supportProfile[]=" + Arrays.toString(supportProfile)
					+ ", category[]=" + BTProxyUtils.byte2HexStr(category));
			
			List<BTDevice> devices = new ArrayList<BTDevice>();
			// Assumes name and address each hold at least elements entries; a shorter array throws
			// inside the binder call.
			for (int i = 0; i < elements; i ++) {
				devices.add(new BTDevice(name[i], address[i]));
			}
			// Pending, undelivered lists are discarded first, so the listener receives only the
			// most recent paired-device list.
			mBTDeviceImplHandler.removeMessages(BTDeviceImplHandler.MSG_BONDED_DEVICES_CHANGED);
			mBTDeviceImplHandler.sendMessage(
					mBTDeviceImplHandler.obtainMessage(BTDeviceImplHandler.MSG_BONDED_DEVICES_CHANGED, devices));
		}

		@Override
		public void onDeviceFound(String address, String name, byte category)
				throws RemoteException {
			// category is masked with 0xFF so the signed byte logs as 0..255.
			BTLog.i("address=" + address + ", name=" + name + ", category=" + (category & 0xFF));
			mBTDeviceImplHandler.sendMessage(
					mBTDeviceImplHandler.obtainMessage(BTDeviceImplHandler.MSG_FOUND, new BTDevice(name, address)));
		}

		@Override
		public void onDeviceBondStateChanged(String address, String name,
				int prevState, int newState) throws RemoteException {
			BTLog.i("address=" + address + ", name=" + name + ", prevState=" + prevState + ", newState=" + newState);
			// The BTDevice rides in obj with newState in arg1, which the handler maps to a
			// BluetoothDevice bond state.
			mBTDeviceImplHandler.sendMessage(
					mBTDeviceImplHandler.obtainMessage(BTDeviceImplHandler.MSG_BOND_STATE_CHANGED,
							newState, prevState, new BTDevice(name, address)));
		}

		@Override
		public void onDeviceUuidsUpdated(String address, String name,
				int supportProfile) throws RemoteException {
			BTLog.i("address=" + address + ", name=" + name + ", supportProfile=" + supportProfile);
		}

		@Override
		public void onLocalAdapterNameChanged(String name)
				throws RemoteException {
			BTLog.i("name=" + name);
			mBTDeviceImplHandler.sendMessage(
					mBTDeviceImplHandler.obtainMessage(BTDeviceImplHandler.MSG_LOCAL_NAME_CHANGED, name));
		}

		@Override
		public void onDeviceOutOfRange(String address) throws RemoteException {
			BTLog.i("address=" + address);
		}

		@Override
		public void onDeviceAclDisconnected(String address)
				throws RemoteException {
			BTLog.i("address=" + address);
			mBTDeviceImplHandler.sendMessage(
					mBTDeviceImplHandler.obtainMessage(BTDeviceImplHandler.MSG_ACL_DISCONNECTED, address));
		}

		@Override
		public void onBtRoleModeChanged(int mode) throws RemoteException {
			BTLog.i("mode=" + mode);
		}

		@Override
		public void onBtAutoConnectStateChanged(String address, int prevState,
				int newState) throws RemoteException {
			BTLog.i("address=" + address + ", prevState=" + prevState + ", newState=" + newState);
		}

		@Override
		public void onMainDevicesChanged(String address, String name)
				throws RemoteException {
			BTLog.i("address=" + address + ", name=" + name);
		}
	};
	
	/**
	 * Checks again because the service may disconnect between the post in onServiceConnected and
	 * this message being handled.
	 */
	private void serviceConnected() {
		if (!isServiceConnected()) {
			BTLog.e("mINfCommandBluetooth=" + mINfCommandBluetooth + " is null!!!");
			return;
		}
		
		// true: dual phone connection is on
		// false: dual phone connection is off
		try {
			// Runs after every successful connection, so dual-device mode is set off again after
			// each rebind.
			mINfCommandBluetooth.setDualDeviceEnable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
