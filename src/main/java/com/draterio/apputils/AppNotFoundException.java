/*
 * Another CloudException subtype with no state of its own. Each constructor forwards its message
 * and cause unchanged to the superclass.
 */
package com.draterio.apputils;

public class AppNotFoundException extends CloudException {
	private static final long serialVersionUID = 6304161265131294456L;

	public AppNotFoundException() {
		super();
	}

	public AppNotFoundException(String message) {
		super(message);
	}

	public AppNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppNotFoundException(Throwable cause) {
		super(cause);
	}
}
