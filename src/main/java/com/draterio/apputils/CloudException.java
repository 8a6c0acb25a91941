/*
 * Base exception type for cloud failures that can also hand back the Throwable it wraps.
 */
package com.draterio.apputils;

/**
 * Super class of all cloud exceptions.
 */
public class CloudException extends Exception {

	private static final long serialVersionUID = 3286603210129787085L;
	
	/**
	 * Set only by the single-Throwable constructor; the message-and-throwable constructor leaves
	 * it null even though getCause() returns that throwable.
	 */
	private Throwable internalCause;

	public CloudException() {
	}

	public CloudException(String detailMessage) {
		super(detailMessage);
	}

	public CloudException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CloudException(Throwable throwable) {
		super(throwable);
		internalCause = throwable;
	}
	
	public Throwable getInternalCause() {
		return internalCause;
	}
}
