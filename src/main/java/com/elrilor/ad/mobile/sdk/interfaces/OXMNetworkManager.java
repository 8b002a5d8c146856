package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.OXMAdCallParams;

/**
 * The device's network state.
 */
public interface OXMNetworkManager {

	/**
	 * @return OFFLINE without a connected network, WIFI on Wi-Fi, else CELL
	 */
	public OXMAdCallParams.OXMConnectionType getConnectionType();
}
