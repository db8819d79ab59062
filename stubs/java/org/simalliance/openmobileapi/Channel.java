/*
 * Stand-in for the Open Mobile API's Channel: a logical channel to the selected applet, which
 * hands each APDU to the card and returns its response, status word included.
 */
package org.simalliance.openmobileapi;

import com.ixlelin.sceptre.stubs.SimCard;

import java.io.IOException;

public class Channel {

	private final SimCard card;
	private boolean closed = false;

	Channel(SimCard card) {
		this.card = card;
	}

	public byte[] transmit(byte[] command) throws IOException {
		if (closed) {
			throw new IllegalStateException("Channel is closed");
		}
		return card.transmit(command);
	}

	public void close() {
		closed = true;
	}
}
