/*
 * Device stand-in: a Robolectric shadow of TelephonyManager that is the device's side of the
 * logical-channel calls, which Robolectric does not shadow. It opens channels to the applets of
 * the SIM card stand-in in the slot and hands it each APDU. Tests enable it with
 * {@code @Config(shadows = ShadowSimTelephonyManager.class)} and put a card in with insert().
 */
package com.ixlelin.sceptre.stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.ixlelin.sceptre.simaccess.ByteUtils;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowSimTelephonyManager extends ShadowTelephonyManager {

	private SimCard card = null;
	private final Set<Integer> channels = new HashSet<Integer>();
	private int lastChannel = 0;

	/** Puts a card in the slot. */
	public void insert(SimCard card) {
		this.card = card;
	}

	@Implementation
	protected synchronized IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
		if (card == null || !card.select(ByteUtils.hexStrToBytes(aid))) {
			return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
					IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
		}
		channels.add(++lastChannel);
		return new IccOpenLogicalChannelResponse(lastChannel,
				IccOpenLogicalChannelResponse.STATUS_NO_ERROR, new byte[] { (byte) 0x90, 0x00 });
	}

	@Implementation
	protected synchronized String iccTransmitApduLogicalChannel(int channel, int cla, int instruction,
			int p1, int p2, int p3, String data) {
		if (!channels.contains(channel)) {
			return null;
		}
		byte[] payload = data == null ? new byte[0] : ByteUtils.hexStrToBytes(data);
		byte[] apdu = new byte[5 + payload.length];
		apdu[0] = (byte) cla;
		apdu[1] = (byte) instruction;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		apdu[4] = (byte) p3;
		System.arraycopy(payload, 0, apdu, 5, payload.length);
		return ByteUtils.bytesToHexString(card.transmit(apdu), "");
	}

	@Implementation
	protected synchronized boolean iccCloseLogicalChannel(int channel) {
		return channels.remove(channel);
	}
}
