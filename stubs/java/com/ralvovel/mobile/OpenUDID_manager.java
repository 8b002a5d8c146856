// Stands in for the OpenUDID library (OpenUDID_manager), which no registry serves:
// a random id made once and kept in its own preferences.
package com.ralvovel.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static String sOpenUDID = null;

	/**
	 * Sets the id before returning; OpenUDID's sync finishes later, after asking other apps for
	 * theirs.
	 */
	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		sOpenUDID = prefs.getString("openudid", null);
		if (sOpenUDID == null) {
			sOpenUDID = UUID.randomUUID().toString();
			prefs.edit().putString("openudid", sOpenUDID).commit();
		}
	}

	public static synchronized boolean isInitialized() {
		return sOpenUDID != null;
	}

	public static synchronized String getOpenUDID() {
		return sOpenUDID;
	}
}
