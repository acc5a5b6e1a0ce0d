/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import android.app.Activity;
import android.os.Looper;

import com.netease.betasdk.NtBetaSdkAPI;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		runPatchSystem(activity);
	}

	/**
	 * The patch system: set up, check the patch server, download when there is an update, until
	 * finish or error. URLs from -DpatchListUrl and -DpatchDataUrl.
	 */
	private void runPatchSystem(Activity activity) throws Exception {
		String listUrl = System.getProperty("patchListUrl", "http://127.0.0.1:8000/list/mainplist");
		String dataUrl = System.getProperty("patchDataUrl", "http://127.0.0.1:8000/data/");
		String localPath = activity.getFilesDir() + "/patch/";
		System.setOut(new Tee(System.out));
		NtBetaSdkAPI.SetMainActivity(activity);
		NtBetaSdkAPI.InitBetaSdk(true);
		NtBetaSdkAPI.SetProductInfo("aoe", "example", "1");
		NtBetaSdkAPI.SetUserData("1001", "player");
		NtBetaSdkAPI.SetupPatchSystem("jar:file://" + activity.getPackageCodePath() + "!/assets/patchlist/",
				localPath + "list/", localPath, 2, true);
		NtBetaSdkAPI.SetPatchSystemServerUrl(listUrl, dataUrl);
		NtBetaSdkAPI.CheckPatchUpdate();
		String check = waitForMessage("CALLBACK_PATCHLIST_CHECK_RESULT");
		if (check != null && check.matches(".*\"data\":\"true,[1-9].*")) {
			NtBetaSdkAPI.DownloadPatchs();
			waitForMessage("CALLBACK_PATCHSYSTEM_UPDATE_FINISH", "CALLBACK_PATCHSYSTEM_UPDATE_FAILED");
		}
	}

	private final StringBuffer sent = new StringBuffer();

	/** Waits (idling the main looper) until UnitySendMessage has sent one of the callbacks; that line, or null. */
	private String waitForMessage(String... callbacks) throws InterruptedException {
		for (int i = 0; i < 1200; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (String line : sent.toString().split("\n")) {
				for (String callback : callbacks) {
					if (line.startsWith("UnitySendMessage") && line.contains(callback)) {
						sent.setLength(0);
						return line;
					}
				}
			}
			Thread.sleep(50);
		}
		System.out.println("example: no " + String.join(" or ", callbacks) + " within 60 s");
		return null;
	}

	/** Prints as before and keeps a copy, so the example sees what Unity is sent. */
	private class Tee extends PrintStream {
		Tee(final PrintStream original) {
			super(new OutputStream() {
				@Override
				public void write(int b) {
					original.write(b);
					sent.append((char) b);
				}
			}, true);
		}
	}
}
