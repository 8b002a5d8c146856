package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.OXMEvent;

/**
 * Receives the events it is registered for.
 */
public interface OXMEventListener {

	/**
	 * Called once for each fired event of a registered type.
	 */
	public void onPerform(OXMEvent event);
}
