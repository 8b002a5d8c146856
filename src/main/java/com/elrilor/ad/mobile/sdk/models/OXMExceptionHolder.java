package com.elrilor.ad.mobile.sdk.models;

/**
 * A task result that holds the exception its task ran into, if any.
 */
public class OXMExceptionHolder implements OXMExceptionProvider {

	private Exception mException;

	@Override
	public Exception getException() {
		return mException;
	}

	/**
	 * @param exception the exception the task ran into
	 */
	public void setException(Exception exception) {
		// Null means the task ended without an exception.
		mException = exception;
	}
}
