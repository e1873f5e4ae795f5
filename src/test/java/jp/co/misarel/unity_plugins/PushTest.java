/*
 * Tests registration and push notifications. Registration without Play services is expected to
 * show their error dialog and send nothing to the game. Each push goes through GameHost.push,
 * which broadcasts the GCM message and runs the service under its wake lock; the tests then read
 * the posted notifications from the notification manager's shadow. The push_id extra selects the
 * notification id, a url extra adds a picture, and messages without text, or with another
 * message_type, post nothing.
 */
package jp.co.misarel.unity_plugins;

import static jp.co.misarel.unity_plugins.GameHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.misarel.unity_plugins.gcm.GcmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Resolves a drawable's resource id from its name in the app's package.
	 */
	private int drawable(String name) {
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}

	@Test
	public void registrationWithoutPlayServicesShowsTheirDialog() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(GcmUtil.getRegistrationId("Push", "OnRegistered", "OnRegisterError"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(text.getText().toString(), text.getText().toString().contains("Google Play services"));
		assertTrue(messages().isEmpty());
	}

	@Test
	public void textMessageShowsANotificationThatOpensTheGame() throws Exception {
		// push_id 7 becomes the notification id; the title is the app_name string, and the text is
		// repeated as big text.
		push("message", "A new chapter is out", "push_id", "7");
		Notification shown = notifications.getNotification(7);
		assertEquals(app.getString(app.getResources().getIdentifier("app_name", "string", app.getPackageName())),
				shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new chapter is out", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("A new chapter is out", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(drawable("notification_icon"), shown.getSmallIcon().getResId());
		assertNotNull(shown.getLargeIcon());
		assertEquals(MainActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void messageWithUrlShowsThePicture() throws Exception {
		// A file URI to a PNG in the project's resources, so loading the picture needs no network.
		String url = new File("src/main/res/drawable/app_icon.png").toURI().toString();
		push("message", "New art", "push_id", "3", "url", url);
		Notification shown = notifications.getNotification(3);
		assertEquals("New art", shown.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void missingOrBadPushIdUsesOneAndTheSameIdReplaces() throws Exception {
		// A missing push_id and the non-numeric "soon" both map to id 1, so the second
		// notification replaces the first.
		push("message", "first");
		push("message", "second", "push_id", "soon");
		List<Notification> all = notifications.getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("second", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void noMessageOrAnotherTypeShowsNothing() throws Exception {
		// Without a message nothing is posted, and a message_type of deleted_messages or
		// send_error suppresses the notification even when a message is present.
		push("push_id", "4");
		push("message", "gone", "message_type", "deleted_messages");
		push("message", "failed", "message_type", "send_error");
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
