package com.bribevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the store sells, from its SKU details JSON.
 */
public class BillingProduct {
	private final String productId;
	private final String type;
	private final String price;
	private final String description;

	/**
	 * getString throws JSONException when any of the four keys is missing, so a product is built
	 * only from complete SKU details.
	 */
	public BillingProduct(JSONObject skuDetails) throws JSONException {
		productId = skuDetails.getString("productId");
		type = skuDetails.getString("type");
		price = skuDetails.getString("price");
		description = skuDetails.getString("description");
	}

	public String getProductId() {
		return productId;
	}

	/** The item type, "subs" or "inapp". */
	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
