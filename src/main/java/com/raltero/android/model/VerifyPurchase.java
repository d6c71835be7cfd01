/*
 * Immutable holder for the identifiers, signature and token of one purchase, all fixed at
 * construction.
 */
package com.raltero.android.model;

public class VerifyPurchase {

	private final String userId;
	private final String orderId;
	private final String productId;
	private final String signature;
	private final String purchaseToken;
	private final String version;

	/**
	 * Each argument is stored as given, null included, since nothing is checked.
	 */
	public VerifyPurchase(String userId, String orderId, String productId, String signature, String purchaseToken, String version) {
		this.userId = userId;
		this.orderId = orderId;
		this.productId = productId;
		this.signature = signature;
		this.purchaseToken = purchaseToken;
		this.version = version;
	}
}
