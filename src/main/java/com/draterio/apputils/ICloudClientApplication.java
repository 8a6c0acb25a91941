package com.draterio.apputils;

/**
 * Implemented by an Application whose identity the cloud client sends with every request.
 */
public interface ICloudClientApplication {

	String getAppName();

	String getAppVersion();

	String getAppID();

	String getOsVersion();

	String getCommsLanguageCode();
}
