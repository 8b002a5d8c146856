/*
 * Reports the device's position from the system's last known fix, trying GPS before the network
 * provider, and turns that fix into address fields with a Geocoder lookup. Nothing is cached: each
 * getter asks LocationManager afresh, and each address getter runs its own geocoding and takes
 * only the first match. Any failure, including missing location permission, is logged and reported
 * as null.
 */
package com.elrilor.ad.mobile.sdk.managers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.elrilor.ad.mobile.sdk.OXMUtils;
import com.elrilor.ad.mobile.sdk.interfaces.OXMLocationManager;

import java.util.List;

class OXMLocationManagerImpl implements OXMLocationManager {

	private Context mContext;

	OXMLocationManagerImpl(Context context) {
		mContext = context;
	}

	/**
	 * The last known location from GPS, else from the network; null when none or not allowed.
	 */
	private Location getLastLocation() {
		try {
			LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The network provider is consulted only when GPS has no fix.
			return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			OXMUtils.log(this, e.getMessage());
			return null;
		}
	}

	private Address getAddress() {
		Location location = getLastLocation();
		if (location != null) {
			try {
				// Asks for a single match; a Geocoder without a working backend throws
				// IOException, which the catch below turns into a null address.
				List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					return addresses.get(0);
				}
			} catch (Exception e) {
				OXMUtils.log(this, e.getMessage());
			}
		}
		return null;
	}

	@Override
	public Double getLatitude() {
		Location location = getLastLocation();
		// Boxed to Double so that a missing fix comes back as null rather than 0.0.
		return location != null ? location.getLatitude() : null;
	}

	@Override
	public Double getLongtitude() {
		Location location = getLastLocation();
		return location != null ? location.getLongitude() : null;
	}

	@Override
	public String getCountry() {
		Address address = getAddress();
		// This is the ISO country code, not the country's name.
		return address != null ? address.getCountryCode() : null;
	}

	@Override
	public String getCity() {
		Address address = getAddress();
		return address != null ? address.getLocality() : null;
	}

	@Override
	public String getState() {
		Address address = getAddress();
		return address != null ? address.getAdminArea() : null;
	}

	@Override
	public String getZipCode() {
		Address address = getAddress();
		return address != null ? address.getPostalCode() : null;
	}
}
