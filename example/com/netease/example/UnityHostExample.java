/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import android.app.Activity;
import android.os.Looper;

import com.netease.betastudio.NgPush;
import com.netease.crashhunter.CrashHunter4U3D;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		pushAndCrashReports(activity);
	}

	/** Push notifications and crash reports: the device id comes back to NgPushMgr. */
	private void pushAndCrashReports(Activity activity) {
		NgPush.init(activity);
		NgPush.startService(activity);
		CrashHunter4U3D.init(activity);
		CrashHunter4U3D.start();
		CrashHunter4U3D.setProjectInfo("aoe", "example-appkey");
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
