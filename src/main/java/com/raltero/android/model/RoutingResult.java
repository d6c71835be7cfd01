/*
 * Holds a routing status code and turns it into a short text.
 */
package com.raltero.android.model;

public class RoutingResult {
	private int status;
	private String message;
	
	public String getMessage() {
		// The text comes from status alone; codes outside 0–3, 101 and 102, such as 4, give an
		// empty string.
		switch(status) {
	    case 0:
	    	return "Routig OK";
	    case 1:
	    	return "Failed";
	    case 2:
	    	return "No wind at start or end";
	    case 3:
	    	return "Unreliable result";
	    case 101:
	    	return "GRIB failed";
	    case 102:
	    	return "Polar failed";
	    default:
	        return "";
	    }
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

}
