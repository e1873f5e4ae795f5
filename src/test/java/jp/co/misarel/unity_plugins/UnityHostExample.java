/*
 * Runs the whole plug-in once under Robolectric as a printed walkthrough, not a check. It starts
 * MainActivity, registers an unpaid Play Store, then calls purchasing, the movie player and its
 * dialog, the utility helpers, push registration and push delivery, in that order. Events a device
 * would raise, such as the purchase result, video prepared and completed, and button clicks, are
 * fired by hand through Robolectric shadows. The field printed is the only state shared between
 * steps; step uses it so each received message is printed once, under the step that caused it.
 */
package jp.co.misarel.unity_plugins;

import static jp.co.misarel.unity_plugins.GameHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.List;

import jp.co.misarel.unity_plugins.gcm.GcmUtil;
import jp.co.misarel.unity_plugins.movie_player.Player;
import jp.co.misarel.unity_plugins.purchasing.API;
import jp.co.misarel.unity_plugins.purchasing.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start: plays the host's part (Unity, the Play Store that answers unpaid, the device) and
 * makes each call of the game once, printing every message the game receives.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Number of game messages already printed, and so the index into messages() of the first one
	 * not yet shown.
	 */
	private int printed;

	@Test
	public void runTheGame() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		registerPlayStore(unpaidPlayStore());

		step("1. purchase");
		API api = new API();
		System.out.println("purchase -> " + api.purchase("Shop", "gem_pack", "payload"));
		// Waits until the purchase screen has been launched, so the second purchase below really
		// happens while it is open.
		await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		System.out.println("second purchase while open -> " + api.purchase("Shop", "gem_pack", "payload"));
		System.out.println("purchase screen closes unpaid");
		// Plays the purchase screen closing: a cancelled result under the helper's request code,
		// with no data.
		shadowOf(activity).callOnActivityResult(PurchaseHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		step("2. consume");
		System.out.println("consume -> " + api.consume("gem_pack"));
		// Passed the cursor, the index of the first message step has not printed yet.
		message(printed);
		api.finish();
		System.out.println("consume after finish -> " + api.consume("gem_pack"));
		step("3. unpaid list");
		System.out.println("unpaidList -> " + api.unpaidList("Shop"));
		message(printed);
		api.finish();

		step("4. movie");
		Player player = new Player();
		call(player, "Start", "Movie", "/sdcard/movie/opening.mp4");
		idle();
		// Relies on the layout the player builds: the content view's first child is the board, and
		// its first child is the video.
		ViewGroup board = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) board.getChildAt(0);
		MediaPlayer mediaPlayer = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(mediaPlayer);
		System.out.println("playing " + video.isPlaying());
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		call(player, "Pause");
		call(player, "Resume");
		call(player, "ApplicationPause");
		call(player, "ApplicationResume");
		shadowOf(video).getOnCompletionListener().onCompletion(mediaPlayer);

		step("5. dialog");
		call(player, "DisplayDialog", "Skip", "Skip the movie?", "Yes", "No");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		call(player, "Destroy");
		idle();

		step("6. advertising ID");
		call(Util.class, "GetGoogleAdvertisingID", "Ads", "OnAdvertisingID");
		message(printed);

		step("7. bit helpers");
		// Worked values: 6 & 3 is binary 110 & 011 = 010 = 2, 6 | 3 = 111 = 7, 0xFF has 8 set
		// bits, and 8 = 1000 has both its highest and lowest set bit at index 3.
		System.out.println("And32Bit(6, 3) = " + call(Util.class, "And32Bit", 6, 3)
				+ ", Or32Bit(6, 3) = " + call(Util.class, "Or32Bit", 6, 3)
				+ ", bitCount(0xFF) = " + Util.bitCount(0xFF) + ", Count32bit(0xFF) = " + Util.Count32bit(0xFF)
				+ ", MSB32bit(8) = " + Util.MSB32bit(8) + ", LSB32bit(8) = " + Util.LSB32bit(8));
		// A one-element array lets the lambda record its thread, and await polls until it is set.
		Thread[] worker = new Thread[1];
		call(Util.class, "RunOnWorkerThread", (Runnable) () -> worker[0] = Thread.currentThread());
		await(() -> worker[0] != null);
		System.out.println("RunOnWorkerThread ran on " + worker[0].getName());

		step("8. push registration");
		System.out.println("getRegistrationId -> " + GcmUtil.getRegistrationId("Push", "OnRegistered", "OnRegisterError"));
		// The dialog shown during registration is read back through its standard message view.
		TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		System.out.println("Play services dialog: " + shown.getText());

		step("9. push notifications");
		// The picture is given as a file URI from the source tree, so the second push carries a
		// loadable url.
		String picture = new File("src/main/res/drawable/app_icon.png").toURI().toString();
		// Two pushes that differ only in the url, so the printed notifications show one with a
		// picture and one without.
		for (String[] extras : new String[][] { { "message", "A new chapter is out", "push_id", "7" },
				{ "message", "A new chapter is out", "push_id", "8", "url", picture } }) {
			// Cleared each round so that only this round's service start remains to be seen.
			shadowOf(app).clearStartedServices();
			System.out.println("GcmReceiver started " + push(extras).getComponent().getShortClassName());
			// Prints whether the receiver's latest wake lock is no longer held after the push.
			System.out.println("wake lock released: " + !ShadowPowerManager.getLatestWakeLock().isHeld());
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getString(Notification.EXTRA_TEXT) + (n.extras.containsKey(Notification.EXTRA_PICTURE) ? " / with picture" : ""));
		}
		// Flushes the messages the push steps produced under a final heading.
		step("done");
	}

	/** Prints the game's messages that came in since the last step, then the next step's title. */
	private void step(String title) {
		// Reads messages() once, then advances printed past every message printed.
		for (List<String> messages = messages(); printed < messages.size(); printed++) {
			System.out.println("  game receives " + messages.get(printed));
		}
		System.out.println("== " + title);
	}
}
