package com.ixlelin.sceptre;

/**
 * Generated class for the resources in this library.
 */
public final class R{
	
	public static final class string{
			
		/**
		 * Application name.
		 */
		public static final int app_name = 2131492895;
			
	}

}
