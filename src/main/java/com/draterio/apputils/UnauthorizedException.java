/*
 * Cloud error for an unauthorized request. Its constructors are package-private, so only this
 * package creates it, and the no-argument form uses the message "Unauthorized".
 */
package com.draterio.apputils;

public class UnauthorizedException extends CloudException {

	private static final long serialVersionUID = -7113002820622985411L;

	UnauthorizedException() {
		super("Unauthorized");
	}
	
	UnauthorizedException(String message) {
		super(message);
	}
	
	UnauthorizedException(String message, Throwable cause) {
		super(message, cause);
	}

	UnauthorizedException(Throwable cause) {
		super(cause);
	}		
}
