/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import android.app.Activity;
import android.os.Looper;

import com.netease.aas.server.AasServer;
import com.netease.utils.aas.NtAasJavaBridge;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		runAntiAddiction();
	}

	/** Anti-addiction: the stand-in server, the listener, a GetInfo and one heartbeat tick. */
	private void runAntiAddiction() throws Exception {
		AasServer server = new AasServer();
		NtAasJavaBridge.InitServerInfo(server.getUrl(), 1, "example", true);
		NtAasJavaBridge.RegisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("example-device", "example-role", "login");
		idleUntilAasReply();
		NtAasJavaBridge.StartHeartBeatTick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		idleUntilAasReply();
		NtAasJavaBridge.StopHeartBeatTick();
		server.stop();
	}

	/** Waits (up to 5 s) for a reply to be posted to the main looper, then runs it. */
	private void idleUntilAasReply() throws InterruptedException {
		for (int i = 0; i < 500 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
