/*
 * Logging entry points: the one-argument string form forwards to the tagged form using the fixed
 * PURCHASE tag.
 */
package jp.co.misarel.unity_plugins.purchasing;

public class LogUtil {
	private static final String TAG = "PURCHASE";
	private static final boolean ENABLE = false;

	public static void log(Exception e) {
	}

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
	}
}
