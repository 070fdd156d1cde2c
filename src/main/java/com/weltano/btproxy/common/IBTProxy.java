/*
 * Numeric proxy kinds 1 to 3, and a listener notified when a proxy of a given kind connects or
 * disconnects.
 */
package com.weltano.btproxy.common;

public interface IBTProxy {

	public static int BTDEVICE = 1;

	public static int BTMUSIC = 2;

	public static int BTPHONE = 3;

	public interface ServiceListener {
		void onServiceConnected(int kind, IBTProxy proxy);

		void onServiceDisconnected(int kind);
	}
}
