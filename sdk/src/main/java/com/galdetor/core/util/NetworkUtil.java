/*
 * Reads the active network's state through ConnectivityManager, but only when the
 * ACCESS_NETWORK_STATE permission is held. Without it, isNetworkConnected reports true and
 * getActiveNetworkTypeName reports null.
 */
package com.galdetor.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    
	public static boolean isNetworkConnected(Context context) {
		try {
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null && ni.isConnected()) {
						return true;
					}
				}

				// The permission is held, but there is no manager or active network, or the
				// network is not connected.
				return false;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		// assume connected when the state cannot be checked
		return true;
	}
	
	/**
	 * Unlike isNetworkConnected, exceptions here reach the caller.
	 */
	public static String getActiveNetworkTypeName(Context context) {
		String result = null;
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					result = ni.getTypeName();
				}
			}
		}
		return result;
	}
}
