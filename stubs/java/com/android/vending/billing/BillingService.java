// Stand-in for the store's billing service, which can't be had here. It answers as the store does for a user who pays
// nothing: the products a test lists with addProduct have details, nothing is owned and no purchase goes through.
// Tests register it for MainActivity's bind of com.android.vending.billing.InAppBillingService.BIND.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {
	private final LinkedHashMap<String, String> products = new LinkedHashMap<String, String>();

	public void addProduct(String sku, String price, String title, String description) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("price", price).put("title", title).put("description", description).toString());
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) details.add(products.get(sku));
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	// Unpaid: a listed product can't be bought (3, BILLING_UNAVAILABLE); any other is unknown (4, ITEM_UNAVAILABLE).
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return answer(products.containsKey(sku) ? 3 : 4);
	}

	// Nothing is owned, so nothing can be consumed (8, ITEM_NOT_OWNED).
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		return answer;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
