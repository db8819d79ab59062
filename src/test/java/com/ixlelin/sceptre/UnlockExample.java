package com.ixlelin.sceptre;

import android.content.Intent;

import com.ixlelin.sceptre.watchdog.WatchdogService;

import java.util.List;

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

			List<String> calls = host.listener.untilEnd();
			for (String call : calls) {
				System.out.println(call);
			}

			if (calls.get(calls.size() - 1).equals("simUnlocked")) {
				Intent keepAlive = host.startedService();
				System.out.println("keep-alive: " + keepAlive.getComponent().getShortClassName()
						+ " started, checking every " + keepAlive.getLongExtra(WatchdogService.INTERVAL, 0) + " ms");
			}
		}
	}
}
