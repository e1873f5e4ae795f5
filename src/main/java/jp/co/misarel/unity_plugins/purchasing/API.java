package jp.co.misarel.unity_plugins.purchasing;

/**
 * Entry points called from Unity. Only one flow runs at a time, tracked by the PurchaseHelper
 * singleton. Results reach the named game object through the method names given to each Callback.
 */
public class API {
	/*
	 * return value:
	 * - true: calling succeeded, it's OK to wait for intend to close
	 * - false: calling failed, you should not wait for result
	 */
	public boolean purchase(String receiverGameObject, String productId, String payload) {
		// A live helper means a purchase or unpaid query is still in progress, so finish() must be
		// called before starting another one.
		if(PurchaseHelper.getInstance() != null) {
			return false;
		}

		try {
			PurchaseHelper.create();
			
			PurchaseHelper.Callback onSetUpFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedSetUp");
			PurchaseHelper.Callback onQueryInventoryFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedQueryInventory");
			PurchaseHelper.Callback onPurchaseFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedPurchase");
			PurchaseHelper.Callback onPurchaseSucceeded = 
				new PurchaseHelper.Callback(receiverGameObject, "OnSucceededPurchase");
			PurchaseHelper.Callback onConsumeFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedConsume");
			PurchaseHelper.Callback onConsumeSucceeded = 
				new PurchaseHelper.Callback(receiverGameObject, "OnSucceededConsume");

			PurchaseHelper.getInstance().setUp(payload, productId, onSetUpFailed, 
				onQueryInventoryFailed, onPurchaseFailed, onPurchaseSucceeded,
				onConsumeFailed, onConsumeSucceeded);
		} catch(IllegalStateException e) {
			// Clearing the singleton here lets the next purchase or unpaidList call create a fresh
			// helper instead of being refused.
			PurchaseHelper.destroy();
			return false;
		}

		return true;
	}

	/*
	 * return value:
	 * - true: calling succeeded, it's OK to wait for callback
	 * - false: calling failed, you should not wait for result
	 */
	public boolean consume(String productId) {
		// consume works on the helper left by purchase or unpaidList, so after finish() it is
		// refused.
		if(PurchaseHelper.getInstance() == null) {
			return false;
		}

		PurchaseHelper.getInstance().consume(productId);

		return true;
	}

	/*
	 * return value:
	 * - true: calling succeeded, it's OK to wait for callback
	 * - false: calling failed, you should not wait for callback
	 */
	public boolean unpaidList(String receiverGameObject) {
		if(PurchaseHelper.getInstance() != null) {
			return false;
		}

		try {
			PurchaseHelper.create();
			
			PurchaseHelper.Callback onSetUpFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedSetUp");
			PurchaseHelper.Callback onQueryInventoryFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedQueryInventory");
			PurchaseHelper.Callback onPurchaseFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedPurchase");
			PurchaseHelper.Callback onPurchaseSucceeded = 
				new PurchaseHelper.Callback(receiverGameObject, "OnSucceededPurchase");
			PurchaseHelper.Callback onConsumeFailed = 
				new PurchaseHelper.Callback(receiverGameObject, "OnFailedConsume");
			PurchaseHelper.Callback onConsumeSucceeded = 
				new PurchaseHelper.Callback(receiverGameObject, "OnSucceededConsume");
			PurchaseHelper.Callback onUnpaidComplete =
				new PurchaseHelper.Callback(receiverGameObject, "OnUnpaidComplete");

			PurchaseHelper.getInstance().unpaidPurchase(
							onSetUpFailed, 
							onQueryInventoryFailed, 
							onPurchaseFailed, 
							onPurchaseSucceeded,
							onConsumeFailed, 
							onConsumeSucceeded, 
							onUnpaidComplete);
		} catch(IllegalStateException e) {
			PurchaseHelper.destroy();
			return false;
		}

		return true;
	}

	/**
	 * Call this once a flow is done; until then purchase and unpaidList return false.
	 */
	public void finish() {
		PurchaseHelper.destroy();
	}
}
