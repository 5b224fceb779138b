// Stand-in for binding Google Play's billing service: hands out a service that answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No Play Store can be bound on these machines, so IabHelper gets its service here. The service
 * holds no purchase, knows no product details, and its purchase screen ends as cancelled by the
 * user. Only a test may give it a purchase, with setPurchaseForTest; the app still verifies the
 * signature of that purchase against its own public key.
 */
public final class InAppBillingServiceHolder {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	/** Purchase JSON data and signature, by sku. */
	private static final Map<String, String[]> purchases = new LinkedHashMap<>();

	private InAppBillingServiceHolder() {
	}

	/** @return the billing service, as binding it would give it. */
	public static IInAppBillingService getService(Context context) {
		return new UnpaidService(context.getApplicationContext());
	}

	/** Test hook: the service then owns this subscription and its purchase screen sells it. */
	public static synchronized void setPurchaseForTest(String sku, String purchaseJson, String signature) {
		purchases.put(sku, new String[] { purchaseJson, signature });
	}

	/** Test hook: forgets the purchases set by setPurchaseForTest. */
	public static synchronized void clearPurchasesForTest() {
		purchases.clear();
	}

	private static synchronized String[] getPurchase(String sku) {
		return purchases.get(sku);
	}

	private static final class UnpaidService implements IInAppBillingService {

		private final Context context;

		UnpaidService(Context context) {
			this.context = context;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			boolean known = "subs".equals(type) || "inapp".equals(type);
			return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			// No store, so no product has details (prices): the app keeps its default prices.
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			String[] purchase = getPurchase(sku);
			// With no purchase set, the answer is code 1 (user cancelled) at once and holds no
			// BUY_INTENT, where Play would show its purchase screen.
			if (purchase == null) {
				answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
				return answer;
			}
			// The purchase screen's answer, which the activity gets back in onActivityResult.
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(context.getPackageName());
			screen.putExtra("RESPONSE_CODE", RESULT_OK);
			screen.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
			screen.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			// Only subscriptions are ever listed. The continuation token is ignored, and none is
			// given back.
			if ("subs".equals(type)) {
				synchronized (InAppBillingServiceHolder.class) {
					for (Map.Entry<String, String[]> entry : purchases.entrySet()) {
						skus.add(entry.getKey());
						data.add(entry.getValue()[0]);
						signatures.add(entry.getValue()[1]);
					}
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}
	}
}
