/*
 * Exposes one name read-only; the class offers no way to set it.
 */
package com.raltero.android.model;

/**
 * Answer of the Facebook user services.
 */
public class FacebookUserResult {
	private String name;

	public String getName() {
		return name;
	}

}
