package com.m123.chat.android.library.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases and the product prices that IabHelper.queryInventory found, by sku.
 */
public class Inventory {

	/**
	 * Holds only purchases that passed signature verification, one per sku; a later purchase of
	 * the same sku replaces the earlier one.
	 */
	private final Map<String, Purchase> purchases = new HashMap<>();
	private final Map<String, String> prices = new HashMap<>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/** @return the purchase of this sku, or null when the user holds none. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** @return the formatted price of this sku, or null when its details are unknown. */
	public String getPrice(String sku) {
		return prices.get(sku);
	}

	/**
	 * Package-private, so only IabHelper fills an inventory.
	 */
	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	void addPrice(String sku, String price) {
		prices.put(sku, price);
	}
}
