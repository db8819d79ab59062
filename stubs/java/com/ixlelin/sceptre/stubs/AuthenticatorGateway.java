/*
 * Stand-in for the Authenticator Gateway: a TCP server on loopback, on a port chosen when it
 * starts. For an ICCID it serves it answers the unlock token derived from the ICCID and the app
 * index with the key it shares with the SIM card (HMAC-SHA256); for any other it answers a
 * refusal.
 */
package com.ixlelin.sceptre.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthenticatorGateway implements Closeable {

	private final byte[] key;
	private final Set<ByteBuffer> served = new HashSet<ByteBuffer>();
	private final ServerSocket server;
	private volatile boolean split = false;

	/**
	 * Starts the gateway.
	 *
	 * @param key the key it shares with the SIM cards
	 * @param iccIds the ICCIDs it serves
	 */
	public AuthenticatorGateway(byte[] key, byte[]... iccIds) throws IOException {
		this.key = key;
		for (byte[] iccId : iccIds) {
			served.add(ByteBuffer.wrap(iccId));
		}
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						answer(socket);
					} catch (IOException e) {
						// The server was closed, or the client went away.
					}
				}
			}
		}, "AuthenticatorGateway");
		thread.setDaemon(true);
		thread.start();
	}

	public InetSocketAddress getAddress() {
		return (InetSocketAddress) server.getLocalSocketAddress();
	}

	/** Sends each answer in two writes, the second after a pause, as a slow network delivers it. */
	public void splitAnswers() {
		split = true;
	}

	/**
	 * Reads {@code 02 | 11 01 | length | n | ICCID | app index | 03} and answers
	 * {@code 02 | 11 02 | token length + 1 | 00 | token | 03}, or a non-zero status when the ICCID
	 * is not served or the frame does not end with 03.
	 */
	private void answer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		in.readFully(new byte[3]);	// STX and the message type
		byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		boolean ended = in.readByte() == 0x03;	// ETX
		byte[] iccId = Arrays.copyOfRange(body, 1, 1 + (body[0] & 0xFF));
		byte[] token = ended && served.contains(ByteBuffer.wrap(iccId))
				? token(key, iccId, body[1 + iccId.length] & 0xFF) : null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x02, 0x11, 0x02 });
		int length = token == null ? 1 : token.length + 1;
		out.write(length >> 8);
		out.write(length);
		out.write(token == null ? 0x01 : 0x00);
		if (token != null) {
			out.write(token);
		}
		out.write(0x03);
		byte[] answer = out.toByteArray();
		int first = split ? 5 : answer.length;
		socket.getOutputStream().write(answer, 0, first);
		if (first < answer.length) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			socket.getOutputStream().write(answer, first, answer.length - first);
		}
	}

	/** The unlock token for an ICCID and an app index. */
	public static byte[] token(byte[] key, byte[] iccId, int appIndex) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(iccId);
			mac.update((byte) appIndex);
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
