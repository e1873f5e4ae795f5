/*
 * Turns an incoming cloud-messaging intent into a system notification. onHandleIntent ignores the
 * send-error and deleted types. For a regular message that has a "message" extra, it takes the
 * notification ID from "push_id" and calls the text overload or the image overload, depending on
 * whether "url" is present. Both overloads look up the icons and the app name by resource name,
 * attach a tap intent that opens MainActivity, and post through NotificationManager; the image
 * overload also downloads the picture. The wakeful intent is released after any handling,
 * including ignored or empty messages.
 */
package jp.co.misarel.unity_plugins.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

import jp.co.misarel.unity_plugins.MainActivity;

/**
 * GCMからの通知受信Intentから通知処理を行うIntentService
 */
public class GcmIntentService extends IntentService {

	/**
	 * Used when push_id is missing or not a number; posting with an ID already in use replaces
	 * that notification.
	 */
	public static final Integer DEFAULT_NOTIFICATION_ID = 1;

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;


	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			/*
			 * Filter messages based on message type. Since it is likely that GCM will be
			 * extended in the future with new message types, just ignore any message types you're
			 * not interested in, or that you don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// 無視
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// 無視
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// If it's a regular GCM message, do some work.
				// notification id
				Integer push_id = DEFAULT_NOTIFICATION_ID;
				// parseInt throws NumberFormatException for a null or non-numeric push_id, so both
				// cases keep the default; e.g. "42" posts as ID 42.
				try {
					push_id = Integer.parseInt(extras.getString("push_id"));
				} catch (NumberFormatException e) {}

				// notification
				if (extras.containsKey("message")) {

					// background image
					if (extras.containsKey("url")) {
						sendNotification(push_id, extras.getString("message"), extras.getString("url"));

					// text
					} else {
						sendNotification(push_id, extras.getString("message"));
					}
				}

			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmReceiver.completeWakefulIntent(intent);
	}

	/**
	 * テキスト通知の作成
	 * @param msg
	 */
	private void sendNotification(Integer notificationId, String msg) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with no flags; tapping the notification opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

		Resources res = getResources();

		try {
			// getIdentifier returns 0 for an unknown name; getString(0) then throws, and the catch
			// below logs it and drops the notification.
			int icon        = res.getIdentifier("app_icon",             "drawable", getPackageName());
			int small_icon  = res.getIdentifier("notification_icon",    "drawable", getPackageName());

			int title_id    = res.getIdentifier("app_name", "string", getPackageName());
			String applicationName = getString(title_id);

			// プッシュ通知の作成
			NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
					.setSmallIcon(small_icon)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon ))
						            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
						            .setContentTitle(applicationName)
						            .setWhen(System.currentTimeMillis())
						            .setAutoCancel(true)
						            .setContentText(msg)
					.setDefaults(Notification.DEFAULT_SOUND
						            | Notification.DEFAULT_LIGHTS
						            | Notification.DEFAULT_VIBRATE);

			// Together with setAutoCancel, a tap opens MainActivity and clears the notification.
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(notificationId, mBuilder.build());
		} catch (SecurityException se) {
			// Errors are only logged, so control returns to onHandleIntent and the wake lock is
			// still released.
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 画像付き通知の作成
	 * @param msg
	 */
	private void sendNotification(Integer notificationId, String msg, String url) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

		Resources res = getResources();
		try {
			// Same resource names as the text overload; keep the two in step.
			int icon        = res.getIdentifier("app_icon",             "drawable", getPackageName());
			int small_icon  = res.getIdentifier("notification_icon",    "drawable", getPackageName());

			int title_id    = res.getIdentifier("app_name", "string", getPackageName());
			String applicationName = getString(title_id);

			// プッシュ通知の作成
			NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
					.setSmallIcon(small_icon)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
						            .setContentTitle(applicationName)
						            .setWhen(System.currentTimeMillis())
						            .setAutoCancel(true)
						            .setContentText(msg)
					.setDefaults(Notification.DEFAULT_SOUND
						            | Notification.DEFAULT_LIGHTS
						            | Notification.DEFAULT_VIBRATE);

			// get image
			Bitmap bigPicture = null;
			// onHandleIntent runs on the service's worker thread, so this blocking download does
			// not hold the UI thread.
			try {
				InputStream in = new URL(url).openStream();
				bigPicture = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// set image
			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
			// If the download or decode failed, bigPicture is still null here, and it is set on
			// the style and posted anyway.
			bigPictureStyle.bigPicture(bigPicture);
			mBuilder.setStyle(bigPictureStyle);

			// send notification
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(notificationId, mBuilder.build());
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
