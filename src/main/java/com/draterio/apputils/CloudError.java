package com.draterio.apputils;

/**
 * Error returned by the cloud inside a resource, parsed from its CloudError member.
 */
public class CloudError {

	private String errorText;

	public String getErrorText() {
		return errorText;
	}
}
