/*
 * Checks the keep-alive that follows a first unlock. With a SIM interval under 15 minutes the
 * library starts WatchdogService, and with one of 30 minutes it schedules a periodic job. In each
 * case a check run after the SIM drops its token fetches and verifies a new one.
 */
package com.ixlelin.sceptre;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Looper;

import com.ixlelin.sceptre.watchdog.WatchdogJobService;
import com.ixlelin.sceptre.watchdog.WatchdogService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	/**
	 * dropToken clears only the verified and unlocked bits, so the handset stays registered and
	 * the test expects the calls to begin at tokenRetrieved.
	 */
	private static final List<String> NEW_TOKEN = asList("tokenRetrieved", "tokenVerified", "simUnlocked");

	@Test
	public void watchdogServiceFetchesANewTokenEveryInterval() throws Exception {
		// SimCard reads the interval as nibble-swapped BCD: seconds 00, then minutes 10 read as
		// 01.
		try (Host host = new Host(new byte[] { 0x00, 0x10 })) {	// one minute, less 15 s
			SceptreManager.initialise(RuntimeEnvironment.getApplication(), host.listener);
			// Drains the first unlock's calls, so the later untilEnd sees only those of the check.
			host.listener.untilEnd();
			Intent intent = host.startedService();
			assertEquals(45000L, intent.getLongExtra(WatchdogService.INTERVAL, 0L));
			ServiceController<WatchdogService> service =
					Robolectric.buildService(WatchdogService.class, intent).create().startCommand(0, 1);
			assertTrue(WatchdogService.isRunning());

			host.sim.dropToken();
			// Advancing the main looper by 45 s runs the posted check once; the check runs the
			// flow and posts itself again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));

			assertEquals(NEW_TOKEN, host.listener.untilEnd());
			// 0x78 is SIM_REGISTERED 0x08, HANDSET_REGISTERED 0x10, TOKEN_VERIFIED 0x20 and
			// SIM_UNLOCKED 0x40 together; the registered bit shows because an earlier state read
			// has already happened.
			assertEquals(0x78, host.state());
			service.destroy();
			assertFalse(WatchdogService.isRunning());
		}
	}

	@Test
	public void periodicJobFetchesANewToken() throws Exception {
		try (Host host = new Host(new byte[] { 0x00, 0x03 })) {	// 30 minutes
			SceptreManager.initialise(RuntimeEnvironment.getApplication(), host.listener);
			host.listener.untilEnd();
			JobInfo job = host.scheduledJob();
			assertEquals(12, job.getId());
			assertTrue(job.isPersisted());
			// The test expects a 15-minute period, although the SIM's interval byte 03 reads as 30
			// minutes.
			assertEquals(TimeUnit.MINUTES.toMillis(15), job.getIntervalMillis());
			assertEquals(0, job.getExtras().getInt("AppIndex", -1));

			host.sim.dropToken();
			assertEquals(WatchdogJobService.class.getName(), job.getService().getClassName());
			WatchdogJobService service = Robolectric.buildService(WatchdogJobService.class).create().get();
			// The hand-built JobParameters carries the job's extras, so onStartJob reads AppIndex
			// 0 as the scheduled job holds it.
			service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
					false, false, false, null, null, null));

			assertEquals(NEW_TOKEN, host.listener.untilEnd());
			assertEquals(0x78, host.state());
		}
	}
}
