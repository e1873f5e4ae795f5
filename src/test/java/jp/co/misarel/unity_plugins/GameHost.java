package jp.co.misarel.unity_plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import jp.co.misarel.unity_plugins.gcm.GcmIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The host's part that the start and the tests share: the Play Store behind the billing bind, calls
 * made as Unity's JNI makes them, the main looper and the messages the game receives.
 */
final class GameHost {
	static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
			.setPackage("com.android.vending");

	static IBinder unpaidPlayStore() {
		return Robolectric.buildService(UnpaidBillingService.class).create().get().onBind(BILLING_BIND);
	}

	static void registerPlayStore(IBinder binder) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND,
				new ComponentName("com.android.vending", UnpaidBillingService.class.getName()), binder);
	}

	/** Calls a method whatever its access, as AndroidJavaObject and AndroidJavaClass do. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Broadcasts a GCM message with the given extras, runs the service that GcmReceiver starts under
	 * its wake lock, and checks that the lock is released. Returns the service's intent.
	 */
	static Intent push(String... extras) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return started;
	}

	/** Each message as "gameObject.method(text)". */
	static List<String> messages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Waits for the message at index (0 is the test's first) and returns it. */
	static String message(int index) throws InterruptedException {
		await(() -> messages().size() > index);
		return messages().get(index);
	}

	/** Lets the main looper run what worker threads post, until done or five seconds pass. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
