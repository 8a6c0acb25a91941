package com.draterio.apputils;

/**
 * Communication with the cloud fails due to incompatibilities between cloud version and application version. 
 */
public class AppVersionException extends CloudException {
	
	private static final long serialVersionUID = -2743690900388629737L;
	
	public AppVersionException() {
	}

	public AppVersionException(String detailMessage) {
		super(detailMessage);
	}

	public AppVersionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * This is the only constructor whose cause is also returned by getInternalCause(); the others
	 * leave it null.
	 */
	public AppVersionException(Throwable throwable) {
		super(throwable);
	}
}
