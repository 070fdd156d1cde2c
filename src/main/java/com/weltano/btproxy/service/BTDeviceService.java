/*
 * Bound Android service that fronts the Bluetooth stack for remote clients and for sibling
 * services in the same process. On creation it starts the music, phone and auto-connect services,
 * publishes itself in a static field, and picks a platform back end from
 * BTProxyUtils.getBTPlatform, handing it mInnerListner so that back-end events flow back here.
 * Remote calls arrive through the AIDL binder, which forwards each one to the static instance.
 * Adapter-level calls go to the back end, connect and disconnect calls fan out to the phone and
 * music services, and auto-connect settings go to AutoConnectService. Events from the back end are
 * relayed to in-process inner listeners, to every registered remote client callback, or to both,
 * depending on the event.
 */
package com.weltano.btproxy.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.BTLog;
import com.weltano.btproxy.common.BTProxyUtils;
import com.weltano.btproxy.common.BTSettingsUtils;
import com.weltano.btproxy.common.DescribeUtils;
import com.weltano.btproxy.device.IBTDeviceClient;
import com.weltano.btproxy.device.IBTDeviceClientCallback;
import com.weltano.btproxy.service.goc.BTDeviceGocImpl;
import com.weltano.btproxy.service.qcom.BTDeviceQcomImpl;

import java.util.ArrayList;
import java.util.List;

public class BTDeviceService extends Service{
	/**
	 * Set in start and returned by getBTDeviceService. The binder forwards every remote call
	 * through this reference, so it is null until onCreate has run.
	 */
	private static BTDeviceService sBtDeviceService =null;
	/**
	 * Platform back end chosen in start and set to null in stop. Each adapter-level method checks
	 * it for null first and returns a failure value (false, null or Integer.MIN_VALUE) instead of
	 * calling through.
	 */
	private static IBTDeviceServiceImpl sIbtDeviceServiceImpl = null;
	/**
	 * The one binder handed to every client by onBind.
	 */
	private BTDeviceServiceBinder mServiceBinder = new BTDeviceServiceBinder();
	/**
	 * Read from a global setting in start. When true, pairing requests reach clients with
	 * isNeedConfirm false.
	 */
	private boolean mIsAutoAcceptParingRequest = true;
	
	public static BTDeviceService getBTDeviceService(){
		return sBtDeviceService;
	}
	/**
	 * Called from onCreate. The sibling services are started before the back end is created. The
	 * back end receives mInnerListner, which is an instance field initialized during construction,
	 * so it exists before this runs.
	 */
	private synchronized void start() {
		startService(new Intent(BTDeviceService.this, BTMusicService.class));
		startService(new Intent(BTDeviceService.this, BTPhoneService.class));
		startService(new Intent(BTDeviceService.this, AutoConnectService.class));
		sBtDeviceService = this;
		// Only a stored value of exactly 1 turns auto-accept on. Any other value, for example 0,
		// makes clients confirm pairing requests. The 1 passed as the second argument is used by
		// the settings helper as the fallback value.
		mIsAutoAcceptParingRequest = (1 == BTSettingsUtils.getGlobalInt("bt_auto_accept_paring_request", 1));
		int btPlatform = BTProxyUtils.getBTPlatform();
		// 0 selects the Qcom implementation and 1 selects the Goc one. Any other value, such as 2,
		// logs an error and also falls back to Qcom.
		if(0 == btPlatform){
			sIbtDeviceServiceImpl = BTDeviceQcomImpl.getInstance(this, mInnerListner);
		}else if(1 == btPlatform){
			sIbtDeviceServiceImpl = BTDeviceGocImpl.getInstance(this, mInnerListner);
		}else {
			BTLog.e("platform is unknow, so init BTDeviceQcomImpl");
			sIbtDeviceServiceImpl = BTDeviceQcomImpl.getInstance(this, mInnerListner);
		}
		registerForKeepAlive();
		BTLog.i("Exit");
	}
	
	private void registerForKeepAlive(){
	}
	private void unregisterForKeepAlive(){
		
	}
	
	private Intent getBTDeviceServiceIntent(){
		Intent intent = new Intent();
        intent.setAction("action.com.egar.btproxy.service.BTDeviceService");
        intent.setPackage("com.weltano.btproxy");
        return intent;
	}
	
	/**
	 * Called from onDestroy. Only the auto-connect service is stopped here. Once the back end is
	 * cleared, every adapter-level call returns its failure value.
	 */
	private void stop() {
		Intent autoConnentIntent = new Intent(BTDeviceService.this, AutoConnectService.class);
		stopService(autoConnentIntent);
		sIbtDeviceServiceImpl = null;
		unregisterForKeepAlive();
		BTLog.i("Exit");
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
	 * Static nested stub that holds no reference of its own. Each method forwards to the static
	 * sBtDeviceService, so calls act on whichever instance start last published. These calls run
	 * on binder threads, not the main thread.
	 */
	private static class BTDeviceServiceBinder extends IBTDeviceClient.Stub {
		public boolean registerCallback(IBTDeviceClientCallback callback) throws RemoteException{
			return sBtDeviceService.registerCallback(callback);
		}
		public boolean unregisterCallback(IBTDeviceClientCallback callback) throws RemoteException{
			return sBtDeviceService.unregisterCallback(callback);	
		}
		public boolean enableBT() throws RemoteException{
			return sBtDeviceService.enableBT();
		}
		public boolean disableBT() throws RemoteException{
			return sBtDeviceService.disableBT();
		}
		public int getBTEnableState() throws RemoteException{
			return sBtDeviceService.getBTEnableState();
		}
		public boolean setLocalBTName(String name) throws RemoteException{
			return sBtDeviceService.setLocalBTName(name);
		}
		public String getLocalBTName() throws RemoteException{
			return sBtDeviceService.getLocalBTName();
		}
		public boolean setPin(String pin) throws RemoteException{
			return sBtDeviceService.setPin(pin);
		}
		public String getPin() throws RemoteException{
			return sBtDeviceService.getPin();
		}
		public String getMacAddress() throws RemoteException{
			return sBtDeviceService.getMacAddress();
		}
		public boolean enableAutoConnect() throws RemoteException{
			return sBtDeviceService.enableAutoConnect();
		}
		public boolean disableAutoConnect() throws RemoteException{
			return sBtDeviceService.disableAutoConnect();
		}
		public boolean isAutoConnectOn() throws RemoteException{
			return sBtDeviceService.isAutoConnectOn();
		}
		public boolean startDiscovery() throws RemoteException{
			return sBtDeviceService.startDiscovery();
		}
		public boolean cancelDiscovery() throws RemoteException{
			return sBtDeviceService.cancelDiscovery();
		}
		public boolean isDiscoverying() throws RemoteException{
			return sBtDeviceService.isDiscoverying();
		}
		public boolean setScanMode(int mode) throws RemoteException{
			return sBtDeviceService.setScanMode(mode);
		}
		public int getScanMode() throws RemoteException{
			return sBtDeviceService.getScanMode();
		}
		public List<BTDevice> getBondedDevices()throws RemoteException{
			return sBtDeviceService.getBondedDevices();
		}
		//remote client call, also tells auto connect that the user removed the bond
		public boolean removeBond(BTDevice device) throws RemoteException{
			return sBtDeviceService.removeBondByUser(device);
		}
		
		//remote client call, also tells auto connect that the user connected
		public boolean connectDevice(BTDevice device) throws RemoteException{
			return sBtDeviceService.connectDeviceByUser(device);
		}
		//remote client call, also tells auto connect that the user disconnected
		public boolean disconnectDevice(BTDevice device) throws RemoteException{
			return sBtDeviceService.disconnectDeviceByUser(device);
		}
		public int getLocalBTConnectionState() throws RemoteException{
			return sBtDeviceService.getLocalBTConnectionState();
		}
		public int getRemoteDeviceConnectionState(BTDevice device)throws RemoteException{
			return sBtDeviceService.getRemoteDeviceConnectionState(device);
		}
		public String getVersion() throws RemoteException{
			return sBtDeviceService.getVersion();
		}
	}
	
	
	//**********************************service call function**************************************
	private boolean registerCallback(IBTDeviceClientCallback callback){
		if(null != callback){
			mCallbacks.register(callback);
			BTLog.i("register "+callback+" ek, mCallbacks size is "+mCallbacks.getRegisteredCallbackCount());
			return true;
		}else {
			BTLog.e("callback is null!!!");
		}
		return false;
	}
	/**
	 * Returns true for any non-null callback, even one never registered, because the result of
	 * RemoteCallbackList.unregister is not checked.
	 */
	public boolean unregisterCallback(IBTDeviceClientCallback callback){
		if(null != callback){
			mCallbacks.unregister(callback);
			BTLog.i("unregister "+callback+" ok, mCallbacks size is "+mCallbacks.getRegisteredCallbackCount());
			return true;
		}else {
			BTLog.e("callback is null!!!");			
		}
		return false;
	}
	/**
	 * This and the other back-end calls below return false when no back end exists, rather than
	 * throwing.
	 */
	public boolean enableBT(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.enableBT();
		}
	}
	public boolean disableBT(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.disableBT();
		}
	}
	/**
	 * Integer.MIN_VALUE is the failure value here and in the other int getters of this class.
	 */
	public int getBTEnableState(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return Integer.MIN_VALUE;
		}else{
			return sIbtDeviceServiceImpl.getBTEnableState();
		}
	}
	public boolean setLocalBTName(String name){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.setLocalBTName(name);
		}
	}
	public String getLocalBTName(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return null;
		}else{
			return sIbtDeviceServiceImpl.getLocalBTName();
		}
	}
	public boolean setPin(String pin){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.setPin(pin);
		}
	}
	public String getPin(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return null;
		}else{
			return sIbtDeviceServiceImpl.getPin();
		}
	}
	public String getMacAddress(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return null;
		}else{
			return sIbtDeviceServiceImpl.getMacAddress();
		}
	}
	/**
	 * The auto-connect service is looked up through its static accessor on every call. This
	 * returns false whenever that accessor gives null.
	 */
	public boolean enableAutoConnect(){
		AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
		if(null == autoConnectService){
			BTLog.e("autoConnectService is null!!!");
			return false;
		}else{
			return autoConnectService.enableAutoConnect();
		}
	}
	public boolean disableAutoConnect(){
		AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
		if(null == autoConnectService){
			BTLog.e("autoConnectService is null!!!");
			return false;
		}else{
			return autoConnectService.disableAutoConnect();
		}
	}
	public boolean isAutoConnectOn(){
		AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
		if(null == autoConnectService){
			BTLog.e("autoConnectService is null!!!");
			return false;
		}else{
			return autoConnectService.isAutoConnectOn();
		}
	}
	public boolean startDiscovery(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.startDiscovery();
		}
	}
	public boolean cancelDiscovery(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.cancelDiscovery();
		}
	}
	public boolean isDiscoverying(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.isDiscoverying();
		}
	}
	/**
	 * Only BluetoothAdapter's SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE and
	 * SCAN_MODE_CONNECTABLE_DISCOVERABLE pass. The mode is checked before the back end, so an
	 * invalid mode fails even when a back end exists.
	 */
	public boolean setScanMode(int mode){
		if(BluetoothAdapter.SCAN_MODE_NONE != mode && BluetoothAdapter.SCAN_MODE_CONNECTABLE != mode && BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE != mode){
			BTLog.e("mode="+mode+" is not valid!!!");
			return false;
		}
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.setScanMode(mode);
		}
	}
	public int getScanMode(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return Integer.MIN_VALUE;
		}else{
			return sIbtDeviceServiceImpl.getScanMode();
		}
	}
	/**
	 * A null list, or one with up to 10 devices, is returned as the back end gave it. A longer
	 * list, for example 12 devices, is passed to AutoConnectService.limitBondedDevices and that
	 * result is returned. If that service is absent, all 12 are returned.
	 */
	public List<BTDevice> getBondedDevices(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return null;
		}else{
			List<BTDevice> bondedDevices = sIbtDeviceServiceImpl.getBondedDevices();
			if(null == bondedDevices || bondedDevices.size() <= 10){
				return bondedDevices;
			}
			AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
			if(null == autoConnectService){
				BTLog.e("autoConnectService is null!!!");
				return bondedDevices;
			}else{
				return autoConnectService.limitBondedDevices(bondedDevices);
			}
		}
	}
	/**
	 * The connection state is read before the bond is removed, so the check below uses the state
	 * the device had beforehand. Auto-connect hears of a user disconnect only when removal
	 * succeeded and that state was STATE_CONNECTED. For an invalid device the state is
	 * Integer.MIN_VALUE, which never matches, and removeBond fails anyway.
	 */
	public boolean removeBondByUser(BTDevice device){
		int profileState = getRemoteDeviceConnectionState(device);
		boolean ret = removeBond(device);
		if(ret && BluetoothProfile.STATE_CONNECTED == profileState){
			AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
			if(null == autoConnectService){
				BTLog.e("autoConnectService is null!!!");
			}else{
				autoConnectService.disconnectByUser(device);
			}
		}
		return ret;
	}
	/**
	 * BTProxyUtils.checkBluetoothAddress screens the device first. The log line handles a null
	 * device explicitly so the message itself cannot throw.
	 */
	public boolean removeBond(BTDevice device){
		if(!BTProxyUtils.checkBluetoothAddress(device)){
			BTLog.e("device="+(null==device ? null : device.toString())+" is not valid!!!");
			return false;
		}
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return false;
		}else{
			return sIbtDeviceServiceImpl.removeBond(device);
		}
	}
	/**
	 * Auto-connect is told of the user's connect only when connectDevice returned true, and that
	 * result depends on the phone service alone.
	 */
	public boolean connectDeviceByUser(BTDevice device){
		boolean ret = connectDevice(device);
		if(ret){
			AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
			if(null == autoConnectService){
				BTLog.e("autoConnectService is null!!!");
			}else{
				autoConnectService.connectByUser(device);
			}
		}
		return ret;
	}
	/**
	 * Connects through the phone service first, then the music service. Only the phone call
	 * decides the result. The music call's result is discarded, and it is attempted even when the
	 * phone call failed or the phone service is missing; in that case false is returned.
	 */
	public boolean connectDevice(BTDevice device){
		if(!BTProxyUtils.checkBluetoothAddress(device)){
			BTLog.e("device="+(null==device ? null : device.toString())+" is not valid!!!");
			return false;
		}
		boolean ret = false;
		BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
		if(btPhoneService == null){
			BTLog.w("BTPhoneService is null");
			
		} else {
			ret = btPhoneService.connectDevice(device);
		}
		
		BTMusicService btMusicService = BTMusicService.getBTMusicService();
		if(btMusicService == null){
			BTLog.w("BTMusicService is null");
		} else {
			btMusicService.connectDevice(device);
		}
		
		return ret;
	}
	/**
	 * As with connecting, auto-connect is notified only when the phone-side disconnect reported
	 * success.
	 */
	public boolean disconnectDeviceByUser(BTDevice device){
		boolean ret = disconnectDevice(device);
		if(ret){
			AutoConnectService autoConnectService = AutoConnectService.getAutoConnectService();
			if(null == autoConnectService){
				BTLog.e("autoConnectService is null!!!");
			}else{
				autoConnectService.disconnectByUser(device);
			}
		}
		return ret;
	}
	/**
	 * Mirrors connectDevice: the phone service decides the result and the music service is asked
	 * to disconnect regardless. A missing phone service gives false while the music disconnect
	 * still runs.
	 */
	public boolean disconnectDevice(BTDevice device){
		if(!BTProxyUtils.checkBluetoothAddress(device)){
			BTLog.e("device="+(null==device ? null : device.toString())+" is not valid!!!");
			return false;
		}
		boolean ret = false;
		BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
		if(null == btPhoneService){
			BTLog.e("btPhoneService is null!!!");
		}else{
			ret = btPhoneService.disconnectDevice(device);
		}
		
		BTMusicService btMusicService = BTMusicService.getBTMusicService();
		if(null == btMusicService){
			BTLog.e("btMusicService is null!!!");
		}else{
			btMusicService.disconnectDevice(device);
		}
		
		return ret;
	}
	/**
	 * Local connection state comes from the phone service alone, or Integer.MIN_VALUE when it is
	 * absent.
	 */
	public int getLocalBTConnectionState(){
		BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
		if(null == btPhoneService){
			BTLog.e("btPhoneService is null!!!");
			return Integer.MIN_VALUE;
		}else{
			return btPhoneService.getLocalBTConnectionState();
		}
	}
	/**
	 * Used by removeBondByUser and by the binder. It returns Integer.MIN_VALUE for an invalid
	 * device or a missing phone service. That value is not a BluetoothProfile state, so
	 * comparisons against STATE_CONNECTED treat it as not connected.
	 */
	private int getRemoteDeviceConnectionState(BTDevice device){
		if(!BTProxyUtils.checkBluetoothAddress(device)){
			BTLog.e("device="+(null==device ? null : device.toString())+" is not valid!!!");
			return Integer.MIN_VALUE;
		}
		BTPhoneService btPhoneService = BTPhoneService.getBTPhoneService();
		if(null == btPhoneService){
			BTLog.i("btPhoneService is null!!!");
			return Integer.MIN_VALUE;
		}else{
			return btPhoneService.getRemoteDeviceConnectionState(device);
		}
	}
	/**
	 * Version string from the back end, or null when none exists.
	 */
	private String getVersion(){
		if(null == sIbtDeviceServiceImpl){
			BTLog.e("sIbtDeviceServiceImpl is null!!!");
			return null;
		}else{
			return sIbtDeviceServiceImpl.getVersion();
		}
	}
	//**********************************InnerListeners*****************************************************
	private List<BTDeviceServiceInnerListener> mInnerListenerList = new ArrayList<BTDeviceServiceInnerListener>();
	public void addInnerListener(BTDeviceServiceInnerListener l){
		mInnerListenerList.add(l);
	}
	public void removeInnerListener(BTDeviceServiceInnerListener l){
		mInnerListenerList.remove(l);
	}
	/**
	 * This and the other notifyInnerListeners methods call listeners in the order they were added.
	 */
	private void notifyInnerListenersBondStateChanged(BTDevice device, int bondState){
		for(BTDeviceServiceInnerListener l : mInnerListenerList){
			l.onBondStateChanged(device, bondState);
		}
	}
	private void notifyInnerListenersBondedDevicesChanged(List<BTDevice> bondedDevices){
		for(BTDeviceServiceInnerListener l : mInnerListenerList){
			l.onBondedDevicesChanged(bondedDevices);
		}
	}
	private void notifyInnerListenersRemoteDeviceConnectionStateChanged(BTDevice device, int newState){
		for(BTDeviceServiceInnerListener l : mInnerListenerList){
			l.onRemoteDeviceConnectionStateChanged(device, newState);
		}
	}
	private void notifyInnerListenersAclDisconnected(BTDevice device, int erroCode){
		for(BTDeviceServiceInnerListener l : mInnerListenerList){
			l.onAclDisconnected(device, erroCode);
		}		
	}
	//*****************sends the new connection state to innerListeners and allClientCallbacks********************
	public void notifyRemoteDeviceConnectionStateChanged(BTDevice device, int newDeviceConnectionState){
		notifyInnerListenersRemoteDeviceConnectionStateChanged(device, newDeviceConnectionState);
		notifyAllClientCallbackRemoteDeviceConnectionStateChanged(device, newDeviceConnectionState);
	}
	
	
	
	//**********************************clientCallbacks*****************************************************
	// Broadcasts cannot nest, and the back ends' threads notify at once, so each is synchronized.
	private RemoteCallbackList<IBTDeviceClientCallback> mCallbacks = new RemoteCallbackList<>();
	/**
	 * Pattern shared by every notifyAllClientCallback method. beginBroadcast snapshots the
	 * registered callbacks and returns their count N, and each one is called in turn.
	 * finishBroadcast must follow, or the next beginBroadcast throws. An exception from one client
	 * is caught and printed so the remaining clients still receive the event.
	 */
	private synchronized void notifyAllClientCallbackBondStateChanged(BTDevice device, int bondState){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter device="+(null==device ? null : device.toString())+", state="+bondState+DescribeUtils.getBonedStateDescribe(bondState)+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onBondStateChanged(device, bondState);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	/**
	 * Reached from mInnerListner.onBTEnableChanged after the inner listeners have run.
	 */
	private synchronized void notifyAllClientCallbackBTEnableChanged(int enableState){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter state="+enableState+DescribeUtils.getBTEnableStateDescribe(enableState)+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onBTEnableChanged(enableState);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	private synchronized void notifyAllClientCallbackBTDiscoveryStart(){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onBTDiscoveryStart();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	private synchronized void notifyAllClientCallbackBTDiscoveryEnd(){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onBTDiscoveryEnd();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	/**
	 * Called once for every device the back end reports during discovery.
	 */
	private synchronized void notifyAllClientCallbackOneDeviceDiscovered(BTDevice btDevice){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter device="+(null==btDevice ? null : btDevice.toString())+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onOneDeviceDiscovered(btDevice);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	private synchronized void notifyAllClientCallbackBTLocalNameChanged(String newName){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter name="+newName+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onBTLocalNameChanged(newName);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	/**
	 * isNeedConfirm arrives from mInnerListner as the negation of mIsAutoAcceptParingRequest. The
	 * pin is passed to clients but only the device and flag are logged.
	 */
	private synchronized void notifyAllClientCallbackParingRequest(BTDevice device, String pin ,boolean isNeedConfirm){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter device="+(null==device ? null : device.toString())+", isNeedConfirm="+isNeedConfirm+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onParingRequest(device, pin, isNeedConfirm);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	/**
	 * Public, so code outside this class can push the local connection state straight to clients;
	 * the log adds a readable description of the state.
	 */
	public synchronized void notifyAllClientCallbackLocalBTConnectionStateChanged(int newState){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter state="+newState+DescribeUtils.getConnectionDescribe(newState)+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onLocalBTConnectionStateChanged(newState);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();		
	}
	/**
	 * Public and also called from notifyRemoteDeviceConnectionStateChanged. Code calling it
	 * directly reaches remote clients only, not inner listeners.
	 */
	public synchronized void notifyAllClientCallbackRemoteDeviceConnectionStateChanged(BTDevice device, int newDeviceConnectionState){
		int N = mCallbacks.beginBroadcast();
		BTLog.i("Enter device="+(null==device ? null : device.toString())+", state="+newDeviceConnectionState+", count="+N);
		for(int i=0; i<N; i++){
			try{
				IBTDeviceClientCallback callback = mCallbacks.getBroadcastItem(i);
				if(null != callback){
					callback.onRemoteDeviceConnectionStateChanged(device, newDeviceConnectionState);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		mCallbacks.finishBroadcast();
	}
	
	/**
	 * Listener handed to the back end in start and the only path by which back-end events reach
	 * this class. Enable changes and bond-state changes go to both inner listeners and remote
	 * clients. Discovery, local-name and pairing events go to clients only. Bonded-list and
	 * ACL-disconnect events go to inner listeners only.
	 */
	private BTDeviceServiceInnerListener mInnerListner = new BTDeviceServiceInnerListener(){
		
		// Inner listeners are notified inline here, before the remote broadcast.
		public void onBTEnableChanged(int newEnableState){
			for(BTDeviceServiceInnerListener l : mInnerListenerList){
				l.onBTEnableChanged(newEnableState);
			}
			notifyAllClientCallbackBTEnableChanged(newEnableState);
		}
		public void onBTDiscoveryStart(){
			notifyAllClientCallbackBTDiscoveryStart();
		}
		public void onBTDiscoveryEnd(){
			notifyAllClientCallbackBTDiscoveryEnd();
		}
		public void onOneDeviceDiscovered(BTDevice btDevice){
			notifyAllClientCallbackOneDeviceDiscovered(btDevice);
		}
		public void onBTLocalNameChanged(String newName){
			notifyAllClientCallbackBTLocalNameChanged(newName);
		}
		// Clients are asked to confirm only when auto-accept is off. For example, with the global
		// setting at 0 the flag is false, so isNeedConfirm is true.
		public void onParingRequest(BTDevice device, String pin){
			notifyAllClientCallbackParingRequest(device, pin, !mIsAutoAcceptParingRequest);
		}
		
		public void onBondStateChanged(BTDevice device, int bondState){
			notifyInnerListenersBondStateChanged(device, bondState);
			notifyAllClientCallbackBondStateChanged(device, bondState);
		}
		// The updated bonded list reaches inner listeners only; remote clients read it through
		// getBondedDevices.
		public void onBondedDevicesChanged(List<BTDevice> bondedDevices){
			notifyInnerListenersBondedDevicesChanged(bondedDevices); 
		}
		// The error code is passed through unchanged to inner listeners; remote clients are not
		// told.
		public void onAclDisconnected(BTDevice device, int erroCode){
			notifyInnerListenersAclDisconnected(device, erroCode);
		}
	};
	
}
