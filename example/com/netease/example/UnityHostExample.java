/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.netease.aas.server.AasServer;
import com.netease.betasdk.NtBetaSdkAPI;
import com.netease.betasdk.serverlist.NtServerList;
import com.netease.betasdk.serverlist.NtServerListDelegate;
import com.netease.betastudio.NgPush;
import com.netease.crashhunter.CrashHunter4U3D;
import com.netease.ntunisdk.base.widget.FloatWindow;
import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.util.LogSystem;
import com.netease.rum.util.Util;
import com.netease.utils.aas.NtAasJavaBridge;
import com.obririx.webview.WebViewPluginWebView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		runPatchSystem(activity);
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
		shadowOf(Looper.getMainLooper()).idle();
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		idleUntilAasReply();
		NtAasJavaBridge.StopHeartBeatTick();
		server.stop();
	}

	/** Waits (up to 5 s) for a reply to be posted to the main looper, then runs it. */
	private void idleUntilAasReply() throws InterruptedException {
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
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
			shadowOf(Looper.getMainLooper()).idle();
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
