package com.ixlelin.sceptre;

import android.util.Log;

/**
 * Listener that Sceptre uses to report on progress of authentication against back-end
 * systems, as well as report errors.
 */
public abstract class SceptreListener {
	private static final String TAG = "SceptreListener";
	
	/**
	 * Listener when the SIM has been registered with the SDK.
	 */
	public void simRegistered(){
		Log.d(TAG, "!!! SIM registered.");
	}
	
	/**
	 * Listener when the handset has been registered with the SDK.
	 */
	public void handsetRegistered(){
		Log.d(TAG, "!!! Handset registered.");
	}
	
	/**
	 * Listener when the token has been successfully been retrieved by the Sceptre SDK
	 * from back-end systems.
	 */
	public void tokenRetrieved(){
		Log.d(TAG, "!!! Token retrieved.");
	}
	
	/**
	 * Listener when the retrieved token has been passed to the SIM for verification.
	 */
	public void tokenVerified(){
		Log.d(TAG, "!!! Token verified.");
	}

	/**
	 * Listener when the Sceptre SDK has successfully authenticated and unlocked the 
	 * SIM.
	 */
	public abstract void simUnlocked();
	
	/**
	 * Listener when Sceptre encounters an error.
	 * 
	 * @param the_error the type of error reported back.
	 */
	public void simError(SceptreErrors the_error){
		Log.d(TAG, "!!! Sceptre error: " + the_error.getDescription());
	}	
}
