/*
 * Immutable request values, fixed in the constructor and exposed by no getter.
 */
package com.raltero.android.model;

/**
 * Request body of the Facebook sign-in service. hash is the SHA-256 (lowercase hex) of
 * userId + username + the app's sign-in key + rndKey. Set once in the constructor.
 */
public class SigninUserFacebook {

	private final String username;
	private final String rndKey;
	private final String userId;
	private final String hash;
	private final String deviceId;
	private final String deviceName;
	private final String osVersion;

	/**
	 * All seven parameters are strings, so mixing up their order, for example userId and hash,
	 * still compiles without error.
	 */
	public SigninUserFacebook(String username, String rndKey, String userId, String hash, String deviceId,
			String deviceName, String osVersion) {
		this.username = username;
		this.rndKey = rndKey;
		this.userId = userId;
		this.hash = hash;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.osVersion = osVersion;
	}
}
