/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import android.app.Activity;

import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.util.LogSystem;
import com.netease.rum.util.Util;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		startRum(activity);
	}

	// Monitoring (rum): ids, debug config (its defaults), and a log file written by LogSystem.
	private void startRum(Activity activity) throws Exception {
		Rum.sContext = activity.getApplicationContext();
		Util.getUniqueData(activity);
		System.out.println("rum ids: imei=" + GlobalParams.imei + " transid=" + GlobalParams.transid
				+ " unisdkDeviceId=" + GlobalParams.unisdkDeviceId);
		Util.readDebugConfig();
		String prefix = activity.getFilesDir() + File.separator + "rum_";
		LogSystem log = new LogSystem();
		log.init(activity, 500, prefix);
		for (int i = 1; i <= 3; i++) {
			log.add("rum log line " + i);
		}
		log.finish();
		File cat = new File(prefix + "cat");
		for (int i = 0; i < 100 && (!cat.exists() || Files.readAllLines(cat.toPath()).size() < 3); i++) {
			Thread.sleep(50);
		}
		System.out.println("rum log file " + cat.getName() + ": " + Files.readAllLines(cat.toPath()));
	}
}
