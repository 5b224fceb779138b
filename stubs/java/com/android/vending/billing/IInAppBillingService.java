// Stand-in for Google Play's in-app billing service interface (version 3), which needs the Play Store.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * The calls IabHelper makes on the billing service. Every answer is a response code (0 = OK),
 * given alone or under "RESPONSE_CODE" in the returned bundle.
 */
public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle holds the product ids under "ITEM_ID_LIST"; the answer lists JSON details under "DETAILS_LIST". */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** The answer holds the PendingIntent of the purchase screen under "BUY_INTENT" when the code is 0. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/** The answer lists the owned skus, purchase JSON data and signatures, plus a continuation token. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;
}
