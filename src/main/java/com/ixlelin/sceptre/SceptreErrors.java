package com.ixlelin.sceptre;

import android.util.SparseArray;

/**
 * List of the errors that the Sceptre SDK may return via the 
 * SceptreListener.
 */
public enum SceptreErrors {
	INVALID_STATE (0x10,"Platform state is not valid."),
	NO_NETWORK_CONNECTION (0x11,"No network connection."),
	TOKEN_NOT_READY (0x12,"Token not ready."),
	INVALIID_SE_STATUS (0x13,"Applet returned an invalid status."),
	SE_CONNECTION_ERROR (0x14,"Failed to connect to the SIM."),
	SE_NO_READER (0x15,"Failed to detect card reader."),
	SE_NO_CARD (0x16,"Failed to detect card in reader."),
	NO_SEEK_SERVICE (0x17,"Failed to detect SE Service."),
	SE_UNKNOWN_ERROR (0x18,"Unknown error with SE connection."),
	NO_SEEK_API (0x19,"Android version does not support APDU connection."),
	INVLAID_SIM (0x20,"Invalid SIM, applet not found"),
	INVALID_TOKEN (0x21,"Invalid token"),
	NO_SIM_PRESENT (0x23,"SIM not present."),
	INVALID_SIGNATURE (0x24,"Application siigniture invalid."),
	SERVER_ERROR (0x25,"Error reported by server.");
	
	private int value;
	
	private String description;
	
	private static SparseArray<SceptreErrors> sArray = new SparseArray<SceptreErrors>();
    static {
        SceptreErrors[] errors = SceptreErrors.values();
        for(SceptreErrors error: errors){
            sArray.put(error.value,error);
        }
    }

	/**
	 * Sceptre error type's constructor.
	 * 
	 * @param value the integer value of the error.
	 * @param description associated text describing the error.
	 */
	private SceptreErrors(int value, String description){
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Gets the error's integer value.
	 * 
	 * @return the error's integer value.
	 */
	public int getValue(){
		return value;
	}
	
	/**
	 * Gets the error's description.
	 * 
	 * @return the error's description.
	 */
	public String getDescription(){
		return description + "(" + value +")";
	}
}
