package com.ixlelin.sceptre;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.ixlelin.sceptre.stubs.AuthenticatorGateway;
import com.ixlelin.sceptre.stubs.ShadowSimTelephonyManager;
import com.ixlelin.sceptre.stubs.SimCard;

import java.net.InetSocketAddress;
import java.security.InvalidParameterException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.simalliance.openmobileapi.Reader;

@RunWith(RobolectricTestRunner.class)
public class SceptreManagerTest {

	/**
	 * Nibble-swapped BCD as SimCard reads it: seconds 00, then minutes 10 read as 01, so one
	 * minute.
	 */
	private static final byte[] ONE_MINUTE = { 0x00, 0x10 };
	private static final List<String> UNLOCK = asList("simRegistered", "handsetRegistered",
			"tokenRetrieved", "tokenVerified", "simUnlocked");

	private final Application application = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh gateway, a SIM in reader SIM1 and an online device; tearDown
		// closes the gateway's server socket.
		host = new Host(ONE_MINUTE);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void unlocksTheSim() throws Exception {
		SceptreManager.initialise(application, host.listener);

		assertEquals(UNLOCK, host.listener.untilEnd());
		assertEquals(0x78, host.state());
	}

	@Test
	public void unlocksWhenTheGatewayAnswerArrivesInPieces() throws Exception {
		// The gateway then writes the first 5 bytes and the rest 200 ms later, so the flow must
		// keep reading until the whole frame has come.
		host.gateway.splitAnswers();
		SceptreManager.initialise(application, host.listener);

		assertEquals(UNLOCK, host.listener.untilEnd());
	}

	@Test
	@Config(shadows = ShadowSimTelephonyManager.class)
	public void unlocksTheSimThroughCarrierPrivileges() throws Exception {
		Host.insert();	// no Open Mobile API reader: only the TelephonyManager path reaches the SIM
		ShadowSimTelephonyManager telephony = Shadow.extract(application.getSystemService(TelephonyManager.class));
		telephony.setHasCarrierPrivileges(true);
		telephony.insert(host.sim);

		// With no listener given to initialise, the flow is started here through unlockSim.
		SceptreManager.initialise(application).unlockSim(host.listener);

		assertEquals(UNLOCK, host.listener.untilEnd());
		assertEquals(0x78, host.state());
	}

	@Test(expected = InvalidParameterException.class)
	public void needsAListener() {
		// A null listener makes initialise throw.
		SceptreManager.initialise(application, null);
	}

	@Test
	public void reportsEachErrorToTheApp() throws Exception {
		// Every case below shares this one gateway, which serves only Host.ICCID.
		InetSocketAddress gateway = host.gateway.getAddress();

		Host.online(false);
		assertEquals(asList("simRegistered", "handsetRegistered", "simError NO_NETWORK_CONNECTION"),
				unlock(new Reader("SIM1", new SimCard(Host.ICCID, Host.KEY, gateway, ONE_MINUTE))));
		Host.online(true);

		byte[] unknownIccId = { 0x11, 0x22, 0x33 };
		// The gateway answers a non-zero status for an ICCID it does not serve, and the test
		// expects that as INVALID_TOKEN after both registrations.
		assertEquals(asList("simRegistered", "handsetRegistered", "simError INVALID_TOKEN"),
				unlock(new Reader("SIM1", new SimCard(unknownIccId, Host.KEY, gateway, ONE_MINUTE))));

		// The gateway signs the token with Host.KEY, but this card checks it with another key, so
		// verification answers 6982 after tokenRetrieved.
		SimCard otherKey = new SimCard(Host.ICCID, "another key".getBytes(), gateway, ONE_MINUTE);
		assertEquals(asList("simRegistered", "handsetRegistered", "tokenRetrieved", "simError INVALIID_SE_STATUS"),
				unlock(new Reader("SIM1", otherKey)));

		// The card and its applet are sound here; only the reader's name differs from SIM1.
		assertEquals(asList("simError SE_NO_READER"), unlock(new Reader("eSE1", host.sim)));
		// A reader with a null card reports no secure element present.
		assertEquals(asList("simError SE_NO_CARD"), unlock(new Reader("SIM1", null)));

		SimCard noApplet = new SimCard(Host.ICCID, Host.KEY, gateway, ONE_MINUTE);
		// Without the applet, opening a logical channel returns null.
		noApplet.deleteApplet();
		assertEquals(asList("simError SE_UNKNOWN_ERROR"), unlock(new Reader("SIM1", noApplet)));

		SimCard serverError = new SimCard(Host.ICCID, Host.KEY, gateway, ONE_MINUTE);
		serverError.serverError();
		// The server-error bit 0x80 in the applet state ends the flow before any registration
		// call. The reader named UICC is accepted as the SIM, since the error is not SE_NO_READER.
		assertEquals(asList("simError INVALID_TOKEN"), unlock(new Reader("UICC", serverError)));
	}

	/**
	 * Inserting the reader also clears SimConnection's static fields. A fresh Calls keeps each
	 * case's list to its own calls.
	 */
	private List<String> unlock(Reader reader) throws InterruptedException {
		Host.insert(reader);
		Host.Calls calls = new Host.Calls();
		SceptreManager.initialise(application, calls);
		return calls.untilEnd();
	}
}
