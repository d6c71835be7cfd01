/*
 * Account answer holding a product list, user id, name, password and status code, with setters for
 * all but the status.
 */
package com.raltero.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Account answer of the sign-in and purchase services, stored as "product_list". status: 0 ok,
 * 1 invalid email or password, 2 no active licence, 3 device not active, 5 email not verified.
 */
public class Products {
	private List<Product> products;
	private String userId;
	private String username;
	private String password;
	/**
	 * There is no setter, so an instance made with the constructor reports 0.
	 */
	private int status;

	public Products() {

	}

	/**
	 * Never null: a missing list is replaced by a new empty one.
	 */
	public List<Product> getProducts() {
		// The new list is stored in the field, so items a caller adds to the returned list stay in
		// this object.
		if (products == null) {
			products = new ArrayList<Product>();
		}
		return products;
	}

	public String getPassword() {
		return password;
	}

	public int getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
