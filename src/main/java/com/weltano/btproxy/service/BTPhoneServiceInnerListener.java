/*
 * Base listener for phone-service events in which every method has an empty body, so a subclass
 * overrides only what it needs and other events are ignored. The callbacks cover service
 * readiness, device connection, call and ring state, call audio, battery and network levels, and
 * missed calls. Contact and call-log sync each get separate start, per-entry, count and end
 * callbacks keyed by a type. Several events also have ToClient variants with the same arguments.
 */
package com.weltano.btproxy.service;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.phone.BTCall;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.phone.ContactEntry;

import java.util.List;

public class BTPhoneServiceInnerListener {

	public void onServiceReady(boolean ready) {}
	public void onRemoteDeviceConnectionStateChanged(BTDevice device, int newState) {}
	public void onCallStateChanged(BTCall call) {}
	public void onRingStart() {}
	public void onRingStop() {}
	public void onCallAudioStateChanged(int newCallAudioState) {}
	public void onBatteryLevelChanged(int batteryLevel) {}
	public void onNetWorkLevelChanged(int netSignalLevel) {}
	public void onMissedCallsCountChanged(int missedCallsCount) {}
	public void onContactSyncStart(int type) {}
	public void onOneContactSync(int type, ContactEntry contact) {}
	public void onContactCountChanged(int type, List<ContactEntry> contactList, int contactCount) {}
	public void onContactSyncEnd(int type, int status) {}
	public void onCallLogSyncStart(int type) {}
	public void onOneCallLogSync(int type, CallLogEntry callLog) {}
	public void onCallLogCountChanged(int type, List<CallLogEntry> callLogList, int callLogCount) {}
	public void onCallLogSyncEnd(int type, int status) {}
	public void onOneCallLogAdded(CallLogEntry callLog) {}
	public void onCallLogChanged(List<CallLogEntry> callLogList) {}
	public void onCallStateChangedToClient(BTCall call) {}
	public void onContactSyncEndToClient(int type, int status) {}
	public void onCallLogSyncEndToClient(int type, int status) {}
}
