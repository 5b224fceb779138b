package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class FacebookUtils {

	/**
	 * Logs a subscription purchase to Facebook's app events, at the price that the manager holds
	 * for the product (the default price of the advantages screen when the store gave none). A
	 * price that holds no amount logs nothing.
	 */
	public static void trackPurchaseEventLogger(String sku, Manager manager) {
		// With no sku or no manager, nothing is logged.
		if (TextUtils.isEmpty(sku) || manager == null) {
			return;
		}
		// An sku matching none of the four subscription ids gives a null price, so nothing is
		// logged.
		String price = getPriceBySku(sku, manager);
		BigDecimal amount = parseAmount(price);
		if (amount == null) {
			return;
		}
		AppEventsLogger logger = AppEventsLogger.newLogger(ChatApplication.getContext());
		// price is non-empty here, since parseAmount returned an amount.
		logger.logPurchase(amount, parseCurrency(price));
	}

	private static String getPriceBySku(String sku, Manager manager) {
		ChatApplication application = ChatApplication.getInstance();
		String price = null;
		// 0 means no sku matched; a resource id is never 0.
		int defaultPriceId = 0;
		if (sku.equals(application.getString(R.string.PACKPREMIUM_SUBSCRIPTION_ID))) {
			price = manager.getPremiumPrice();
			defaultPriceId = R.string.ppPriceDefault;
		} else if (sku.equals(application.getString(R.string.OPTIONVOICE_SUBSCRIPTION_ID))) {
			price = manager.getVoicePrice();
			defaultPriceId = R.string.voicePriceDefault;
		} else if (sku.equals(application.getString(R.string.OPTIONMSG_SUBSCRIPTION_ID))) {
			price = manager.getMsgPrice();
			defaultPriceId = R.string.tmPriceDefault;
		} else if (sku.equals(application.getString(R.string.OPTIONPUB_SUBSCRIPTION_ID))) {
			price = manager.getAdPrice();
			defaultPriceId = R.string.naPriceDefault;
		}
		// The resource default is used only for a known sku whose price the manager does not hold.
		if (TextUtils.isEmpty(price) && defaultPriceId != 0) {
			price = application.getString(defaultPriceId);
		}
		return price;
	}

	/**
	 * Reads the amount of a store price text such as "4,99 €", "$4.99" or "1 234,50 €".
	 */
	private static BigDecimal parseAmount(String price) {
		if (TextUtils.isEmpty(price)) {
			return null;
		}
		// Keeps digits and separators only, so "1 234,50 €" becomes "1234,50".
		String digits = price.replaceAll("[^0-9.,]", "");
		// The last separator of either kind is the candidate decimal point.
		int decimalSeparator = Math.max(digits.lastIndexOf(','), digits.lastIndexOf('.'));
		// A separator followed by three digits groups thousands; otherwise it marks the decimals.
		if (decimalSeparator >= 0 && digits.length() - decimalSeparator - 1 != 3) {
			// Example: in "1234,50" the comma at index 4 has 7 - 4 - 1 = 2 digits after it, so the
			// text reads 1234.50; "4,99" reads 4.99.
			digits = digits.substring(0, decimalSeparator).replaceAll("[.,]", "") + "." + digits.substring(decimalSeparator + 1);
		} else {
			// Exactly three trailing digits mean thousands: "1,234" reads 1234, and so does
			// "1.234".
			digits = digits.replaceAll("[.,]", "");
		}
		try {
			// Text with no digits gives no amount. "," becomes "." and "€" becomes "".
			return digits.isEmpty() || digits.equals(".") ? null : new BigDecimal(digits);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The currency whose code or symbol the price text holds, else the device's, else the euro.
	 */
	private static Currency parseCurrency(String price) {
		// Codes are tried first, so "EUR 4,99" or "4,99 EUR" matches EUR before any symbol is
		// tried.
		for (Currency currency : Currency.getAvailableCurrencies()) {
			if (price.contains(currency.getCurrencyCode())) {
				return currency;
			}
		}
		// Symbols are tried only for these five currencies, in this order, in both the device
		// locale and the US locale.
		for (String code : new String[] { "EUR", "USD", "GBP", "CHF", "CAD" }) {
			Currency currency = Currency.getInstance(code);
			if (price.contains(currency.getSymbol(Locale.getDefault())) || price.contains(currency.getSymbol(Locale.US))) {
				return currency;
			}
		}
		try {
			// Throws IllegalArgumentException when the default locale has no supported country,
			// such as a language-only locale; the euro is used then.
			return Currency.getInstance(Locale.getDefault());
		} catch (IllegalArgumentException e) {
			return Currency.getInstance("EUR");
		}
	}
}
