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

import com.netease.betasdk.data.NtGameData;
import com.netease.betasdk.serverlist.NtServerList;
import com.netease.betasdk.serverlist.NtServerListDelegate;
import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.util.LogSystem;
import com.netease.rum.util.Util;
import com.netease.betastudio.NgPush;
import com.netease.crashhunter.CrashHunter4U3D;
import android.view.ViewGroup;

import com.obririx.webview.WebViewPluginWebView;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import com.netease.ntunisdk.base.widget.FloatWindow;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		matchServerList(activity);
		startRum(activity);
		pushAndCrashReports(activity);
		webView(activity);
		showFloatButton(activity);
		runAntiAddiction();
	}

	// The server list in publish mode: -Dserverlist.url names the list (see README).
	private void matchServerList(Activity activity) throws InterruptedException {
		String url = System.getProperty("serverlist.url");
		if (url == null) {
			System.out.println("serverlist.url not set: server list skipped");
			return;
		}
		NtBetaUtil.mainActivity = activity;
		NtGameData.Instance().channel = System.getProperty("serverlist.channel", "all");
		final CountDownLatch done = new CountDownLatch(1);
		final NtServerList serverList = NtServerList.getInstance();
		serverList.delegate = new NtServerListDelegate() {
			public void ServerListMatchData(String serverid) {
				System.out.println("ServerListMatchData " + serverid);
			}

			public void ServerListMatchResult(int code, String data) {
				System.out.println("ServerListMatchResult " + code + " " + data);
				done.countDown();
			}
		};
		serverList.initConfig(url, url, 300, false);
		serverList.matchServer();
		done.await(30, TimeUnit.SECONDS);
		System.out.println("server name: " + serverList.getServerConfig("name"));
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

	/** Push notifications and crash reports: the device id comes back to NgPushMgr. */
	private void pushAndCrashReports(Activity activity) {
		NgPush.init(activity);
		NgPush.startService(activity);
		CrashHunter4U3D.init(activity);
		CrashHunter4U3D.start();
		CrashHunter4U3D.setProjectInfo("aoe", "example-appkey");
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	// The in-game web view: created on the activity, added to it, and given the page of -Dwebview.url.
	private void webView(Activity activity) {
		String url = System.getProperty("webview.url", "about:blank");
		WebViewPluginWebView webView = new WebViewPluginWebView(activity, "WebViewManager(Clone)");
		activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
		System.out.println("WebView loading " + webView.getUrl());
	}

	/** The floating record button made visible over the game (right-top by default). */
	private void showFloatButton(Activity activity) {
		FloatWindow.getFloatWindowInst(activity).setFloatBtnVisible(true);
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		View button = windows.get(windows.size() - 1);
		System.out.println("Floating record button: " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", " + button.getWidth() + "x" + button.getHeight() + " px, gravity 0x"
				+ Integer.toHexString(((WindowManager.LayoutParams) button.getLayoutParams()).gravity));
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
