/*
 * Stand-in for the SIM card and the Sceptre applet on it (a device). It keeps the applet's state
 * for each app index, answers the commands that the library sends, and checks unlock tokens with
 * the key it shares with the Authenticator Gateway. Its config points at the gateway through the
 * address it is given. The host puts it in a reader of the Open Mobile API stand-in, or in the
 * slot of the TelephonyManager shadow.
 */
package com.ixlelin.sceptre.stubs;

import com.ixlelin.sceptre.simaccess.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimCard {

	public static final String APPLET_AID = "556E696265616D0000000000B1000100";

	private static final int SIM_REGISTERED = 0x08;
	private static final int HANDSET_REGISTERED = 0x10;
	private static final int TOKEN_VERIFIED = 0x20;
	private static final int SIM_UNLOCKED = 0x40;
	private static final int SERVER_ERROR = 0x80;

	private final byte[] iccId;
	private final byte[] key;
	private final byte[] config;
	private final List<String> labels = new ArrayList<String>();
	private final int[] states = new int[256];
	private boolean statusRead = false;
	private boolean appletInstalled = true;
	private int serverError = 0;
	private byte[] pending = null;

	/**
	 * @param iccId the card's ICCID
	 * @param key the key the card shares with the gateway
	 * @param gateway the setting that points the config at the gateway
	 * @param interval the keep-alive interval: nibble-swapped BCD, seconds, then minutes, then hours
	 */
	public SimCard(byte[] iccId, byte[] key, InetSocketAddress gateway, byte... interval) {
		this.iccId = iccId;
		this.key = key;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iccId.length);
		out.write(iccId, 0, iccId.length);
		byte[] address = gateway.getAddress().getAddress();
		out.write(address.length);	// 4 octets, one byte each
		out.write(address, 0, address.length);
		out.write(0);
		out.write(gateway.getPort() >> 8);
		out.write(gateway.getPort());
		out.write(interval.length);
		out.write(interval, 0, interval.length);
		config = out.toByteArray();
	}

	/** Whether a logical channel to this AID finds an applet. */
	public boolean select(byte[] aid) {
		return appletInstalled && Arrays.equals(aid, ByteUtils.hexStrToBytes(APPLET_AID));
	}

	/** Runs one command APDU; returns the response data followed by the status word. */
	public synchronized byte[] transmit(byte[] apdu) {
		int ins = apdu[1] & 0xFF;
		int index = apdu[2] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];

		if (apdu[0] == 0x00 && ins == 0xC0 && pending != null) {	// GET RESPONSE
			byte[] response = pending;
			pending = null;
			return respond(response, 0x9000);
		}
		pending = null;
		if (apdu[0] != (byte) 0x80) {
			return respond(new byte[0], 0x6D00);
		}
		switch (ins) {
		case 0xAC:	// the app's index, by its label
			String label = new String(data, StandardCharsets.UTF_8);
			if (!labels.contains(label)) {
				labels.add(label);
			}
			return later(new byte[] { (byte) labels.indexOf(label) });
		case 0xA6:	// the applet state; the SIM is registered on the network after the first read
			int state = states[index] | serverError | (statusRead ? SIM_REGISTERED : 0);
			statusRead = true;
			return respond(new byte[] { (byte) state }, 0x9000);
		case 0xAA:
			return respond(config, 0x9000);
		case 0xA0:	// register the handset, with a random salt
			states[index] |= HANDSET_REGISTERED;
			return later(config);
		case 0xA2:	// verify the unlock token
			if (!Arrays.equals(data, AuthenticatorGateway.token(key, iccId, index))) {
				return respond(new byte[0], 0x6982);
			}
			states[index] |= TOKEN_VERIFIED | SIM_UNLOCKED;
			return respond(new byte[0], 0x9000);
		default:
			return respond(new byte[0], 0x6D00);
		}
	}

	/** Drops every verified token, as the SIM does when the interval runs out. */
	public synchronized void dropToken() {
		for (int i = 0; i < states.length; i++) {
			states[i] &= ~(TOKEN_VERIFIED | SIM_UNLOCKED);
		}
	}

	/** Sets the server-error bit in the applet state. */
	public synchronized void serverError() {
		serverError = SERVER_ERROR;
	}

	/** Removes the applet from the card. */
	public synchronized void deleteApplet() {
		appletInstalled = false;
	}

	/** Keeps the response for GET RESPONSE and answers 61 xx. */
	private byte[] later(byte[] response) {
		pending = response;
		return new byte[] { 0x61, (byte) response.length };
	}

	private static byte[] respond(byte[] data, int statusWord) {
		byte[] response = Arrays.copyOf(data, data.length + 2);
		ByteUtils.putShort(statusWord, response, data.length);
		return response;
	}
}
