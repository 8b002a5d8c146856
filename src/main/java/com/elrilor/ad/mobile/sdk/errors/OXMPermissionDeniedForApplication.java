package com.elrilor.ad.mobile.sdk.errors;

/**
 * The application lacks a permission the SDK needs.
 */
public class OXMPermissionDeniedForApplication extends OXMError {

	private static final long serialVersionUID = 1L;

	/**
	 * @param permission the missing permission
	 */
	public OXMPermissionDeniedForApplication(String permission) {
		// The permission is appended as given; a null shows as "null".
		super("Permission denied for application: " + permission);
	}
}
