/*
 * Data record for a process menu: process id, site, a list of feature names and items as string
 * maps.
 */
package com.draterio.scanit.cloud;

import com.draterio.apputils.CloudResource;

import java.util.HashMap;
import java.util.List;

public class ProcessMenu extends CloudResource{
	public String processid;
	public String site;
	
	public List<String> features;
	
	public List<HashMap<String, String>> items;
}
