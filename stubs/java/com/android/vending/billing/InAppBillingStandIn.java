// Stand-in for the store's in-app billing service (what binding to
// "com.android.vending.billing.InAppBillingService.BIND" reaches on a phone). Billing is an outside
// service, so this answers unpaid: getSkuDetails answers from the product catalogue its host gives
// (addProduct); getPurchases lists only what the host's own addPurchase call set (none otherwise);
// getBuyIntent never completes a purchase: its BUY_INTENT is a broadcast no component receives, so
// starting it leads nowhere and no purchase result ever comes back. Own code.
//
// Under Robolectric the host registers it for the app's bind intent:
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
//       new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), standIn);
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private final List<String[]> purchases = new ArrayList<String[]>();

	public InAppBillingStandIn(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Puts a product in the catalogue, e.g. ("gold_1m", "subs", "$9.99", "Gold", "Gold, 1 month"). */
	public synchronized void addProduct(String productId, String type, String price, String title, String description) throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", type)
				.put("price", price).put("title", title).put("description", description));
	}

	/** Sets a purchase of the given type ("subs"/"inapp") that getPurchases will list. */
	public synchronized void addPurchase(String type, String purchaseData, String signature) {
		purchases.add(new String[] { type, purchaseData, signature });
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = catalogue.get(sku);
			if (product != null && product.optString("type").equals(type)) {
				details.add(product.toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!catalogue.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		Intent nowhere = new Intent("com.android.vending.billing.PURCHASE_NOT_AVAILABLE").setPackage(context.getPackageName());
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(context, 0, nowhere, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : purchases) {
			if (purchase[0].equals(type)) {
				data.add(purchase[1]);
				signatures.add(purchase[2]);
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
