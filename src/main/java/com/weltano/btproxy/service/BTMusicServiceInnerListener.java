/*
 * Base class whose callbacks are all empty, so a subclass overrides only the events it needs and
 * the rest are ignored.
 */
package com.weltano.btproxy.service;

import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.music.BTMusicSongInfo;

public class BTMusicServiceInnerListener {

	public void onRemoteDeviceConnectionStateChanged(BTDevice device, int newState){
		
	}
	
	public void onPlayStateChanged(int state){
		
	}
	
	public void onTrackInfoChanged(BTMusicSongInfo info){
		
	}

	public void onPlayStateChangedToClient(int state) {
		
	}
}
