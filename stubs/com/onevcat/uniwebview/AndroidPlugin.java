package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the web-view plug-in's activity, which is Unity's activity in the real game: once
 * created it is the activity that the plug-in's calls run on.
 */
public class AndroidPlugin extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
