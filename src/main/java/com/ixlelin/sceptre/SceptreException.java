package com.ixlelin.sceptre;

/**
 * A wrapper around SceptreErrors to support reporting errors via Java exceptions.
 */
public class SceptreException extends Exception {

	private static final long serialVersionUID = 0x2aL;
	
	private SceptreErrors error;
	
	/**
	 * The exception's constructor which takes in a Sceptre error type.
	 * 
	 * @param error a Sceptre error type.
	 */
	public SceptreException(SceptreErrors error) {
		super(error.getDescription());
		this.error = error;
	}
	
	/**
	 * Gets the Sceptre error type.
	 * 
	 * @return a Sceptre error type.
	 */
	public SceptreErrors getError() {
		return error;
	}
	
	public SceptreException() {}
	
}
