/*
 * Data record for a site, keyed by contract and carrying a description; toString gives "contract -
 * description".
 */
package com.draterio.scanit.cloud;

import com.draterio.apputils.CloudResource;

public class Site extends CloudResource{

	public String contract;
	public String description;	
	
	public String toString() {
		return contract + " - " + description; 
	} 	
	
	public String getContract() {
		return contract;
	}	
	
	public String getDescription() {
		return description;
	}	
	
}
