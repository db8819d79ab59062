package com.ixlelin.sceptre.simaccess;

import android.content.Context;
import android.os.Build;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixlelin.sceptre.SceptreErrors;
import com.ixlelin.sceptre.SceptreException;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Class providing the transport to the secure element.
 *
 */

public class SimConnection {
	private final static String TAG = "SimConnection";
	private static SimConnection instance = null;
	private static SEService seService = null;
	private static boolean carrierPermission = false;
	/**
	 * SW1 0x61 means more response bytes are waiting; SW2 holds how many.
	 */
	private final byte GET_RESPONSE_REQUIRED = 0x61;
	private Reader cardReader;

	// AID of the applet on the SIM.
	private static final String appletAid = "556E696265616D0000000000B1000100";

	private Channel cardChannel;
	private Session cardSession;


	private Context context;

	/**
	 * Private constructor for SimConnection.
	 *
	 * @param application Application context.
	 */

	private SimConnection( Context application ) {
		// Keeps the application context rather than the caller's one, because the instance lives
		// in a static field.
		context = application.getApplicationContext();
	}

	/**
	 * Getter for the SimConnection instance.
	 * <p><b>If initialise() has not been called first then an INVALID_STATE error will be raised.</b></p>
	 *
	 * @return The SimConnection instance.
	 * @throws SceptreException with code INVALID_STATE.
	 */
	public static synchronized SimConnection getInstance() throws SceptreException {
		// Throws until initialise has run at least once.
		if ( instance == null ) throw new SceptreException( SceptreErrors.INVALID_STATE);
		return( instance );
	}

	/**
	 * Initialisation for SimConnection.
	 *
	 * <p>This method can be called multiple times without consequence.</p>
	 *
	 * @param application Application context.
	 * @return The SimConnection instance.
	 */
	public static synchronized SimConnection initialise( Context application ) {
		if ( instance == null ) {
			instance = new SimConnection( application );
		}
		return( instance );
	}

	/**
	 * Sends an APDU to the secure element and returns the response without the status word.
	 *
	 * @param cla Class
	 * @param ins Instruction
	 * @param p1 Parameter 1
	 * @param p2 Parameter 2
	 * @param data Data payload
	 * @param p3 Parameter 3
	 * @return APDU response
	 * @throws SceptreException Exception if the send fails or the return status shows an error.
	 */
	public synchronized byte[] sendApdu( int cla, int ins, int p1, int p2, byte[] data, int p3 ) throws SceptreException {
		byte[] response;
		Log.d(TAG, ">>> Command:  cla " + Integer.toHexString(cla) + " ins " + Integer.toHexString(ins) + " p1 " + Integer.toHexString(p1) + " p2 " + Integer.toHexString(p2) + " p3 " + Integer.toHexString(p3));
		if ( data != null ) {
			Log.d(TAG, "         data " + ByteUtils.bytesToHexString(data, ""));
		}
		// The path is chosen on every call. Carrier privileges use TelephonyManager; otherwise the
		// Open Mobile API is used.
		if ( hasCarrierPrivileges( context )) {
			response = telephonySendApdu( cla, ins, p1, p2, data, p3 );
		} else {
			response = seekSendApdu( cla, ins, p1, p2, data, p3 );
		}
		Log.d(TAG, "     response " + ByteUtils.bytesToHexString(response, ""));

		// Get and handle responseStatus
		int responseStatus = ByteUtils.getShort( response, response.length - 2 );
		// Both 0x9000 and 0x0000 count as success.
		if ( responseStatus != 0x9000 && responseStatus != 0) {
			throw new SceptreException ( SceptreErrors.INVALIID_SE_STATUS );
		}

		byte[] trimmedResponse = null;
		// A response holding only the status word returns null, not an empty array.
		if ( response.length > 2 ) {
			trimmedResponse = new byte[response.length - 2];
			System.arraycopy(response, 0, trimmedResponse, 0, trimmedResponse.length);
			Log.d(TAG, "     response " + ByteUtils.bytesToHexString(trimmedResponse, ""));
		}
		return( trimmedResponse );
	}

	private byte[] telephonySendApdu( int cla, int ins, int p1, int p2, byte[] data, int p3 ) throws SceptreException {
		TelephonyManager telephonyManager = null;
		Log.d(TAG, ">>> telephonySendApdu");
		int channelId = 0;
		String dataStr = "";
		if ( data != null ) {
			// When data is given, p3 is replaced by its length. The caller's p3 is only sent when
			// data is null.
			p3 = data.length;
			dataStr = ByteUtils.bytesToHexString(data, "");
		}
		String responseStr;
		try {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			IccOpenLogicalChannelResponse channelResponse = telephonyManager.iccOpenLogicalChannel( appletAid, 0 );
			channelId = channelResponse.getChannel();
			responseStr = telephonyManager.iccTransmitApduLogicalChannel( channelId, cla, ins, p1, p2, p3, dataStr );
			Log.d(TAG,"Send channelId " + channelId + " cla " + cla + " ins " + ins + " p1 " + p1 + " p2 " + p2 + " p3 " + p3 + " dataStr " + dataStr );
			byte[] response = null;
			if (responseStr != null) {
				Log.d(TAG, "############ responseStr (1) " + responseStr);
				response = ByteUtils.hexStrToBytes(responseStr);
				byte responseStatus = response[response.length - 2];
				// The command is resent once with 00 prepended and p3 raised by one. Data "0102"
				// with p3 2 becomes "000102" with p3 3.
				if (responseStatus == 0) { // status byte 0x00: resend with a leading 00 data byte
					dataStr = "00" + dataStr;
					p3 = p3 + 1;
					Log.d(TAG,"Send channelId " + channelId + " cla " + cla + " ins " + ins + " p1 " + p1 + " p2 " + p2 + " p3 " + p3 + " newData " + dataStr);
					responseStr = telephonyManager.iccTransmitApduLogicalChannel( channelId, cla, ins, p1, p2, p3, dataStr );
					Log.d(TAG, "############ responseStr (2) " + responseStr);
					response = ByteUtils.hexStrToBytes(responseStr);
				}
			} else {
				throw new SceptreException( SceptreErrors.SE_CONNECTION_ERROR );
			}

			// If SW1 is 0x61 then the actual response has to be fetched with GET RESPONSE.
			byte responseEnd = response[response.length - 2];
			if ( GET_RESPONSE_REQUIRED == responseEnd ) {
				// GET RESPONSE: CLA 00, INS C0, P1 P2 00, and P3 taken from SW2.
				responseStr = telephonyManager.iccTransmitApduLogicalChannel( channelId, 0, 0xc0, 0, 0, response[response.length - 1] & 0xFF, null );
				Log.d(TAG, "############ responseStr (3) " + responseStr );
				response = ByteUtils.hexStrToBytes(responseStr);
			}

			return( response );
		} catch ( Exception ex ) {
			throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
		} finally {
			// A logical channel is opened and closed for every APDU on this path.
			if ( telephonyManager != null ) {
				telephonyManager.iccCloseLogicalChannel(channelId);
			}
			Log.d(TAG, "<<< telephonySendApdu");
		}
	}

	private byte[] seekSendApdu( int cla, int ins, int p1, int p2, byte[] data, int p3 ) throws SceptreException {
		Log.d(TAG, ">>> seekSendApdu");

		byte[] apdu;
		if ( data != null ) {
			// With data the layout is CLA INS P1 P2 Lc data Le, and the trailing Le is left at 0;
			// three data bytes give nine bytes. Without data the fifth byte stays 0.
			apdu = new byte[1 + data.length + 5];
		} else {
			apdu = new byte[5];
		}
		int i = 0;
		apdu[i++] = (byte)cla;
		apdu[i++] = (byte)ins;
		apdu[i++] = (byte)p1;
		apdu[i++] = (byte)p2;
		if ( data != null ) {
			// Lc is a single byte, so data must be at most 255 bytes.
			apdu[i++] = (byte)data.length;                
			System.arraycopy(data, 0, apdu, i, data.length);
		}

		byte[] response = null;

		try {
			openSeekConnection();

			if (cardChannel == null) {
				Log.d(TAG, "%%%% cardChannel is NULL");
			}

			response = cardChannel.transmit( apdu );

			if (response == null) {
				Log.d(TAG, "%%%% response is NULL");
			}

			Log.d(TAG, "%%%% response is: " + ByteUtils.bytesToHexString(response, ""));
			// SW2 of the first response becomes Le of the GET RESPONSE.
			if ( GET_RESPONSE_REQUIRED == response[response.length - 2] ) {
				apdu = new byte[5];
				i = 0;
				apdu[i++] = (byte)0x00; // CLA
				apdu[i++] = (byte)0xc0; // INS
				apdu[i++] = (byte)0x00; // P1
				apdu[i++] = (byte)0x00; // P2
				apdu[i++] = response[response.length - 1]; // Le
				response = cardChannel.transmit( apdu );
				Log.d(TAG, "%%%% response is: " + ByteUtils.bytesToHexString(response, ""));
			}

		} catch ( Exception ex ) {
			// The shared service is shut down and cleared so that the next call binds again.
			if ( seService != null ) {
				seService.shutdown();
			}
			seService = null;
			Log.d(TAG, "EXCEPTION exchange: " + ex.toString());
			// A SceptreException keeps its error (SE_NO_READER, SE_NO_CARD, ...); any other is
			// SE_UNKNOWN_ERROR.
			if ( ex instanceof SceptreException ) {
				throw (SceptreException) ex;
			}
			throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
		} finally {
			// The channel is closed after every exchange, whether it succeeded or failed.
			if ( cardChannel != null ) {
				cardChannel.close();
			}
			Log.d(TAG, "<<< seekSendApdu");
		}

		return( response );
	}

	private void openSeekConnection() throws SceptreException {
		Log.d(TAG, ">>> openSeekConnection");
		try {
			// Reconnects when the service is missing or disconnected, or the session is missing or
			// closed.
			if ( seService == null || cardSession == null ||
					(seService != null && !seService.isConnected()) ||
					(cardSession != null && cardSession.isClosed())) {
				connectToReader();
			}
			// Cleared first so that a failed open leaves null rather than the previous channel.
			cardChannel = null;
			try {
				cardChannel = cardSession.openLogicalChannel( ByteUtils.hexStrToBytes(appletAid) );
				if (cardChannel == null) {
					throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
				} else {
					Log.d(TAG, "!!! openSeekConnection OPENED " + appletAid);
				}
			} catch (SecurityException e) {
				throw new SceptreException( SceptreErrors.INVALID_SIGNATURE );
			} catch (Exception e) {
				throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
			} catch (Error e) {
				throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
			}

		} finally {
			Log.d(TAG, "<<< openSeekConnection");
		}
	}

	private void connectToReader() throws SceptreException {
		Log.d(TAG, ">>> connectToReader");
		try {
			if ( seService == null || !seService.isConnected() ) {
				getSeService();
			} 

			Reader[] readers = seService.getReaders(); 

			// Channel has not been opened yet. Look for the SIM card from all available readers:
			cardReader = null;
			for ( Reader reader : readers ) {
				String rn = reader.getName().toUpperCase();

				// Matches case-insensitively on the name. Readers without a card are skipped. The
				// loop stops at the first matching reader where the applet channel opens; otherwise
				// the last matching reader stays selected, with the session of the last card.
				if ( rn.contains("SIM") || rn.contains("UICC") ) {
					cardReader = reader;
					if ( !reader.isSecureElementPresent() ) {
						continue;
					}
					// Open a session on the card:
					cardSession = reader.openSession();
					// Open and close a channel to the applet to check that it exists.
					cardChannel = cardSession.openLogicalChannel( ByteUtils.hexStrToBytes(appletAid) );
					if (cardChannel != null) {
						cardChannel.close();
						break;
					}
				}
			}
			if ( cardReader == null ) {
				throw new SceptreException( SceptreErrors.SE_NO_READER );
			}

			// check the card present flag:
			if ( !cardReader.isSecureElementPresent() ) {
				throw new SceptreException( SceptreErrors.SE_NO_CARD );
			}

		} catch ( IOException e ) {
			throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
		} finally {
			Log.d(TAG, "<<< connectToReader");
		}
	}

	/**
	 * If the OpenMobileAPI class exists then establish a connection to the Secure Element.
	 * <p>A throw from here can be driven by different possible events:</p>
	 * <p>1.) The SEService class does not exist which is an android OS thing.</p>
	 * <p>2.) The SEService call back is waited on for 2 seconds while establishing a connection to the SE.</p>
	 * <p>3.) A safety check to guard against the service not being set on exit.</p>
	 *
	 * @throws SceptreException if the service is not available or could not be connected.
	 */
	private synchronized void getSeService() throws SceptreException {
		// check that the class we want is present:
		try {
			// Devices without the Open Mobile API classes fail here with NO_SEEK_API.
			Class.forName ("org.simalliance.openmobileapi.SEService");
		} catch (ClassNotFoundException e) {
			throw new SceptreException( SceptreErrors.NO_SEEK_API );
		}
		if (seService != null) {
			if (seService.isConnected()) {
				Log.d(TAG, "<<< getSeService: already serviceConnected");
				return;
			}
		}
		// The API exists; bind to the service and wait for the connection callback.
		final Object lock = new Object();
		// A disconnected service is shut down, then cleared so the wait below can tell whether the
		// callback has delivered a service.
		if ( seService != null ) {
			seService.shutdown();
		}
		seService = null;
		new SEService( context, new SEService.CallBack() {
			public void serviceConnected(SEService service) {
				Log.d(TAG, ">>> serviceConnected");
				// The callback can run on another thread. Setting the field and notifying under
				// the lock keeps the waiter from missing it.
				synchronized ( lock ) {
					if ( service == null )  {
						Log.d("SeConnection", "||| SeConnection: service returned as null.");
					}
					seService = service;
					lock.notifyAll();
				}
				Log.d(TAG, "<<< serviceConnected");
			}
		});
		synchronized ( lock ) {
			try {
				// Checked under the lock so a callback that already ran is not waited for. The
				// wait is capped at 2000 ms.
				if ( seService == null ) {
					lock.wait( 2000 );
				}
			} catch (InterruptedException e) {
				throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
			} finally {
				// A timeout, or a null service from the callback, ends in SE_UNKNOWN_ERROR.
				if ( seService == null ) {
					throw new SceptreException( SceptreErrors.SE_UNKNOWN_ERROR );
				}
			}
		}
	}

	/**
	 *  Check whether the app has carrier privileges.
	 * @param context Context used to get the TelephonyManager.
	 * @return true if the TelephonyManager reports carrier privileges.
	 */
	private boolean hasCarrierPrivileges( Context context ) {
		// Only checked above LOLLIPOP, where TelephonyManager.hasCarrierPrivileges exists. Older
		// devices always use the Open Mobile API path.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
			if( telephonyManager!=null && telephonyManager.hasCarrierPrivileges() ) {
				Log.d(TAG, "!!!!! TelephonyManager indicates app has carrier permissions.");
				carrierPermission = true;
				return( true );
			}
		}
		Log.d(TAG, "!!!!! App does not have carrier permissions.");
		return( false );
	}

}
