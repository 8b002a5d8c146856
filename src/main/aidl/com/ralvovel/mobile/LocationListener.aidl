package com.ralvovel.mobile;

interface LocationListener {
	void handleLocationUpdated();
}
