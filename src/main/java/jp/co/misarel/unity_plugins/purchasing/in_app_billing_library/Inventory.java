/*
 * Holds the purchases a query found, one per sku, in insertion order; IabHelper fills it through
 * the package-private addPurchase.
 */
package jp.co.misarel.unity_plugins.purchasing.in_app_billing_library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases that a query found, by sku.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		// A second purchase with the same sku replaces the first but keeps the first one's
		// position in the order.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
