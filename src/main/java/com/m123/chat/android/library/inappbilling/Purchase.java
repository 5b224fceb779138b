package com.m123.chat.android.library.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service returns it: its JSON data and the signature of that data.
 */
public class Purchase {

	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Kept verbatim because the signature is over this exact text; re-serialising the parsed
		// JSON could change it.
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// sku and token are null when their keys are absent; a malformed string throws
		// JSONException instead.
		this.sku = json.optString("productId", null);
		this.token = json.optString("purchaseToken", null);
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
