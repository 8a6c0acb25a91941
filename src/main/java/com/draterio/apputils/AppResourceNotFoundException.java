package com.draterio.apputils;

/**
 * Resource has been deleted or moved so it's no longer on the specified address.
 */
public class AppResourceNotFoundException extends CloudException {
	
	private static final long serialVersionUID = 8203218743511196937L;
	
	public AppResourceNotFoundException() {
	}

	public AppResourceNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public AppResourceNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Unlike the other constructors, this passes through CloudException(Throwable), so
	 * getInternalCause() returns the given cause.
	 */
	public AppResourceNotFoundException(Throwable throwable) {
		super(throwable);
	}
}
