/*
 * Runs one billing session at a time for Unity through a static singleton that create makes and
 * destroy drops. setUp builds an IabHelper and starts its setup. On success it queries the
 * inventory, then either reports an owned product or launches the purchase flow. unpaidPurchase
 * runs the same setup but sends every owned purchase to Unity. consume later uses the last fresh
 * purchase or the queried inventory. Each outcome reaches Unity as a string message through a
 * Callback.
 */
package jp.co.misarel.unity_plugins.purchasing;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.co.misarel.unity_plugins.purchasing.in_app_billing_library.IabHelper;
import jp.co.misarel.unity_plugins.purchasing.in_app_billing_library.IabResult;
import jp.co.misarel.unity_plugins.purchasing.in_app_billing_library.Inventory;
import jp.co.misarel.unity_plugins.purchasing.in_app_billing_library.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper {
	/**
	 * Request code passed to launchPurchaseFlow; the activity's results reach IabHelper through
	 * handleActivityResult.
	 */
	public static final int PURCHASE_REQUEST_CODE = 1113;

	/**
	 * Only setUp sets these two; unpaidPurchase leaves them unchanged.
	 */
	private String mPayload;    //Payload設定
	private String mProductId;  //商品ID

	// IABヘルパー
	private IabHelper mIabHelper;
	
	// インベントリ
	private Inventory mInventory;

	/**
	 * Every listener below reports through these fields, so setUp or unpaidPurchase must fill them
	 * before a listener fires; only unpaidPurchase sets mOnUnpaidComplete.
	 */
	private Callback mOnSucceededPurchase;
	private Callback mOnFailedPurchase;
	private Callback mOnFailedQueryInventory;
	private Callback mOnFailedSetUp;
	private Callback mOnSucceededConsume;
	private Callback mOnFailedConsume;
	private Callback mOnUnpaidComplete;
	/**
	 * Purchase from a fresh flow: it is not in mInventory, so consume checks it first.
	 */
	private Purchase mLastPurchase;

	/**
	 * While this is non-null, API refuses to start another purchase or unpaid-list session.
	 */
	private static PurchaseHelper mInstance;

	/**
	 * Calling create again keeps the existing instance and its state.
	 */
	public static PurchaseHelper create() {
		if (mInstance == null) {
			mInstance = new PurchaseHelper();
		}
		return mInstance;
	}

	/**
	 * After this, the next create builds a new instance with every field empty.
	 */
	public static void destroy() {
		mInstance = null;
	}
	
	public static PurchaseHelper getInstance() {
		return mInstance;
	}

	private PurchaseHelper() {
	}

	public void setUp(String payload, String productId,
		Callback onFailedSetUp, Callback onFailedQueryInventory,
		Callback onFailedPurchase, Callback onSucceededPurchase,
		Callback onFailedConsume, Callback onSucceededConsume) {

        mPayload = payload;
        mProductId = productId;
        mOnFailedSetUp = onFailedSetUp;
		mOnFailedQueryInventory = onFailedQueryInventory;
        mOnFailedPurchase = onFailedPurchase;
        mOnSucceededPurchase = onSucceededPurchase;
        mOnFailedConsume = onFailedConsume;
        mOnSucceededConsume = onSucceededConsume;

		// IabHelperを初期化
		mIabHelper = new IabHelper(UnityPlayer.currentActivity,
							SecurityUtil.getPublicKey());

		// セットアップを開始
		LogUtil.log("Purchase Helper: Setup starting...");
		// Setup finishes asynchronously; the inventory query runs only from this callback.
		mIabHelper.startSetup(
			new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                LogUtil.log("Purchase Helper: Setup finished.");

                // A failed setup ends the chain here; no inventory query or purchase follows.
                if (result.isFailure()) {
					LogUtil.log("Purchase Helper: Setup error!");
					mOnFailedSetUp.execute(result);
                    return;
                }

                LogUtil.log("Purchase Helper: Setup successful.");

				mIabHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}

	/**
	 * Same setup as setUp, but the inventory goes to mUnpaidInventoryPurchase, and the payload and
	 * product id are untouched.
	 */
	public void unpaidPurchase(
		Callback onFailedSetUp, Callback onFailedQueryInventory,
		Callback onFailedPurchase, Callback onSucceededPurchase,
		Callback onFailedConsume, Callback onSucceededConsume, 
		Callback onUnpaidComplete) {

		mOnFailedSetUp = onFailedSetUp;
		mOnFailedQueryInventory = onFailedQueryInventory;
		mOnFailedPurchase = onFailedPurchase;
		mOnSucceededPurchase = onSucceededPurchase;
		mOnFailedConsume = onFailedConsume;
		mOnSucceededConsume = onSucceededConsume;
		mOnUnpaidComplete = onUnpaidComplete;

		LogUtil.log("Purchase Helper: Retry starting...");
		mIabHelper = new IabHelper(UnityPlayer.currentActivity,SecurityUtil.getPublicKey());

		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				LogUtil.log("Purchase Helper: Retry finished.");

				if (result.isFailure()) {
					LogUtil.log("Purchase Helper: Retry error!");
					mOnFailedSetUp.execute(result);
					return;
				}

				LogUtil.log("Purchase Helper: Retry successful.");
				mIabHelper.queryInventoryAsync(mUnpaidInventoryPurchase);
			}
		});
	}

	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = 
		new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory _inventory) {
			// Stored before the result check, so consume later searches whatever inventory object
			// this query delivered.
			mInventory = _inventory;

			LogUtil.log("Purchase Helper: Query inventory finished.");

			if (result.isFailure()) {
				mOnFailedQueryInventory.execute(result);
				return;
			}

			LogUtil.log("Purchase Helper: Query inventory was successful.");

			// An already owned product is reported as a success with isRetry true, and no purchase
			// flow is launched. Unity must then call consume.
			if (mInventory.hasPurchase(mProductId)) {
				try {
					SendPurchaseToUnity(
						mInventory.getPurchase(mProductId), true);
				} catch(JSONException e) {
					mOnFailedQueryInventory.execute(e.toString());
				}
			} else {
				// 未所持の場合は直ちに購入
				mIabHelper.launchPurchaseFlow(
                    UnityPlayer.currentActivity,
					mProductId, PURCHASE_REQUEST_CODE,
					mPurchaseFinishedListener, mPayload);
			}
		}
    };

	private IabHelper.QueryInventoryFinishedListener mUnpaidInventoryPurchase = 
		new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory _inventory) {
			mInventory = _inventory;
			LogUtil.log("Purchase Helper: Query inventory finished.");

			if (result.isFailure()) {
				mOnFailedQueryInventory.execute(result);
				return;
			}

			LogUtil.log("Purchase Helper: Query inventory was successful.");
			try {
				// For an empty inventory this sends "[]" to OnUnpaidComplete.
				SendUnpaidPurchasesToUnity(mInventory.getAllPurchases());
			} catch (JSONException e) {
				mOnFailedQueryInventory.execute(e.toString());
			}
			LogUtil.log("Purchase Helper: Query inventory was completed.");
		}
	};

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = 
		new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.log("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				LogUtil.log("Purchase Helper: Purchase error!");
				// Without a purchase object, the IabResult JSON is sent. With one, its fields are
				// sent without isRetry.
				if(purchase == null) {
					mOnFailedPurchase.execute(result);
				} else {
					try {
						JSONObject obj = new JSONObject();
						obj.put("itemType", purchase.getItemType());
						obj.put("originalJson", purchase.getOriginalJson());
						obj.put("signature", purchase.getSignature());
						mOnFailedPurchase.execute(obj.toString());
					} catch (Exception e) {
						mOnFailedPurchase.execute(e.toString());
					}
				}

				return;
			} else {
				LogUtil.log("Purchase Helper: Purchase successful.");
				try {
					SendPurchaseToUnity(purchase, false);
					// Set only after the success message is built and sent without an exception.
					mLastPurchase = purchase;
				} catch (JSONException e) {
					mOnFailedPurchase.execute(e.toString());
				}
			}
		}
	};

	/**
	 * Example: isRetry false for a fresh purchase gives
	 * {"itemType":…,"originalJson":…,"signature":…,"isRetry":false}.
	 */
	private JSONObject CreateJsonObject(Purchase purchase, boolean isRetry)
		throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("itemType", purchase.getItemType());
		obj.put("originalJson", purchase.getOriginalJson());
		obj.put("signature", purchase.getSignature());
		obj.put("isRetry", isRetry);
		return obj;
	}

	private void SendUnpaidPurchasesToUnity(List<Purchase> purchases)
		throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (Purchase purchase : purchases) {
			// Each element is the object's JSON text, so Unity gets an array of strings that it
			// must parse again.
			jsonArray.put(CreateJsonObject(purchase, true).toString());
		}
		mOnUnpaidComplete.execute(jsonArray.toString());
	}

	private void SendPurchaseToUnity(Purchase purchase, boolean isRetry)
		throws JSONException {
		JSONObject json = CreateJsonObject(purchase, isRetry);
		mOnSucceededPurchase.execute(json.toString());
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
		new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.log("Purchase Helper: Consumption finished. Purchase: " +
						purchase + ", result: " + result);

			// Reports "helper disposed" when no IabHelper is held.
			if(mIabHelper == null) {
				mOnFailedConsume.execute("helper disposed");
				return;
			}

			// Both the success and the failure callback receive {"response":…,"message":…}, or the
			// exception text if building it fails.
			String resultJsonText;
			try {
				JSONObject messageJson = new JSONObject();
				messageJson.put("response", result.getResponse());
				messageJson.put("message", result.getMessage());
				resultJsonText = messageJson.toString();
			} catch(JSONException e) {
				resultJsonText = e.toString();
			}

			if (result.isSuccess()) {
				// Reference comparison: the fresh purchase is only cleared. Any other purchase
				// came from the inventory and is erased by SKU, so a second consume of that
				// product finds nothing.
				if(mLastPurchase == purchase) {
					mLastPurchase = null;
				} else {
					// インベントリからproductIdの購入情報を削除する。
					mInventory.erasePurchase(purchase.getSku());
				}

				mOnSucceededConsume.execute(resultJsonText);
			} else {
				mOnFailedConsume.execute(resultJsonText);
			}
		}
	};

	/**
	 * Any exception, for example a null inventory before the query finished, goes to
	 * OnFailedConsume with its message.
	 */
	public void consume(String productId) {
		Purchase target = null;
		try {
			if(mLastPurchase != null && mLastPurchase.getSku().equals(productId)) {
				target = mLastPurchase;
			}

			// インベントリから検索
			if(target == null) {
				target = mInventory.getPurchase(productId);
			}

			// The product is neither the last fresh purchase nor in the inventory.
			if(target == null) {
				mOnFailedConsume.execute("consume : purchace not found");
				return ;
			}

			//　消費
			mIabHelper.consumeAsync(target, mConsumeFinishedListener);
		}catch(Exception e){
			mOnFailedConsume.execute(e.getMessage());
		}
	}

	/**
	 * Needs setUp or unpaidPurchase first; otherwise mIabHelper is null and this throws.
	 */
	public boolean handleActivityResult(int request, int response, Intent data) {
		if (mIabHelper.handleActivityResult(request, response, data)) {
			return true;
		}
		return false;
	}

	/**
	 * Sends a string to the named method on the named Unity GameObject through UnitySendMessage.
	 */
	static public class Callback {
		String mGameObjectName;
		String mMethodName;

		public Callback(String receiverGameObject, String method) {
			mGameObjectName = receiverGameObject;
			mMethodName = method;
		}

		public void execute(String parameter) {
			UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, parameter);
		}

		/**
		 * Turns an IabResult into {"response":code,"message":text}, or the exception text if that
		 * fails.
		 */
		public void execute(IabResult result) {
			JSONObject json;
			try {
				json = new JSONObject();
				json.put("response", result.getResponse());
				json.put("message", result.getMessage());
				execute(json.toString());
			} catch (JSONException e) {
				execute(e.toString());
			}
		}
	}
}
