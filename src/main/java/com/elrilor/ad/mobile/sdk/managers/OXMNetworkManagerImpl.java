/*
 * Classifies the current connection for ad call parameters by reading the active network's
 * NetworkInfo from ConnectivityManager.
 */
package com.elrilor.ad.mobile.sdk.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrilor.ad.mobile.sdk.OXMAdCallParams;
import com.elrilor.ad.mobile.sdk.interfaces.OXMNetworkManager;

class OXMNetworkManagerImpl implements OXMNetworkManager {

	private Context mContext;

	OXMNetworkManagerImpl(Context context) {
		mContext = context;
	}

	@Override
	public OXMAdCallParams.OXMConnectionType getConnectionType() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Having no active network and having one that is not yet connected both count as OFFLINE.
		if (info == null || !info.isConnected()) {
			return OXMAdCallParams.OXMConnectionType.OFFLINE;
		}
		// Every connected type other than Wi-Fi, Ethernet included, is reported as CELL.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? OXMAdCallParams.OXMConnectionType.WIFI : OXMAdCallParams.OXMConnectionType.CELL;
	}
}
