/*
 * Declares only a callback type whose implementations receive a Location through gotLocation.
 */
package com.ralvovel.mobile;

import android.location.Location;

public class MyLocation {
	public static abstract class MyLocationResult {
		public abstract void gotLocation(Location location);
	}
}
