/*
 * Application class that gives its base class the name "Scan It" and, once base creation has run,
 * makes GMT the default time zone for the whole process.
 */
package com.draterio.scanit;

import com.draterio.apputils.IFSApplication;

import java.util.TimeZone;

public final class ScanItApplication extends IFSApplication {

	public ScanItApplication() {
		
		super("Scan It");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// force GMT as the default timezone
		
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		
	}
	
	@Override
	public void onTerminate() {
		
		super.onTerminate();
	}

}
