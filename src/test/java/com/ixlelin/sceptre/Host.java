package com.ixlelin.sceptre;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlelin.sceptre.simaccess.SimConnection;
import com.ixlelin.sceptre.stubs.AuthenticatorGateway;
import com.ixlelin.sceptre.stubs.SimCard;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

/**
 * The host's part of a run: starts the gateway stand-in, inserts a SIM card stand-in that points
 * at it in the device's SIM reader, and marks the device online.
 */
final class Host implements Closeable {

	static final byte[] ICCID = { (byte) 0x98, 0x44, 0x01, 0x10, 0x32, 0x54, 0x76, (byte) 0x98, 0x10, 0x32 };
	static final byte[] KEY = "gateway and SIM key".getBytes();

	final AuthenticatorGateway gateway;
	final SimCard sim;
	final Calls listener = new Calls();

	/** @param interval the SIM's keep-alive interval, as its config holds it */
	Host(byte[] interval) throws IOException {
		gateway = new AuthenticatorGateway(KEY, ICCID);
		sim = new SimCard(ICCID, KEY, gateway.getAddress(), interval);
		insert(new Reader("SIM1", sim));
		online(true);
	}

	/** Puts the readers in the device, and lets SimConnection find them anew. */
	static void insert(Reader... readers) {
		SEService.setReaders(readers);
		try {
			// SimConnection keeps its instance and its service in static fields, across tests.
			for (String name : new String[] { "instance", "seService" }) {
				Field field = SimConnection.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void online(boolean online) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The applet state of the first app on the SIM. */
	int state() {
		return sim.transmit(new byte[] { (byte) 0x80, (byte) 0xA6, 0, 0, 0 })[0] & 0xFF;
	}

	/** The service that the library started. */
	Intent startedService() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No service started");
	}

	/** The job that the library scheduled. */
	JobInfo scheduledJob() throws InterruptedException {
		JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
		for (int i = 0; i < 100; i++) {
			if (!scheduler.getAllPendingJobs().isEmpty()) {
				return scheduler.getAllPendingJobs().get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No job scheduled");
	}

	public void close() throws IOException {
		gateway.close();
	}

	/** A listener that records its calls, in order. */
	static final class Calls extends SceptreListener {

		private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		public void simRegistered() { calls.add("simRegistered"); }

		public void handsetRegistered() { calls.add("handsetRegistered"); }

		public void tokenRetrieved() { calls.add("tokenRetrieved"); }

		public void tokenVerified() { calls.add("tokenVerified"); }

		public void simUnlocked() { calls.add("simUnlocked"); }

		public void simError(SceptreErrors error) { calls.add("simError " + error.name()); }

		/** The next call, once it has come. */
		String next() throws InterruptedException {
			String call = calls.poll(30, TimeUnit.SECONDS);
			if (call == null) {
				throw new AssertionError("No listener call");
			}
			return call;
		}

		/** The calls up to the end of the flow: simUnlocked, or an error. */
		List<String> untilEnd() throws InterruptedException {
			List<String> all = new ArrayList<String>();
			String call;
			do {
				call = next();
				all.add(call);
			} while (!call.equals("simUnlocked") && !call.startsWith("simError"));
			return all;
		}
	}
}
