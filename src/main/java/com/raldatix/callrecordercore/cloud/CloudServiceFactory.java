/*
 * Picks and builds the cloud backend from a type number. That number is stored in default shared
 * preferences under cloud-service-type and in a static cache. getServiceType fills the cache on
 * first use, choosing Dropbox when only a stored Dropbox token exists.
 */
package com.raldatix.callrecordercore.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class CloudServiceFactory {
	/**
	 * -1 means not yet known; being static, a value set through any factory is seen by all.
	 */
	private static int serviceType = -1;
	private Context context;

	public CloudServiceFactory(Context ctx) {
		context = ctx;
	}

	public int getServiceType() {
		if (serviceType < 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.contains("cloud-service-type")) {
				serviceType = prefs.getInt("cloud-service-type", -1);
			} else if (!prefs.getString("dropbox_auth_key", "").equals("")) {
				// Fall back to checking whether a Dropbox token exists
				setServiceType(0);
			}
		}

		return serviceType;
	}

	public void setServiceType(int serviceType) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("cloud-service-type", serviceType);
		// commit writes synchronously, so the stored value is in place before the cache changes.
		editor.commit();
		CloudServiceFactory.serviceType = serviceType;
	}

	public CloudService createCloudService() {
		CloudService instance = null;
		int type = getServiceType();

		// 0 gives Dropbox and 1 Drive; any other number, including -1 when nothing is stored,
		// returns null.
		switch (type) {
			case 0:
				instance = new DropboxService(context);
				break;
			case 1:
				instance = new DriveCloudService(context);
				break;
		}

		return instance != null ? instance : null;
	}
}
