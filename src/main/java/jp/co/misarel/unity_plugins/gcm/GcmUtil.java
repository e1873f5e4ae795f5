/*
 * Registers the device for cloud messaging from Unity: checkPlayServices confirms Play services
 * first, then a background task registers with SENDER_ID and sends the registration ID, or the
 * error message, to the named Unity object.
 */
package jp.co.misarel.unity_plugins.gcm;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmUtil {
	public static final String TAG = "GcmUtil";
	public static final int RESULT_NG = 0;
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9100;

	private static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * True only means the task was started; the real result comes later through callbackMethod or
	 * errorCallbackMethod, and false means neither will be called.
	 */
	public static boolean getRegistrationId(final String gameObjectName, final String callbackMethod, final String errorCallbackMethod) {
		boolean result = false;

		if (checkPlayServices()) {
			result = true;
			new AsyncTask<String, String, String>(){

				@Override
				protected String doInBackground(String... params) {
					String msg = "";
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
						String regid = gcm.register(SENDER_ID);
						// Sent directly from the background thread; onPostExecute does nothing,
						// and msg is returned empty.
						UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, regid);
					} catch (IOException ex) {
						UnityPlayer.UnitySendMessage(gameObjectName, errorCallbackMethod, ex.getMessage());
					}
					return msg;
				}
				@Override
				protected void onPostExecute(String msg) {
				}
			}.execute(null, null, null);
		}

		return result;
	}

	private static boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// A recoverable problem shows the Play services dialog with request code 9100;
				// both branches return false, so no registration starts.
				GooglePlayServicesUtil.getErrorDialog(resultCode, UnityPlayer.currentActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.d(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
}
