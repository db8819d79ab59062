/*
 * Stand-in for the Open Mobile API's Session: a connection to the card in a reader, on which
 * logical channels to its applets are opened.
 */
package org.simalliance.openmobileapi;

import com.ixlelin.sceptre.stubs.SimCard;

import java.io.IOException;

public class Session {

	private final SimCard card;
	private boolean closed = false;

	Session(SimCard card) {
		this.card = card;
	}

	/**
	 * Opens a logical channel to the applet with the given AID.
	 *
	 * @return the channel, or null when the card holds no such applet
	 */
	public Channel openLogicalChannel(byte[] aid) throws IOException {
		if (closed) {
			throw new IllegalStateException("Session is closed");
		}
		return card.select(aid) ? new Channel(card) : null;
	}

	public boolean isClosed() {
		return closed;
	}

	void close() {
		closed = true;
	}
}
