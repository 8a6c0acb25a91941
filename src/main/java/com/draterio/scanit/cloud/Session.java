/*
 * Data record for a capture session: numeric id, config and process ids, process name, status,
 * date, site and activate flag. Each field has a plain getter, and the date and the activate flag
 * are both held as strings.
 */
package com.draterio.scanit.cloud;

import com.draterio.apputils.CloudResource;

public class Session extends CloudResource{
	public int id;
	public String configId;
	public String processId;
	public String processName;
	public String status;
	public String date;
	public String site;	
	public String activate;

	public int getId() {
		return id;
	}
	public String getConfigId() {
		return configId;
	}
	public String getProcessId() {
		return processId;
	}
	public String getProcessName() {
		return processName;
	}
	public String getStatus() {
		return status;
	}
	public String getDate() {
		return date;
	}
	public String getSite() {
		return site;
	}
	public String getActivate() {
		return activate;
	}	
}
