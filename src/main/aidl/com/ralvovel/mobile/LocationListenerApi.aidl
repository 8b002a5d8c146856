package com.ralvovel.mobile;

import com.ralvovel.mobile.LocationListener;
import com.ralvovel.mobile.LocationResult;

interface LocationListenerApi {
	LocationResult getLatestLocationResult();
	void addListener(LocationListener l);
	void removeListener(LocationListener l);
	void setVariables(int interval, int reload);
	void registerGPS();
	void unregisterGPS();
}
