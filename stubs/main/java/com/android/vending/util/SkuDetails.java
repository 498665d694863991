/*
 * Stand-in for Google Play billing's sample helper class com.android.vending.util.SkuDetails:
 * a product of the store's catalog and its price text.
 */
package com.android.vending.util;

public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}

	public String toString() {
		return "SkuDetails:" + mSku + " " + mPrice;
	}
}
