package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.inappbilling.Inventory;
import com.m123.chat.android.library.inappbilling.Purchase;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingUtils {


	/**
	 * The subscription ids configured for this application. An empty id means the product is not
	 * sold, so it is left out.
	 */
	public static List<String> getSubscriptionsSku() {
		List<String> skus = new ArrayList<>();
		// Walks every int from PACKPREMIUM up to OPTIONPUB, so all product constants must lie in
		// that span. A value between them that is no product maps to null and is skipped.
		for (int productStoreConst = Constants.SUBSCRIPTION_PRODUCT_STORE_PACKPREMIUM;
				productStoreConst <= Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONPUB; productStoreConst++) {
			String sku = getProductStoreIdByProductStoreConst(productStoreConst);
			if (!TextUtils.isEmpty(sku)) {
				skus.add(sku);
			}
		}
		return skus;
	}

	/**
	 * Sets the manager's subscription flags from the purchases that the inventory holds.
	 */
	public static void checkUserSubscriptions(Inventory inventory, Manager manager) {
		// Every flag is overwritten, so a subscription missing from the inventory is set to false.
		// A product with an empty id always counts as not subscribed.
		manager.setOptionPremiumSubscribed(isSubscribed(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_PACKPREMIUM));
		manager.setOptionVoiceSubscribed(isSubscribed(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONVOICE));
		manager.setOptionMsgSubscribed(isSubscribed(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG));
		manager.setOptionAdSubscribed(isSubscribed(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONPUB));
	}

	/**
	 * Sets the manager's prices from the product details that the inventory holds. A price the
	 * inventory doesn't know leaves the manager's price as it is.
	 */
	public static void updatePricesSku(Inventory inventory, Manager manager) {
		// Unlike the flags, a price is written only when the inventory has a non-empty one. A
		// failed or partial query never blanks a known price.
		String price = getPrice(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_PACKPREMIUM);
		if (price != null) {
			manager.setPremiumPrice(price);
		}
		price = getPrice(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONVOICE);
		if (price != null) {
			manager.setVoicePrice(price);
		}
		price = getPrice(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG);
		if (price != null) {
			manager.setMsgPrice(price);
		}
		price = getPrice(inventory, Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONPUB);
		if (price != null) {
			manager.setAdPrice(price);
		}
	}

	/**
	 * @return the purchase token of the subscription, or null when the inventory holds no purchase
	 * of it
	 */
	public static String getTokenBySku(Inventory inventory, String sku) {
		// The inventory must not be null.
		Purchase purchase = inventory.getPurchase(sku);
		return purchase != null ? purchase.getToken() : null;
	}

	/**
	 * @return the store id of a Constants.SUBSCRIPTION_PRODUCT_STORE_* product, or null for
	 * another value
	 */
	public static String getProductStoreIdByProductStoreConst(int productStoreConst) {
		// The ids come from string resources and are read again on every call.
		switch (productStoreConst) {
			case Constants.SUBSCRIPTION_PRODUCT_STORE_PACKPREMIUM:
				return ChatApplication.getInstance().getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID);
			case Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONVOICE:
				return ChatApplication.getInstance().getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID);
			case Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONMSG:
				return ChatApplication.getInstance().getString(R.string.OPTIONMSG_SUBSCRIPTION_ID);
			case Constants.SUBSCRIPTION_PRODUCT_STORE_OPTIONPUB:
				return ChatApplication.getInstance().getString(R.string.OPTIONPUB_SUBSCRIPTION_ID);
			default:
				return null;
		}
	}

	private static boolean isSubscribed(Inventory inventory, int productStoreConst) {
		String sku = getProductStoreIdByProductStoreConst(productStoreConst);
		// The empty check runs first, so hasPurchase is never asked about a null or empty id.
		return !TextUtils.isEmpty(sku) && inventory.hasPurchase(sku);
	}

	private static String getPrice(Inventory inventory, int productStoreConst) {
		String sku = getProductStoreIdByProductStoreConst(productStoreConst);
		if (TextUtils.isEmpty(sku)) {
			return null;
		}
		String price = inventory.getPrice(sku);
		// An empty price counts as missing, so updatePricesSku keeps the manager's current price.
		return TextUtils.isEmpty(price) ? null : price;
	}
}
