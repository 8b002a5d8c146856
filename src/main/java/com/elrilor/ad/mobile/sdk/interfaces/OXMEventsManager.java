package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.OXMEvent;

/**
 * Passes events to the listeners registered for their type.
 */
public interface OXMEventsManager {

	/**
	 * A null listener, or one already registered for the type, is ignored.
	 */
	public void registerEventListener(OXMEvent.OXMEventType type, OXMEventListener listener);

	public void unregisterEventListener(OXMEvent.OXMEventType type, OXMEventListener listener);

	/**
	 * Calls each listener registered for the event's type.
	 */
	public void fireEvent(OXMEvent event);
}
