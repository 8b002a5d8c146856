package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.ad.mobile.sdk.entity.OXMCalendarEvent;

import java.io.IOException;

/**
 * The device's identity, permissions and screen.
 */
public interface OXMDeviceManager {

	/**
	 * Takes a manifest permission name. True when this application, or the process calling into
	 * it, holds the permission.
	 */
	public boolean isPermissionGranted(String permission);

	/**
	 * @return the network operator's name
	 */
	public String getCarrier();

	/**
	 * @return the ANDROID_ID
	 */
	public String getDeviceId();

	/**
	 * @return the SHA-1 of the ANDROID_ID
	 */
	public String getODIN1();

	/**
	 * @return a random id made once and kept
	 */
	public String getOpenUDID();

	/**
	 * @return the Wi-Fi MAC address, null when unknown
	 */
	public String getDeviceMacAddress();

	/**
	 * True while the screen is on.
	 */
	public boolean isScreenOn();

	/**
	 * True while the lock screen blocks input.
	 */
	public boolean isScreenLocked();

	/**
	 * @return the screen width in pixels
	 */
	public int getScreenWidth();

	/**
	 * @return the screen height in pixels
	 */
	public int getScreenHeight();

	/**
	 * Opens the calendar application to insert the event.
	 */
	public void createCalendarEvent(OXMCalendarEvent event);

	/**
	 * Downloads the image into the pictures directory.
	 * @throws Exception when it cannot be stored
	 */
	public void storePicture(String url) throws Exception;

	/**
	 * Plays the video in the video player.
	 * @throws IOException when no player takes it
	 */
	public void playVideo(String url) throws IOException;

	/**
	 * True when the device reports the telephony feature, so carrier details can exist at all.
	 */
	public boolean hasTelephony();

	/**
	 * @return true when external storage is mounted and writable
	 */
	public boolean canStorePicture();
}
