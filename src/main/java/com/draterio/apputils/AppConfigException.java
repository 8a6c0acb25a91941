/*
 * Adds nothing to CloudException. Its four constructors forward message and cause unchanged,
 * giving a separate type to catch.
 */
package com.draterio.apputils;

public class AppConfigException extends CloudException {
	private static final long serialVersionUID = 7081202963570368717L;

	public AppConfigException() {
		super();
	}

	public AppConfigException(String message) {
		super(message);
	}

	public AppConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppConfigException(Throwable cause) {
		super(cause);
	}
}
