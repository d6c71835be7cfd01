/*
 * Holds one device identifier string, set at construction and with no setter.
 */
package com.raltero.android.model;

public class DeviceId 
{
	private String id;

	public DeviceId (String androidDeviceId)
	{
		id = androidDeviceId;
	}
	
	public String getId() 
	{
		return id;
	}
}
