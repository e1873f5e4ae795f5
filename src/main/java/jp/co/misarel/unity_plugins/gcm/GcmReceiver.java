package jp.co.misarel.unity_plugins.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM broadcast and hands it to GcmIntentService as a wakeful service. The service
 * releases the wake lock with completeWakefulIntent once the message is handled.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
