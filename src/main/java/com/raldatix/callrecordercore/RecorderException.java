/*
 * Checked exception for recorder errors, with the usual empty, message and cause constructors.
 */
package com.raldatix.callrecordercore;

/**
 * Custom exception class
 */
public class RecorderException extends Exception {

	public RecorderException() {
		super();
	}
	
	public RecorderException(String msg) {
		super(msg);
	}
	
	public RecorderException(Throwable t) {
		super(t);
	}
}
