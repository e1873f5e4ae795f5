package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service, which answers unpaid: billing v3 is supported,
 * nothing is owned, any item gets a buy intent for the purchase screen (its result is the host's to
 * deliver), and a token it never sold can't be consumed.
 */
public class UnpaidBillingService extends Service {
	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku)
					.putExtra("developerPayload", developerPayload);
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(UnpaidBillingService.this, 0, screen, 0));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
