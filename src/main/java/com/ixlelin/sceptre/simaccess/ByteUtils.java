/*
 * Converts between hex text and byte arrays, and reads or writes big-endian integers at an offset
 * in a byte array. The put methods return the index just past the bytes written, so calls can be
 * chained to fill one buffer. The get methods read len bytes, most significant first. Of the null
 * checks, only the four-argument hex formatter and the short helpers tolerate a null array.
 */
package com.ixlelin.sceptre.simaccess;

/**
 * Utilities for byte handling.
 */
public class ByteUtils {

	/**
	 * Converts a String of hex pairs in to a byte array.
	 * 
	 * @param hexString String of hex pairs.
	 * @return byte array from hex pairs.
	 */
	public static byte[] hexStrToBytes( String hexString ) {
		final int N = hexString.length();
		byte b[] = new byte[N/2];

		// An odd final character is ignored, because N/2 rounds down.
		for ( int i = 0; i < N/2; i++ ) {
			int j = i*2;
			b[i] = (byte)Integer.parseInt( hexString.substring(j,j+2), 16);
		}
		return b;
	}
	
	
	public static final String bytesToHexString( byte[] array ) {
		return bytesToHexString( array, 0, array.length, " " );
	}
	
	public static final String bytesToHexString( byte[] array, String separator ) {
		return bytesToHexString( array, 0, array.length, separator );
	}
	
	public static final String bytesToHexString( byte[] array, int i, int n, String separator ) {
		StringBuffer sb = new StringBuffer();
		String s;
		if ( array == null ) return "";
		for ( int k = 0; k < n; k++ ) {
	        // The mask stops sign extension, so byte -1 gives "FF" rather than "FFFFFFFF"; 0x0A
	        // gives "A" and is padded to "0A".
	        s = Integer.toHexString( 0xff & array[i+k] ).toUpperCase();
	        if ( s.length() == 1 ) {
	        	sb.append("0");
	        }
	        sb.append( s );
    		if ( k < (n - 1) ) {
        		sb.append( separator );    			
    		}
		}
		return sb.toString();
	}
 	
	public static final int getShort( byte[] array, int i ) {
		if (array == null) return 0;
		// For example, {0x90, 0x00} gives 0x9000, which is 36864.
		return ((array[i] << 8) & 0xFF00) + (array[i+1] & 0xFF);
	}
	
	public static final int putShort( int value, byte[] array, int i ) {
		if ( array == null ) return( i );
		array[i++] = (byte)(0xFF & ((value >> 8) & 0xFF));
		array[i++] = (byte)(0xFF & (value & 0xFF));
		return( i );
	}
	
	public static  long getLong( byte[] b, int offset, int len ) {
		long accum = 0L;
		int i = offset;
		for ( int shiftBy = 0; shiftBy < len; shiftBy++ ) {
			// Each step shifts left one byte, so {0x01, 0x02} with len 2 gives 258; with len above
			// 8 the earliest bytes are shifted out.
			accum = ( accum << 8 ) + ( b[i++] & 0xffL );
		}
		return accum;
	}
	
	public static int putInt( int value, byte[] b, int offset ) {
		int i = offset;
		for ( int shiftBy = 24; shiftBy >= 0; shiftBy -= 8 ) {
			b[i++] = (byte)( value >>> shiftBy & 0xff );
		}
		return( i );
	}
	
	public static int getInt( byte[] b, int offset, int len ) {
		int accum = 0;
		int i = offset;
		for ( int shiftBy = 0; shiftBy < len; shiftBy++ ) {
			accum = ( accum << 8 ) + ( b[i++] & 0xff );
		}
		return accum;
	}

	public static int putLong( long l, byte[] b, int offset ) {
		int i = offset;
		for ( int shiftBy = 56; shiftBy >= 0; shiftBy -= 8 ) {
			b[i++] = (byte)( (l >>> shiftBy) & 0xffL );
		}
		return( i );
	}
	
}
