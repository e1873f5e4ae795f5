package jp.co.misarel.unity_plugins.purchasing.in_app_billing_library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its JSON and signature, with the sku
 * (productId) and token (purchaseToken) read from the JSON.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
}
