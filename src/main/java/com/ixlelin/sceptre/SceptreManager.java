package com.ixlelin.sceptre;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.ixlelin.sceptre.simaccess.ByteUtils;
import com.ixlelin.sceptre.simaccess.SimConnection;
import com.ixlelin.sceptre.watchdog.WatchdogJobService;
import com.ixlelin.sceptre.watchdog.WatchdogService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public final class SceptreManager {
	
	private static final String TAG = "SceptreManager";
	
	private static final int TIMEOUT = 20000; // 20 seconds
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final short UNLOCK_TOKEN_REQ = 0x1101;
	private static final short UNLOCK_TOKEN_RES = 0x1102;
	private static final int MAX_READ_LEN = 256;
	private static final byte HANDSET_REGISTERED = 0x08;
	private static final byte APPLICATION_REGISTERED = 0x10;
	private static final byte TOKEN_VERIFIED = 0x20;
	private static final byte SIM_UNLOCKED = 0x40;
	private static final byte SERVER_ERROR = (byte)0x80;
	
	private static SceptreListener listener = null;
	
	private SimConnection simAccess = null;
	private byte[] iccId = null;
	private String gatewayUrl = null;
	private int port = -1;
	private long interval = 40000L;
	private boolean unlockSent = false;
	private Context context = null;
	private int appIndex = -1;
	private String appName = null;
	
	/**
	 * Private constructor; resolves the application's name.
	 */	
	private SceptreManager(Context context) {
		this.context = context;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo ai;
		try {
		    ai = packageManager.getApplicationInfo( context.getApplicationInfo().packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		    ai = null;
		}
		appName = (String) (ai != null ? packageManager.getApplicationLabel(ai) : "Unknown");
		Log.d(TAG,"!!!!!! App name is: " + appName);
	}
	
	/**
	 * Initialise constructor.
	 * 
	 * @param application 
	 */	
	public static SceptreManager initialise(Application application) {
		return new SceptreManager(application.getApplicationContext());
	}
	
	/**
	 * Initialise constructor.
	 * 
	 * @param application
	 * @param listener
	 */
	public static void initialise(Application application,
			SceptreListener listener) {
		if(listener == null) {
			throw new InvalidParameterException(
					"Must implement a listener for the Sceptre events.");
		}

		SceptreManager su = new SceptreManager(
				application.getApplicationContext());
		su.unlockSim(listener);
	}	
	
	public static synchronized SceptreListener getListener() {
		return listener;
	}
	
	/**
	 * Main flow; unlocks the SIM via communication with the Authenticator Gateway.</br></br>
	 * The work runs on a new background thread, as it waits for states to be reached 
	 * (e.g., SIM registration) and performs network calls. Progress and errors are 
	 * reported via the listener.</br></br>
	 * 
	 * @param aListener Listener to report on progress and errors.
	 */
	public void unlockSim(final SceptreListener aListener){
		
		listener = aListener;
		
		new Thread(new Runnable() {
			public void run() {
				try{
					// Connect to the SIM
					simAccess = SimConnection.initialise(context);
					
					// Get APP index
					if(appIndex == -1) {
						appIndex = getAppIndex();
					}
										
					// Check the SE applet's state
					listener = getListener();
	
					byte state = getSceptreState();
					
					// Register the SIM if not done so already
					if(state < HANDSET_REGISTERED){
						state = waitForSceptreState(HANDSET_REGISTERED);
						if(listener != null){
							listener.simRegistered();
						}
					}
					
					// Get config parameters from SIM
					if (gatewayUrl == null || iccId == null) {
						getConfigParameters();
					}
					
					// Register the mobile handset with the SE applet
					if((state & APPLICATION_REGISTERED) == 0){
						registerHandset();
						state = waitForSceptreState(APPLICATION_REGISTERED);
						if(listener != null){
							listener.handsetRegistered();
						}
					}
					
					// Check if a valid Unlock Token has already been cached 
					if((state & TOKEN_VERIFIED) == 0){
						String token = requestToken();
						if(listener != null){
							listener.tokenRetrieved();
						}
						verifyToken(token);
						if(listener != null){
							listener.tokenVerified();
						}
					}

					if(state < SIM_UNLOCKED){
						waitForSceptreState(SIM_UNLOCKED);
					}
					
					// Report that the SIM has been unlocked
					if(listener != null){
						listener.simUnlocked();
					}
					
					unlockSent = true;
					
					// Start a Watchdog service to periodically validate the unlock token
					startKeepAlive(appIndex);
					
				} catch (SceptreException e){
					Log.d(TAG, "!!!!!!! unlockSim here 6 ");
					e.printStackTrace();
					if(listener != null){
						listener.simError(e.getError());
					}
				}					
			}
		}).start();
	}
	
	/**
	 * Starts the watchdog service, or schedules a periodic job when the interval
	 * is at least 15 minutes.
	 * 
	 * @param index
	 */
	private void startKeepAlive(int index) {
		Log.d(TAG,"<<<<< Interval " + interval);
		
		if (interval < TimeUnit.MINUTES.toMillis(15)) {
			if(!WatchdogService.isRunning()) {
				startWatchdogService();
			}
		} else {
			PersistableBundle extras = new PersistableBundle();
			extras.putInt("AppIndex", index);
			
			ComponentName task = new ComponentName(context, WatchdogJobService.class);
			JobInfo.Builder jobInfoBld = new JobInfo.Builder(12,task)
		        .setPersisted(true)
		        .setPeriodic(TimeUnit.MINUTES.toMillis(15)) // Quarter hourly
		        .setExtras(extras);
			
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		    int result = jobScheduler.schedule(jobInfoBld.build());
		    
		    if (result == JobScheduler.RESULT_SUCCESS) {
		    	Log.d(TAG,"<<<<< Job scheduled!");
		    } else {
		    	Log.d(TAG,"<<<<< Job not scheduled");
		    }			
		}		
	}
	
	/**
	 * Start watchdog service.
	 */
	private void startWatchdogService() {
		Log.d(TAG,"!!!!! Starting Watchdog");
		Intent intentAlarm = new Intent(context, WatchdogService.class);
		intentAlarm.putExtra(WatchdogService.INTERVAL, interval);
		context.startService(intentAlarm);
	}
	
	/**
	 * Gets the APP's unique id for this handset on the SIM
	 * 
	 * @return APP id.
	 * @throws SceptreException
	 */
	private byte getAppIndex() throws SceptreException {
		byte[] response = simAccess.sendApdu(0x80, 0xAC, 0x00, 0x00, appName.getBytes(), 0);
		return response[0];
	}
	
	/**
	 * Returns the current status of the Sceptre SE applet.
	 * 
	 * @return the state of the SCEPTRE applet.
	 * @throws SceptreException
	 */
	private byte getSceptreState() throws SceptreException {
		byte[] response = simAccess.sendApdu(0x80, 0xA6, appIndex, 0x0, null, 0);
		return response[0];
	}
	
	/**
	 * Waits for the Sceptre SE applet to reach the specified state.
	 * 
	 * @param allStates the states to wait for.
	 * @return the state of the applet
	 * @throws SceptreException
	 */
	private byte waitForSceptreState(byte allStates) throws SceptreException {
		byte state = 0;
		
		while(true) {
			try {
				state = getSceptreState();
				boolean isApduValid = ((state & SERVER_ERROR) == 0);
				boolean isStateValid = ((state & allStates) != 0);	
			
				if(isApduValid) {
					if(isStateValid) {
						break;
					}
				}else {
					throw new SceptreException(SceptreErrors.INVALID_TOKEN);
				}
				Log.d(TAG,"Sleep");
				Thread.sleep(60000);
			} catch (InterruptedException e) {

			}
		}
		return state;
	}
	
	/**
	 * Use to initially register the handset with the SDK.
	 * 
	 * @throws SceptreException
	 */
	private void registerHandset() throws SceptreException {
		Log.d(TAG, ">>> registerHandset");
		
		// Generate the random salt
		byte[] randomSalt = new byte[4];
		SecureRandom random = new SecureRandom();
		random.nextBytes(randomSalt);
		
		byte[] response = simAccess.sendApdu(0x80, 0xA0, appIndex, 0x0, randomSalt, 0);
		
		if (response != null && response.length > 0) {
			extractConfigParameters(response);
		}
		Log.d(TAG, "<<< registerHandset");
	}
	
	/**
	 * Gets Gw Host, Gw Port and ICCID from SIM.
	 * 
	 * @throws SceptreException
	 */	
	private void getConfigParameters() throws SceptreException {
		Log.d(TAG, ">>> getConfigParameters");
		byte[] response = simAccess.sendApdu(0x80, 0xAA, appIndex, 0x0, null, 0);
		
		extractConfigParameters(response);
		Log.d(TAG, "<<< getConfigParameters");
	}
	
	/**
	 * Extracts Gw Host, Gw Port, ICCID and Interval from response.
	 * 
	 * @param response
	 */	
	private void extractConfigParameters(byte[] response) {
		int timeIndex = 0;
		int idx = 0;
		
		// ICCID
		int iccIdLen = (response[idx] & 0xFF);
		if(iccId == null) {
			iccId = new byte[iccIdLen];
			System.arraycopy(response, idx+1, iccId, 0, iccIdLen);
		}
		idx += iccIdLen + 1;
		
		// Server address
		int addrLen = (response[idx] & 0xFF);
		if(gatewayUrl == null) {
			int length = addrLen >> 2;		// Upper 6 bits
			gatewayUrl = "";
			for (int i = 0; i < 4; i++) {
				if (length == 1) {
					gatewayUrl = gatewayUrl + Integer.toString(response[++idx] & 0xFF);
				} else {
					gatewayUrl = gatewayUrl + Integer.toString(ByteUtils.getInt(response, (idx+1), length));
					idx += length;
				}
				if (i != 3) {
					gatewayUrl = gatewayUrl + ".";
				} 
			}
			// The port follows one byte after the address
			port = ByteUtils.getShort(response, (idx+2));
			idx += 4;
		} else {
			idx += addrLen + 4;
		}
		
		Log.d(TAG,"<<<<< Response bytes "+ByteUtils.bytesToHexString(response,""));
		
		// Time Interval
		int timeLen = (response[idx] & 0xFF);
		timeIndex = idx + timeLen;
		interval = 0;
		for (int i = 0; i < timeLen; i++) {
			interval *= 60;
			interval += ((response[timeIndex-i] & 0x0F) * 10) + ((response[timeIndex-i] >> 4) & 0x0F);		// BCD representation
		}
		interval -= 15;	// Less 15 seconds padding

		interval *= 1000;		// Convert to milliseconds

	}
	
	/**
	 * Attempts to retrieve a valid Unlock Token from the Authenticator Gateway service.
	 * 
	 * @return a valid Unlock Token.
	 * @throws SceptreException
	 */	
	private String requestToken() throws SceptreException{
		if (gatewayUrl == null || iccId == null) {
			getConfigParameters();
		}

		if(!isOnline()){
			throw new SceptreException(SceptreErrors.NO_NETWORK_CONNECTION);
		}

		Socket socket = null;
		
		try	{
			byte[] request = new byte[8 + iccId.length];
			
			// STX
			request[0] = STX;
			int idx = 1;
			
			// Message Type
			idx = ByteUtils.putShort(UNLOCK_TOKEN_REQ, request, idx);
			
			// Length
			idx = ByteUtils.putShort(iccId.length + 2, request, idx);
			
			// ICCID
			request[idx] = (byte)iccId.length;
			System.arraycopy(iccId, 0, request, idx + 1, iccId.length);
			idx += iccId.length + 1;
			
			// Application Index
			request[idx++] = (byte)appIndex;
			
			// ETX
			request[idx] = ETX;
						
			socket = openConnection(gatewayUrl, port);
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();

			byte[] response = read(socket);

			if(response.length < 7){
				throw new SceptreException(SceptreErrors.INVALID_TOKEN);
			}
			if (response[5] != (byte)0x00) {
				throw new SceptreException(SceptreErrors.INVALID_TOKEN);
			}

			int tokenLen = ByteUtils.getShort(response, 3) - 1;
			if (tokenLen < 0 || tokenLen > response.length - 6) {
				throw new SceptreException(SceptreErrors.INVALID_TOKEN);
			}

			return ByteUtils.bytesToHexString(response, 6, tokenLen, "");
		} catch (IOException e) {
			Log.d(TAG,"Connection exception "+ e.getMessage());
			e.printStackTrace();
			throw new SceptreException(SceptreErrors.NO_NETWORK_CONNECTION);
		} finally {
			if (socket != null) {
				try { socket.close(); } catch (Exception e) {}
			}
		}	
		
	}
	
	private void verifyToken(String token) throws SceptreException{
		Log.d(TAG, "Verify Token: " + token);
		simAccess.sendApdu(0x80, 0xA2, appIndex, 0x0, ByteUtils.hexStrToBytes(token), 0);
	}
	
	
	
	/**
	 * Checks if the handset is online.
	 * 
	 * @return TRUE if device has an network connection.
	 */
	private boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();		
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	
	/**
	 * Opens a socket connection to the Auth Gateway.
	 * 
	 * @return the connected socket
	 * @throws IOException
	 */
	private Socket openConnection(String host, int port) throws IOException{
		 
		 Log.d(TAG,"Sending to " + host + " port " + port);
		 Socket socket = new Socket();
		 socket.setSoTimeout(TIMEOUT);
		 InetSocketAddress endpoint = new InetSocketAddress(host,port);
         Log.d(TAG,"Endpoint " + endpoint.toString());
         socket.connect(endpoint, TIMEOUT);
         Log.d(TAG,"Connected");
		 
		 return socket;
	}
	
	/**
	 * Reads the response from the Auth Gateway, until the whole frame that its length gives is in.
	 * 
	 * @return the bytes of the response
	 * @throws IOException
	 */
	private byte[] read(Socket socket) throws IOException {
		// Read in the response from the gateway
		InputStream in = socket.getInputStream();
		byte[] response = null;
		byte[] buffer = new byte[MAX_READ_LEN];
		int len = 0;
		int count = 0;

		do {
			count = in.read(buffer);
			if (count < 0) {
				throw new IOException("Socket closed");
			}
			if (len == 0) {
				response = new byte[count];
			} else {
				byte[] nuBytes = new byte[len + count];
				System.arraycopy(response, 0, nuBytes, 0, len);
				response = nuBytes;
			}
			System.arraycopy(buffer, 0, response, len, count);
			len += count;
		} while (len < 5 || len < ByteUtils.getShort(response, 3) + 6);

		return response;
	}
		
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizePhrase(model);
		} else {
			return capitalizePhrase(manufacturer) + " " + model;
		}
	}

	private String capitalizePhrase(String phrase) {
		if (phrase == null || phrase.length() == 0) return phrase;
		StringBuilder cappedPhrase = new StringBuilder();
		boolean next = true;
		for (char c : phrase.toCharArray()) {
			if ((next && Character.isLetter(c)) || Character.isWhitespace(c)) {	// Explicitly check for whitespace
				c = Character.toUpperCase(c);
				next = Character.isWhitespace(c);
			}
			cappedPhrase.append(c);
		}
		return cappedPhrase.toString();
	}

}
