/*
 * Immutable request values fixed in the constructor, with no getters, so the object is only used
 * as a whole when serialised.
 */
package com.raltero.android.model;

/**
 * Request body of the sign-in service: the password travels only as lowercase hex SHA-256 and
 * SHA-1 hashes (both null when signing in by userId alone). Set once in the constructor.
 */
public class SigninUser {

	private final String userId;
	private final String username;
	private final String passwordSha256;
	private final String passwordSha1;
	private final String appVersion;
	private final String deviceId;
	private final String deviceName;
	private final String osVersion;
	private final String language;

	/**
	 * All nine parameters are strings, so passing them in the wrong order still compiles; note
	 * that the SHA-256 hash comes before the SHA-1 hash.
	 */
	public SigninUser(String userId, String username, String passwordSha256, String passwordSha1, String appVersion,
			String deviceId, String deviceName, String osVersion, String language) {
		this.userId = userId;
		this.username = username;
		this.passwordSha256 = passwordSha256;
		this.passwordSha1 = passwordSha1;
		this.appVersion = appVersion;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.osVersion = osVersion;
		this.language = language;
	}
}
