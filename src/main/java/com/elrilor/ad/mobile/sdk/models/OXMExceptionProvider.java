package com.elrilor.ad.mobile.sdk.models;

/**
 * A result that may carry the exception its task ran into.
 */
public interface OXMExceptionProvider {

	/**
	 * @return the exception, null when there was none
	 */
	Exception getException();
}
