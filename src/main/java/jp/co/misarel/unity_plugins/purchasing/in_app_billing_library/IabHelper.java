/*
 * Wraps the in-app billing service for setup, owned-purchase queries, the purchase screen and
 * consumption. startSetup binds and, once connected, stores the binder in mService; every later
 * call goes through mService, so calls made before setup completes, or after a disconnect, end as
 * IABHELPER_REMOTE_EXCEPTION results, because their catch blocks absorb the NullPointerException.
 * Queries and consumes run on a new thread and post their listener call to the main looper.
 * launchPurchaseFlow stores a request code and listener, which handleActivityResult later matches.
 * Every purchase is checked with verifyPurchase before it counts as a success.
 */
package jp.co.misarel.unity_plugins.purchasing.in_app_billing_library;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (v3): setup, the owned purchases, the purchase
 * screen and consumption. Every purchase is checked against the app's public key.
 */
public class IabHelper {
	/**
	 * 0 and 3 are codes the billing service returns; the negative codes are produced only by this
	 * helper for failures on the device side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Item type and Bundle keys exchanged with the billing service; RESPONSE_CODE is read through
	 * getResponseCode.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Passed as the API version on every service call.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so results computed on worker threads reach their listeners on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private IInAppBillingService mService;
	/**
	 * Request code 0 and a null listener until a buy intent succeeds; handleActivityResult ignores
	 * every result while the listener is null.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds to the billing service and, once connected, asks whether in-app billing v3 is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then fail with a remote-exception result instead of reaching a stale
				// binder.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any failure of the IPC call, not only RemoteException, is reported as
					// IABHELPER_REMOTE_EXCEPTION.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only 0 counts as success; any other code, such as 3 for billing unavailable, is
				// passed to the listener unchanged.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		// Android 5.0 and later refuse to bind implicit service intents, so the Play Store package
		// is set explicitly.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		// When the bind is refused, onServiceConnected never runs, so the listener is called here,
		// synchronously, with code 3.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Gets the owned in-app purchases off the UI thread and reports them on it. A purchase whose
	 * signature fails verification fails the query.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// getPurchases is a blocking IPC call, so it runs on its own thread.
		new Thread(new Runnable() {
			public void run() {
				// The inventory reaches the listener even on failure, and may then hold purchases
				// from pages read before the failure.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult queried = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queried, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws Exception {
		String continuationToken = null;
		// Each response may carry a continuation token for the next page; a null or empty token
		// ends the loop.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			// A bundle without RESPONSE_CODE counts as OK.
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The item list is only checked for presence; each sku is read from its purchase JSON
			// instead.
			if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || dataList == null || signatureList == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			// Assumes signatureList is at least as long as dataList; a shorter list throws, and
			// queryInventoryAsync reports that as IABHELPER_REMOTE_EXCEPTION.
			for (int i = 0; i < dataList.size(); i++) {
				// A single bad signature fails the whole query; purchases added before it stay in
				// the inventory.
				if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
				}
				// JSON that cannot be parsed throws here and surfaces as
				// IABHELPER_REMOTE_EXCEPTION.
				inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
			}
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continuationToken != null && !continuationToken.isEmpty());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the purchase screen for sku; its result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// If the bundle lacks a buy intent, the next dereference throws, and the generic catch
			// turns that into IABHELPER_REMOTE_EXCEPTION.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts, so handleActivityResult can recognise its result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false for a result that is not the purchase screen's; else reports it and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false leaves results from other activities to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// With no data, getResponseCode(null) yields 0, so only resultCode decides the branch.
		int response = getResponseCode(data == null ? null : data.getExtras());
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && data != null) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// The Purchase is built before verification so that a verification failure still
				// hands the purchase to the listener; if parsing fails, purchase stays null.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				result = verifyPurchase(purchaseData, signature)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel yields -1005 whatever the response code was.
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			// For example, RESULT_OK with null data skips the first branch, response is 0, and the
			// result is IABHELPER_BAD_RESPONSE.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
					"Problem purchasing item.");
		}
		// Called synchronously, on the thread that delivered the activity result.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchase's token off the UI thread and reports on it.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token comes from the purchase JSON; optString made it an empty string if
					// the key was absent.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult consumed = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, consumed);
					}
				});
			}
		}).start();
	}

	private static int getResponseCode(Bundle bundle) {
		// A missing code means OK; the cast to Number accepts the code whether it was stored as an
		// Integer or a Long.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/**
	 * SHA1withRSA over the purchase JSON with the app's X.509 key; no key or no signature fails.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		if (mSignatureBase64 == null || signedData == null || signature == null) {
			return false;
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from Base64 on every call.
			sig.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			// Malformed Base64, a bad key or any other exception makes the check fail.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
