package com.ixlelin.sceptre;

import android.content.Intent;

import com.ixlelin.sceptre.watchdog.WatchdogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The short example: the host's part (the gateway and SIM card stand-ins, an online device), then
 * what an app does. Run it with {@code mvn -q test -Dtest=UnlockExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockExample {

	@Test
	public void run() throws Exception {
		try (Host host = new Host(new byte[] { 0x00, 0x10 })) {
			SceptreManager.initialise(RuntimeEnvironment.getApplication(), host.listener);

			String call;
			do {
				call = host.listener.next();
				System.out.println(call);
			} while (!call.equals("simUnlocked") && !call.startsWith("simError"));

			if (call.equals("simUnlocked")) {
				Intent keepAlive = host.startedService();
				System.out.println("keep-alive: " + keepAlive.getComponent().getShortClassName()
						+ " started, checking every " + keepAlive.getLongExtra(WatchdogService.INTERVAL, 0) + " ms");
			}
		}
	}
}
