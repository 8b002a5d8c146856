package com.elrilor.ad.mobile.sdk.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An MRAID calendar event: description, location, summary, start and end.
 */
public class OXMCalendarEvent {

	private String mDescription;
	private String mLocation;
	private String mSummary;
	private long mStart;
	private long mEnd;

	/**
	 * @param json the ad's event; start and end are W3C date-times such as 2026-12-24T10:00:00+01:00
	 * @throws ParseException when start or end is not such a date-time
	 */
	public OXMCalendarEvent(JSONObject json) throws ParseException {
		mDescription = json.optString("description");
		mLocation = json.optString("location");
		mSummary = json.optString("summary");
		// A missing or malformed start throws ParseException.
		mStart = parseDate(json.optString("start"));
		// Without an end, the event ends when it starts.
		mEnd = json.has("end") ? parseDate(json.optString("end")) : mStart;
	}

	private static long parseDate(String date) throws ParseException {
		// SimpleDateFormat's Z expects +hhmm. For example, "...10:00:00+01:00" becomes "...+0100"
		// and "...Z" becomes "+0000". Fractional seconds fail to parse.
		String rfc822Zone = date.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// A new format per call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
		// parsing independent of the device locale.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(rfc822Zone).getTime();
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getSummary() {
		return mSummary;
	}

	/**
	 * @return the start, in milliseconds since the epoch
	 */
	public long getStart() {
		return mStart;
	}

	/**
	 * @return the end, in milliseconds since the epoch
	 */
	public long getEnd() {
		return mEnd;
	}
}
