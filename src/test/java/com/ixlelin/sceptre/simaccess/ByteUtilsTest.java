/*
 * Checks the hex-string conversions and the big-endian put and get helpers of ByteUtils.
 */
package com.ixlelin.sceptre.simaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

	@Test
	public void convertsHexStrings() {
		byte[] bytes = { 0x01, (byte) 0xAB, (byte) 0xFF };
		// Parsing accepts either case. Formatting gives upper case with a space between bytes
		// unless another separator is given; the offset form takes 2 bytes from index 1.
		assertArrayEquals(bytes, ByteUtils.hexStrToBytes("01abFF"));
		assertEquals("01 AB FF", ByteUtils.bytesToHexString(bytes));
		assertEquals("01ABFF", ByteUtils.bytesToHexString(bytes, ""));
		assertEquals("AB:FF", ByteUtils.bytesToHexString(bytes, 1, 2, ":"));
	}

	@Test
	public void putsAndGetsBigEndianNumbers() {
		byte[] b = new byte[14];
		// Each put returns the offset just after what it wrote: 0+2, 2+4, then 6+8, filling all 14
		// bytes.
		assertEquals(2, ByteUtils.putShort(0x9000, b, 0));
		assertEquals(6, ByteUtils.putInt(0xC0A80001, b, 2));
		assertEquals(14, ByteUtils.putLong(0x0102030405060708L, b, 6));
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00, (byte) 0xC0, (byte) 0xA8, 0x00, 0x01 },
				java.util.Arrays.copyOf(b, 6));

		assertEquals(0x9000, ByteUtils.getShort(b, 0));
		assertEquals(0xC0A80001, ByteUtils.getInt(b, 2, 4));
		// A length of 1 reads only the byte at index 2, giving the positive 0xC0.
		assertEquals(0xC0, ByteUtils.getInt(b, 2, 1));
		assertEquals(0x0102030405060708L, ByteUtils.getLong(b, 6, 8));
	}
}
