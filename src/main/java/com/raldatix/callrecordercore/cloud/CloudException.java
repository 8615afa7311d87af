/*
 * Checked exception for cloud failures, either bare or wrapping a cause.
 */
package com.raldatix.callrecordercore.cloud;

public class CloudException extends Exception {
	public CloudException(Exception e) {
		super(e);
	}
	public CloudException() { }
}
