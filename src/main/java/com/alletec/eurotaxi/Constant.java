/*
 * Global debug switch; when true, DBAdapter's open and close log to Logcat.
 */
package com.alletec.eurotaxi;

public class Constant {	
	public static boolean DEBUG=false;
	
}
