package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which hosts the plug-in in the real game. It holds the current
 * activity and shows each message sent to the game in the log under the tag "Unity".
 */
public class UnityPlayer {
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + "(" + message + ")");
	}
}
