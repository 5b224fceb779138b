/*
 * Connects to the billing service, checks that it supports subscriptions, reads the user's owned
 * subscriptions and their prices, and runs the subscription purchase flow, keeping a purchase only
 * when its signature verifies. startSetup posts connect to the main thread, and connect sets
 * service and setupDone; queryInventory and launchSubscriptionPurchaseFlow then need setupDone
 * true and disposed false. A purchase spans two calls: launchSubscriptionPurchaseFlow stores
 * requestCode and purchaseListener and marks an async operation, and handleActivityResult matches
 * the request code, clears both and reports the outcome. Failures reach callers as IabResult codes
 * through listeners, or as IabException from queryInventory.
 */
package com.m123.chat.android.library.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingServiceHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) for subscriptions: setup, inventory
 * (owned subscriptions and their prices) and the purchase flow. Every purchase is accepted only
 * when its signature verifies against the application's base64 public key.
 */
public class IabHelper {

	/**
	 * Log tag shared by logDebug and logWarn.
	 */
	private static final String TAG = "IabHelper";

	// Response codes of the billing service.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	// Response codes of this helper.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * Reported by checkSetupDone and launchSubscriptionPurchaseFlow when setup has not succeeded
	 * or dispose has been called.
	 */
	public static final int IABHELPER_NOT_READY = -1010;

	/**
	 * Passed to every service call; connect checks support for this version before setupDone
	 * becomes true.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every query and purchase uses this item type, so one-time products are never read or bought
	 * here.
	 */
	private static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the bundles and intents the billing service returns.
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String RESPONSE_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String RESPONSE_DETAILS_LIST = "DETAILS_LIST";
	private static final String REQUEST_ITEM_ID_LIST = "ITEM_ID_LIST";

	private final Context context;
	private final String signatureBase64;
	private boolean debugLogging = false;

	/**
	 * Null until connect succeeds; set back to null when the support check fails or on dispose.
	 */
	private IInAppBillingService service;
	private boolean setupDone = false;
	/**
	 * Once set it stays set, so the posted setup run and all later operations treat the helper as
	 * unusable.
	 */
	private boolean disposed = false;

	/**
	 * The empty string means no operation is in progress; flagStartAsync refuses to start a second
	 * one.
	 */
	private String asyncOperation = "";

	// The purchase flow in progress.
	private int requestCode;
	/**
	 * Non-null only while a purchase flow waits for handleActivityResult, which relies on this to
	 * recognise its own results.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * @param context         the activity or application context
	 * @param base64PublicKey the application's public key (X.509, base64) that purchase signatures
	 *                        are verified against
	 */
	public IabHelper(Context context, String base64PublicKey) {
		// The application context keeps the helper from holding on to the caller's activity.
		this.context = context.getApplicationContext();
		this.signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Connects to the billing service and checks that it supports subscriptions. The listener is
	 * called later on the main thread, as a service connection would be.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Only a setup that has already succeeded blocks another call; a failed setup leaves
		// setupDone false, so startSetup may be called again.
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		// Posting means the listener is never called before startSetup returns, even when called
		// on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A dispose that happens before the posted run executes means connect never runs
				// and the listener is never called.
				if (disposed) {
					return;
				}
				IabResult result = connect();
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		});
	}

	private IabResult connect() {
		service = InAppBillingServiceHolder.getService(context);
		if (service == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// Clearing the service on failure leaves setupDone false, so every operation
				// reports not ready rather than using an unsupported service.
				service = null;
				return new IabResult(response, "Error checking for billing v3 support.");
			}
		} catch (RemoteException e) {
			service = null;
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
		}
		setupDone = true;
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
	}

	/**
	 * A later handleActivityResult returns false because purchaseListener is null, and a later
	 * operation reports IABHELPER_NOT_READY.
	 */
	public void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		disposed = true;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Reads the user's subscriptions and, when querySkuDetails is true, the details (prices) of
	 * moreSkus and of the owned subscriptions. A purchase whose signature fails to verify is left
	 * out of the inventory.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkSetupDone("queryInventory");
		Inventory inventory = new Inventory();
		try {
			// The owned list includes subscriptions that failed verification, so their prices are
			// still requested. Example: owned [a] and moreSkus [a, b] give skus [a, b].
			List<String> ownedSkus = queryPurchases(inventory);
			if (querySkuDetails) {
				List<String> skus = new ArrayList<>(ownedSkus);
				if (moreSkus != null) {
					for (String sku : moreSkus) {
						if (!skus.contains(sku)) {
							skus.add(sku);
						}
					}
				}
				querySkuDetails(inventory, skus);
			}
		} catch (RemoteException e) {
			// IabExceptions thrown by the query helpers pass through unchanged; only these two
			// library exceptions are wrapped.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inventory;
	}

	/** @return every sku the service says is owned, verified or not */
	private List<String> queryPurchases(Inventory inventory) throws RemoteException, JSONException, IabException {
		List<String> ownedSkus = new ArrayList<>();
		String continuationToken = null;
		// The first page is requested with a null token; pages repeat while the service returns a
		// non-empty continuation token.
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> skus = owned.getStringArrayList(RESPONSE_ITEM_LIST);
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_SIGNATURE_LIST);
			if (skus == null || data == null || signatures == null) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases doesn't contain required fields.");
			}
			// Data and signatures are paired by index, stopping at the shorter list. The sku is
			// read from each purchase's JSON, so the item list is only checked for presence. A
			// JSONException from Purchase reaches queryInventory as IABHELPER_BAD_RESPONSE.
			for (int i = 0; i < data.size() && i < signatures.size(); i++) {
				Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				// A purchase without a productId is neither reported as owned nor added to the
				// inventory.
				if (purchase.getSku() != null) {
					ownedSkus.add(purchase.getSku());
				}
				if (purchase.getSku() != null && verifyPurchase(purchase)) {
					inventory.addPurchase(purchase);
				} else {
					logWarn("Purchase signature verification failed, not adding: " + purchase.getSku());
				}
			}
			continuationToken = owned.getString(RESPONSE_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continuationToken));
		return ownedSkus;
	}

	private void querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException, IabException {
		// An empty list skips the service call, leaving the inventory with no prices.
		if (skus.isEmpty()) {
			return;
		}
		Bundle request = new Bundle();
		request.putStringArrayList(REQUEST_ITEM_ID_LIST, new ArrayList<>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, request);
		ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_DETAILS_LIST);
		// A missing detail list is what signals failure; the response code is only consulted then,
		// and an OK code with no list is still a bad response.
		if (detailsList == null) {
			int response = getResponseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			}
			throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
		}
		for (String item : detailsList) {
			JSONObject json = new JSONObject(item);
			// A missing productId or price skips that entry instead of storing a partial one.
			String sku = json.optString("productId", null);
			String price = json.optString("price", null);
			if (sku != null && price != null) {
				inventory.addPrice(sku, price);
			}
		}
	}

	/**
	 * Opens the purchase screen of a subscription. The result arrives in the activity's
	 * onActivityResult, which must hand it to handleActivityResult.
	 */
	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!setupDone || disposed) {
			// Not being ready is reported through the listener rather than thrown, unlike
			// queryInventory.
			notifyPurchase(listener, new IabResult(IABHELPER_NOT_READY, "IAB helper is not set up."), null);
			return;
		}
		// Throws IllegalStateException while another flow is pending; the flag is cleared only by
		// handleActivityResult, flagEndAsync or the failure paths below.
		flagStartAsync("launchPurchaseFlow");
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Each failure path ends the async flag before notifying, so the listener may start a
			// new flow from its callback.
			if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
				flagEndAsync();
				notifyPurchase(listener, new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// Stored before the intent is sent, so handleActivityResult can match the result.
			this.requestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			// The flow never started, so the listener is cleared to keep handleActivityResult from
			// claiming an unrelated result with this request code.
			purchaseListener = null;
			notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			purchaseListener = null;
			notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Ends the purchase flow started with launchSubscriptionPurchaseFlow.
	 *
	 * @return true when the result belonged to that flow, false when the activity should handle it
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request, or one arriving when no flow is pending, is left to the
		// activity.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Clearing the listener and the flag before any notification means each flow notifies at
		// most once, and the listener may launch another flow.
		purchaseListener = null;
		flagEndAsync();

		if (data == null) {
			notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// The code comes from the intent extras; if it is missing, getResponseCode treats it as
		// OK.
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_SIGNATURE);

		// RESULT_OK with an OK code goes on to parse and verify the purchase. RESULT_OK with any
		// other code reports that code, RESULT_CANCELED reports IABHELPER_USER_CANCELLED, and any
		// other result code reports an unknown response.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or signature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, signature);
			} catch (JSONException e) {
				notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// Only a verified purchase reaches the listener; on failure the listener gets a null
			// purchase.
			if (!verifyPurchase(purchase)) {
				notifyPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
				return true;
			}
			notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			notifyPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Marks the asynchronous operation in progress, if any, as ended. */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = "";
	}

	private void flagStartAsync(String operation) {
		// Example: while "launchPurchaseFlow" is pending, a second launch throws before any
		// service call.
		if (!asyncOperation.isEmpty()) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
	}

	private void checkSetupDone(String operation) throws IabException {
		if (!setupDone || disposed) {
			throw new IabException(IABHELPER_NOT_READY, "IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		logDebug("Purchase finished: " + result);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * A null bundle or absent code gives 0. Integer 7 gives 7, and Long 7 is narrowed to 7; any
	 * other type gives BILLING_RESPONSE_RESULT_ERROR (6).
	 */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
		if (code == null) {
			// The service leaves the code out when it is OK.
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (code instanceof Integer) {
			return (Integer) code;
		}
		if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		return BILLING_RESPONSE_RESULT_ERROR;
	}

	/**
	 * Checks the purchase's signature (SHA1withRSA over its JSON data) against the application's
	 * public key. An empty key or signature never verifies.
	 */
	private boolean verifyPurchase(Purchase purchase) {
		// With no key, no signature or no JSON, the method returns false without touching the
		// crypto classes.
		if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(purchase.getSignature())
				|| purchase.getOriginalJson() == null) {
			return false;
		}
		try {
			// The key is decoded and rebuilt on each call; the signature covers the exact JSON
			// text as received, encoded as UTF-8.
			byte[] keyBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			logWarn("Signature verification error: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		// Debug messages appear only when enabled; logWarn always logs.
		if (debugLogging) {
			Log.d(TAG, msg);
		}
	}

	private void logWarn(String msg) {
		Log.w(TAG, "In-app billing warning: " + msg);
	}
}
