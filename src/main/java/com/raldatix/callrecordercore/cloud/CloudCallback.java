/*
 * Reports how a cloud operation ended: completed, cancelled or failed.
 */
package com.raldatix.callrecordercore.cloud;

public interface CloudCallback {
	public void onCompleted();
	public void onCancelled();
	public void onFailed(String error);
}
