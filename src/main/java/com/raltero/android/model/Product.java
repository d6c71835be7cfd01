/*
 * Models a purchasable or downloadable product as mutable fields filled through setters, and
 * derives its purchase status from two string states and a tag list. The status checks compare
 * purchaseState and expireState against fixed strings such as "TRIAL", "PURCHASED" and "EXPIRED",
 * while getTags supplies the tags that mark a product as free, trial or in-app. getPurchaseState
 * and getExpireState turn null into "", so these checks never compare against null. Billing data
 * from the Play Billing library is kept alongside as ProductDetails and an offer token.
 */
package com.raltero.android.model;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public class Product {
	/**
	 * 14 × 24 × 3600 × 1000 is 1,209,600,000 ms; the product is computed in int arithmetic and
	 * still fits below Integer.MAX_VALUE. isInGracePeriod adds it to expireDate.
	 */
	static long TWO_WEEKS_IN_MILLI = 14 * 24 * 3600 * 1000; // 2 weeks in milli
	
	// general info
	private String productId;
	private String inAppPurchaseId;
	private String productGroup;
	private String group;
	private String mainGroup;
	private String specialChartSubGroup;
	private String specialChartGroup;
	private String displayName;
	private String expireState;
	private String purchaseState;
	private List<String> tags;
	
	private String price;
	private ProductDetails productDetails;
	private String offerToken;
	
	private String downloadedPath;
	/**
	 * Milliseconds since the epoch, since isInGracePeriod compares it with
	 * System.currentTimeMillis.
	 */
	private long expireDate;
	private boolean isDownloaded;
	private boolean isInstalled;
	private boolean isReadyToUpdate;
	private String url;

	/**
	 * A product qualifies only when it is tagged "IN-APP-PURCHASE". Then TRIAL, NOT_PURCHASED and
	 * ABOUT_TO_EXPIRE qualify outright, and any other purchase state qualifies only when
	 * expireState is "EXPIRED". Example: PURCHASED with EXPIRED gives true, and PURCHASED with a
	 * null expireState gives false.
	 */
	public boolean canMakePurchase() {
		if (!isInAppPurchase())
			return false;
		if (getPurchaseState().equals("TRIAL") || getPurchaseState().equals("NOT_PURCHASED") || getPurchaseState().equals("ABOUT_TO_EXPIRE"))
			return true;
		return isExpired();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean  result = false;
		// The exact-class check means a subclass instance never compares equal to a Product. Ids
		// are compared ignoring case, so "abc" and "ABC" count as the same product.
		if ((obj != null) && (obj.getClass() == Product.class)) {
			Product product = (Product) obj;
				if (this.productId.equalsIgnoreCase(product.getProductId())) {
					result = true;
				}
		}
		return result;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getDownloadedPath() {
		return downloadedPath;
	}
	
	public long getExpireDate() {
		return expireDate;
	}

	public String getExpireState() {
		if (expireState == null) return "";
		return expireState;
	}
	
	public String getGroup() {
		return group;
	}
	
	public String getInAppPurchaseId() {
		return inAppPurchaseId;
	}

	public String getMainGroup() {
		return mainGroup;
	}

	public String getOfferToken() {
		return offerToken;
	}

	public String getPrice() {
		return price;
	}

	public ProductDetails getProductDetails() {
		return productDetails;
	}
	
	public String getProductGroup() {
		return productGroup;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String getPurchaseState() {
		if (purchaseState == null) return "";
		return purchaseState;
	}

	public String getSpecialChartGroup() {
		return specialChartGroup;
	}

	public String getSpecialChartSubGroup() {
		return specialChartSubGroup;
	}
	
	/**
	 * Created lazily so that isFree, isInAppPurchase and isTrial can call contains without a null
	 * check. After setTags(null), the next call creates a new empty list.
	 */
	public List<String> getTags() {
		if (tags == null) tags = new ArrayList<String>();
		return tags;
	}
	
	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		return productId.hashCode();
	}
	
	/**
	 * Anything not explicitly NOT_PURCHASED or EXPIRED counts as active, so a product whose two
	 * states are both null is active.
	 */
	public boolean isActive() {
		if (getPurchaseState().equals("NOT_PURCHASED")) return false;
		if (getExpireState().equals("EXPIRED")) return false;
		return true;
	}
	
	public boolean isDownloaded() {
		return isDownloaded;
	}
	
	public boolean isExpired() {
		if (expireState == null) return false;
		return (expireState.equals("EXPIRED"));
	}
	
	public boolean isExpiredOrIsAboutToExpire() {
		if ( getExpireState().equals("EXPIRED"))
			return true;
		return false;
	}

	/**
	 * Tag checks use List.contains, so the tag must match exactly, including case.
	 */
	public boolean isFree() {
		return getTags().contains("FREE");
	}
	
	public boolean isInAppPurchase() {
		return (getTags().contains("IN-APP-PURCHASE"));
	}
	
	/**
	 * True until 14 days after expireDate. If expireDate is left at 0, the window ends
	 * 1,209,600,000 ms after the epoch, so the result is false for any current clock.
	 */
	public boolean isInGracePeriod() {
		return System.currentTimeMillis() < (expireDate + TWO_WEEKS_IN_MILLI);
	}

	public boolean isInstalled() {
		return isInstalled;
	}
	
	public boolean isPurchased() {
		return getPurchaseState().equals("PURCHASED");
	}
	
	public boolean isReadyToUpdate() {
		return isReadyToUpdate;
	}

	public boolean isTrial() {
		return getTags().contains("TRIAL");
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	} 
	
	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	
	public void setDownloadedPath(String downloadedPath) {
		this.downloadedPath = downloadedPath;
	}
	
	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}

	public void setExpireState(String expireState) {
		this.expireState = expireState;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	
	public void setInAppPurchaseId(String inAppPurchaseId) {
		this.inAppPurchaseId = inAppPurchaseId;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	public void setMainGroup(String mainGroup) {
		this.mainGroup = mainGroup;
	}

	public void setOfferToken(String offerToken) {
		this.offerToken = offerToken;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setProductDetails(ProductDetails productDetails) {
		this.productDetails = productDetails;
	}

	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPurchaseState(String purchaseState) {
		this.purchaseState = purchaseState;
	}
	
	public void setReadyToUpdate(boolean isReadyToUpdate) {
		this.isReadyToUpdate = isReadyToUpdate;
	}
	
	public void setSpecialChartGroup(String specialChartGroup) {
		this.specialChartGroup = specialChartGroup;
	}

	public void setSpecialChartSubGroup(String specialChartSubGroup) {
		this.specialChartSubGroup = specialChartSubGroup;
	}
	

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	
}
