/*
 * Base listener for device-service events, with empty bodies for its ten callbacks: adapter state,
 * discovery, local name, pairing, bonding, ACL loss and connection changes. A subclass overrides
 * only the ones it needs.
 */
package com.weltano.btproxy.service;

import com.weltano.btproxy.common.BTDevice;

import java.util.List;

public class BTDeviceServiceInnerListener {

	public void onBTEnableChanged(int state){

	}

	public void onBTDiscoveryStart(){

	}

	public void onBTDiscoveryEnd(){

	}

	public void onOneDeviceDiscovered(BTDevice device){

	}

	public void onBTLocalNameChanged(String name){

	}

	public void onParingRequest(BTDevice device, String pin){

	}

	public void onBondStateChanged(BTDevice device, int state){

	}

	public void onBondedDevicesChanged(List<BTDevice> bondedDevices){

	}

	public void onAclDisconnected(BTDevice device, int errCode){

	}

	public void onRemoteDeviceConnectionStateChanged(BTDevice device, int state){

	}
}
