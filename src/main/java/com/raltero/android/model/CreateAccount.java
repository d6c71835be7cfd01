/*
 * Holds four strings fixed at construction; with no getters or setters, an instance is only used
 * as a whole value to be serialised.
 */
package com.raltero.android.model;

/**
 * Request body of the create-account service. Every field is set once in the constructor.
 */
public class CreateAccount {

	private final String email;
	private final String password;
	private final String userName;
	private final String locale;

	public CreateAccount(String email, String password, String userName, String locale) {
		this.email = email;
		this.password = password;
		this.userName = userName;
		this.locale = locale;
	}
}
