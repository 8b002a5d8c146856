package com.elrilor.ad.mobile.sdk;

/**
 * An event passed through the SDK's events manager: its type, who sent it and what it carries.
 */
public class OXMEvent {

	/**
	 * The kinds of events the SDK fires.
	 */
	public static enum OXMEventType {
		ACTION_HAS_BEGAN, ACTION_HAS_DONE, CLOSE_ACTIVE_INTERNAL_WINDOW,
		CONFIGURATION_CHANGED, INTERSTITIAL_WINDOW_CLOSED, ORIENTATION_PROPERTIES_CHANGED
	}

	/**
	 * These fields are set only by the constructor, so an event does not change after it is fired.
	 */
	private OXMEventType mType;
	private Object mSender;
	/**
	 * The type depends on the event: a Bundle for ORIENTATION_PROPERTIES_CHANGED, a Hashtable for
	 * window closing, an OXMViewOrientation for CONFIGURATION_CHANGED.
	 */
	private Object mArgs;

	/**
	 * @param type the event type
	 * @param sender the object that fires the event
	 * @param args the event's payload, may be null
	 */
	public OXMEvent(OXMEventType type, Object sender, Object args) {
		setType(type);
		setSender(sender);
		setArgs(args);
	}

	/**
	 * @return the event type
	 */
	public OXMEventType getType() {
		return mType;
	}

	private void setType(OXMEventType type) {
		mType = type;
	}

	/**
	 * @return the object that fired the event
	 */
	public Object getSender() {
		return mSender;
	}

	private void setSender(Object sender) {
		mSender = sender;
	}

	/**
	 * @return the event's payload, may be null
	 */
	public Object getArgs() {
		return mArgs;
	}

	private void setArgs(Object args) {
		mArgs = args;
	}
}
