/*
 * Dispatches events by type to listeners kept in a Hashtable of Vectors, one Vector per event type
 * made on its first lookup. Registration drops null and already registered listeners, so a
 * listener is called at most once per fired event.
 */
package com.elrilor.ad.mobile.sdk.managers;

import com.elrilor.ad.mobile.sdk.OXMEvent;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventListener;
import com.elrilor.ad.mobile.sdk.interfaces.OXMEventsManager;

import java.util.Hashtable;
import java.util.Vector;

class OXMEventsManagerImpl implements OXMEventsManager {

	private Hashtable<OXMEvent.OXMEventType, Vector<OXMEventListener>> mListeners = new Hashtable<OXMEvent.OXMEventType, Vector<OXMEventListener>>();

	/**
	 * Synchronized so two threads asking for a new type cannot each put a separate Vector and lose
	 * one's registrations.
	 */
	private synchronized Vector<OXMEventListener> getListeners(OXMEvent.OXMEventType type) {
		if (!mListeners.containsKey(type)) {
			mListeners.put(type, new Vector<OXMEventListener>());
		}
		return mListeners.get(type);
	}

	@Override
	public void registerEventListener(OXMEvent.OXMEventType type, OXMEventListener listener) {
		// Dropping null here means fireEvent never has to guard against calling onPerform on null.
		if (listener != null && !getListeners(type).contains(listener)) {
			getListeners(type).add(listener);
		}
	}

	@Override
	public void unregisterEventListener(OXMEvent.OXMEventType type, OXMEventListener listener) {
		// Removing an unknown listener does nothing, though it still creates an empty Vector for a
		// type never seen before.
		getListeners(type).remove(listener);
	}

	@Override
	public void fireEvent(OXMEvent event) {
		// A copy, so that a listener may unregister itself while it is called.
		for (Object listener : getListeners(event.getType()).toArray()) {
			((OXMEventListener) listener).onPerform(event);
		}
	}
}
