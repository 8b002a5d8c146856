package com.elrilor.ad.mobile.sdk.errors;

/**
 * The Android version is older than the SDK supports (Android 2.2, API 8).
 */
public class OXMAndroidSDKVersionNotSupported extends OXMError {

	private static final long serialVersionUID = 1L;

	public OXMAndroidSDKVersionNotSupported() {
		// Thrown by OXMAdBaseController's constructor when SDK_INT is below 8.
		super("Android SDK version is not supported, 2.2 (API 8) or newer is needed");
	}
}
