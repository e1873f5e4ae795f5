/*
 * Tests the purchase API against fake Play Store binders registered for the billing bind: an
 * unpaid store that owns nothing and opens the purchase screen, a stub that reports one owned
 * purchase, and a bind that is refused. Purchase results are fed in through the activity's
 * onActivityResult, and each outcome is read from the messages sent to the game object. A purchase
 * screen left open blocks later calls, so each test ends the flow in finish().
 */
package jp.co.misarel.unity_plugins;

import static jp.co.misarel.unity_plugins.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.misarel.unity_plugins.purchasing.API;
import jp.co.misarel.unity_plugins.purchasing.PurchaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Purchase JSON whose productId and purchaseToken become the sku gem_pack and the token
	 * token-1.
	 */
	private static final String PAID = "{\"productId\":\"gem_pack\",\"purchaseToken\":\"token-1\"}";

	private final API api = new API();
	private Activity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void finish() {
		// Runs after every test, so a purchase flow left open does not carry into the next test.
		api.finish();
	}

	/** Buys with the unpaid Play Store: the purchase screen opens for 1113 and its cancel reaches the game. */
	private void openPurchaseScreen() throws InterruptedException {
		registerPlayStore(unpaidPlayStore());
		assertTrue(api.purchase("Shop", "gem_pack", "payload"));
		// The screen opens only after the asynchronous setup, so the test waits until an intent
		// sender request is recorded.
		await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		assertEquals(PurchaseHelper.PURCHASE_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void purchaseClosedUnpaidFailsAndFinishAllowsAnother() throws Exception {
		openPurchaseScreen();
		// While a flow is open, both a second purchase and an unpaid list request are refused.
		assertFalse(api.purchase("Shop", "gem_pack", "payload"));
		assertFalse(api.unpaidList("Shop"));

		// A cancel with null data takes handleActivityResult's cancel branch, giving -1005.
		shadowOf(activity).callOnActivityResult(PurchaseHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals("Shop.OnFailedPurchase({\"response\":-1005,\"message\":\"User canceled.\"})", message(0));

		api.finish();
		// After finish, a new purchase is accepted again.
		assertTrue(api.purchase("Shop", "gem_pack", "payload"));
	}

	@Test
	public void consumeOfItemNotOwnedFailsAndNeedsAnOpenFlow() throws Exception {
		openPurchaseScreen();
		// Consume is accepted while the flow is open, but the unpaid store owns no gem_pack, so
		// the failure goes to the Shop object.
		assertTrue(api.consume("gem_pack"));
		assertEquals("Shop.OnFailedConsume(consume : purchace not found)", message(0));

		api.finish();
		// With no open flow, consume is refused outright.
		assertFalse(api.consume("gem_pack"));
	}

	@Test
	public void unpaidListSendsTheOwnedItems() throws Exception {
		registerPlayStore(unpaidPlayStore());
		assertTrue(api.unpaidList("Shop"));
		// The unpaid store owns nothing, so the list is empty.
		assertEquals("Shop.OnUnpaidComplete([])", message(0));
	}

	@Test
	public void paidAnswerFailsVerificationAndCarriesThePurchase() throws Exception {
		openPurchaseScreen();
		// Response 0 with data and a signature reaches verification; the signature fails, so the
		// failure message carries the purchase's type, JSON and signature.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", PAID).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		shadowOf(activity).callOnActivityResult(PurchaseHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, paid);

		String sent = message(0);
		assertTrue(sent, sent.startsWith("Shop.OnFailedPurchase("));
		JSONObject json = new JSONObject(sent.substring("Shop.OnFailedPurchase(".length(), sent.length() - 1));
		assertEquals("inapp", json.getString("itemType"));
		assertEquals(PAID, json.getString("originalJson"));
		assertEquals("c2lnbmF0dXJl", json.getString("signature"));
		assertFalse(json.has("isRetry"));
	}

	@Test
	public void ownedPurchaseThatFailsVerificationFailsTheQuery() throws Exception {
		// Setup is delegated to the unpaid store so that it succeeds; the buy and consume calls
		// throw because this test never reaches them.
		final IInAppBillingService unpaid = IInAppBillingService.Stub.asInterface(unpaidPlayStore());
		IBinder owning = new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) throws android.os.RemoteException {
				return unpaid.isBillingSupported(apiVersion, packageName, type);
			}
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				throw new UnsupportedOperationException();
			}
			// A single page with no continuation token, so queryPurchases runs one pass and stops
			// at the failed signature with -1003.
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle owned = new Bundle();
				owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("gem_pack")));
				owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(PAID)));
				owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("c2lnbmF0dXJl")));
				return owned;
			}
			public int consumePurchase(int apiVersion, String packageName, String token) {
				throw new UnsupportedOperationException();
			}
		};
		registerPlayStore(owning);
		assertTrue(api.unpaidList("Shop"));
		assertTrue(message(0), message(0).startsWith("Shop.OnFailedQueryInventory({\"response\":-1003,"));
	}

	@Test
	public void unbindableBillingFailsTheSetUp() throws Exception {
		// A refused bind makes startSetup report code 3 synchronously.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING_BIND.getAction());
		assertTrue(api.purchase("Shop", "gem_pack", "payload"));
		assertEquals("Shop.OnFailedSetUp({\"response\":3,\"message\":\"Billing service unavailable on device.\"})", message(0));
	}

	@Test
	public void onlyThePurchaseScreensResultIsConsumed() throws Exception {
		openPurchaseScreen();
		// Request code 42 is not the purchase screen's, so the result is not consumed and nothing
		// is sent.
		assertFalse(PurchaseHelper.getInstance().handleActivityResult(42, Activity.RESULT_OK, null));
		assertTrue(PurchaseHelper.getInstance().handleActivityResult(PurchaseHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null));
		assertTrue(message(0).startsWith("Shop.OnFailedPurchase("));
	}
}
