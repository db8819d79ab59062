/*
 * Stand-in for the Open Mobile API's Reader: a slot of the device, holding the SIM card stand-in,
 * or nothing.
 */
package org.simalliance.openmobileapi;

import com.ixlelin.sceptre.stubs.SimCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Reader {

	private final String name;
	private final SimCard card;
	private final List<Session> sessions = new ArrayList<Session>();

	/**
	 * @param name the reader's name, such as "SIM1" or "eSE1"
	 * @param card the card in the reader, or null for an empty one
	 */
	public Reader(String name, SimCard card) {
		this.name = name;
		this.card = card;
	}

	public String getName() {
		return name;
	}

	public boolean isSecureElementPresent() {
		return card != null;
	}

	public synchronized Session openSession() throws IOException {
		if (card == null) {
			throw new IOException("No secure element in " + name);
		}
		Session session = new Session(card);
		sessions.add(session);
		return session;
	}

	synchronized void closeSessions() {
		for (Session session : sessions) {
			session.close();
		}
		sessions.clear();
	}
}
