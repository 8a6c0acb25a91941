/*
 * Exception for an offline condition, constructed only within this package; the no-argument form
 * uses the message "Offline".
 */
package com.draterio.apputils;

public final class OfflineException extends CloudException
{
	private static final long serialVersionUID = 561619702238428179L;

	OfflineException()
	{
		super("Offline");
	}

	OfflineException(String message)
	{
		super(message);
	}

	OfflineException(String message, Throwable cause)
	{
		super(message, cause);
	}

	OfflineException(Throwable cause)
	{
		super(cause);
	}
}
