/*
 * Stand-in for the Open Mobile API's SEService, the service that gives access to the secure
 * elements of a device. Devices supply the real API; this one lets the library run off a device.
 * The host sets the readers with setReaders(); the service connects on a thread of its own and
 * calls back as the real service does.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private static Reader[] readers = new Reader[0];

	private volatile boolean connected = false;

	public SEService(Context context, final CallBack listener) {
		new Thread(new Runnable() {
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		}).start();
	}

	/** The host's part: the readers of the device, each with the card it holds. */
	public static void setReaders(Reader... deviceReaders) {
		readers = deviceReaders;
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		if (!connected) {
			throw new IllegalStateException("Service not connected");
		}
		return readers;
	}

	/** Disconnects and closes every session opened through this service's readers. */
	public void shutdown() {
		connected = false;
		for (Reader reader : readers) {
			reader.closeSessions();
		}
	}
}
