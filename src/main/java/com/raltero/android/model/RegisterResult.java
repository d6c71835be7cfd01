/*
 * Exposes three fields read-only; an instance made with new has status 0 and a null user id and
 * error message.
 */
package com.raltero.android.model;

/**
 * Answer of the create-account service. status 0 means created; otherwise errorMessage says why.
 */
public class RegisterResult {
	private int status;
	private String userId;
	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

}
