/*
 * Robolectric tests of the server-list singleton. It fetches a JSON map of server id to settings
 * from a dev or publish URL, keeps the parsed list until setNeedUpdate, picks a server for this
 * platform, version and channel, saves its id in shared preferences and reports through a
 * delegate. A local HttpServer returns the current body with the chosen status and queues each
 * path, while the delegate queues "data id" and "result code" strings, so tests read outcomes in
 * order.
 */
package com.netease.betasdk.serverlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.netease.betasdk.data.NtGameData;
import com.netease.betasdk.utils.NtBetaUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NtServerListTest {
	// The app's version name (manifest) is 1.0.0, the platform android (2), the channel ch1.
	static final String PLATFORM = "\"2\":{\"name\":\"p\",\"platform\":\"2\",\"version\":\"1.0.0\",\"host\":\"h2\"}";
	/**
	 * ch1 appears in this comma-separated channel field, so server 3 fits the channel.
	 */
	static final String CHANNEL = "\"3\":{\"name\":\"c\",\"channel\":\"ch0,ch1\"}";
	/**
	 * Two servers with no channel: 4 without a platform, 5 for android; the precedence test
	 * expects 5.
	 */
	static final String DEFAULT = "\"4\":{\"name\":\"d\"},\"5\":{\"name\":\"d2\",\"platform\":\"2\"}";

	HttpServer http;
	/**
	 * Read by the server thread, so changes made by the test are seen at once.
	 */
	volatile String body;
	volatile int status = 200;
	final BlockingQueue<String> paths = new LinkedBlockingQueue<>();
	final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
	NtServerList list;

	@Before
	public void setUp() throws Exception {
		NtBetaUtil.mainActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		NtGameData.Instance().channel = "ch1";
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			paths.add(ex.getRequestURI().getPath());
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// An empty body is sent with length -1, meaning no response body.
			ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		list = NtServerList.getInstance();
		list.delegate = new NtServerListDelegate() {
			public void ServerListMatchResult(int code, String data) { calls.add("result " + code); }
			public void ServerListMatchData(String serverid) { calls.add("data " + serverid); }
		};
		// The singleton keeps its list, config and pick between tests, so they are cleared; the
		// last argument false selects publish mode, which fetches the /pub URL.
		list.serverList.clear();
		list.configString = null;
		list.selectedServer = null;
		list.initConfig(url("/dev"), url("/pub"), 300, false);
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	String next() throws InterruptedException {
		// Waits up to 10 s for a delegate call and gives null on timeout.
		return calls.poll(10, TimeUnit.SECONDS);
	}

	String match(String servers) throws InterruptedException {
		body = "{" + servers + "}";
		NtServerList.setNeedUpdate();
		list.matchServer();
		String first = next();
		// A match reports data and then result; a failed match reports only a result, so one poll
		// is enough.
		return first.startsWith("data") ? first + ", " + next() : first;
	}

	int savedId() {
		// Defaults to 1 so that an unsaved pick is told apart from the -1 a reset stores.
		return NtBetaUtil.GetSharedPreferences().getInt("key_ntserverlist", 1);
	}

	@Test
	public void publishModeFetchesMatchesSavesAndReports() throws Exception {
		// Server 0 also fits platform and version, yet server 2 is the pick.
		String zero = "\"0\":{\"name\":\"z\",\"platform\":\"2\",\"version\":\"1.0.0\"}";
		assertEquals("data 2, result 200", match(zero + "," + DEFAULT + "," + PLATFORM));
		assertEquals("/pub", paths.poll());
		assertEquals(2, savedId());
		assertEquals("h2", list.getServerConfig("host"));
	}

	@Test
	public void cachedListIsMatchedWithoutFetchingUntilSetNeedUpdate() throws Exception {
		match(PLATFORM);
		ServerInfo parsed = list.serverList.get(0);
		// Without setNeedUpdate the cached list answers at once, so the calls are already queued
		// and no request is made; after setNeedUpdate the list is fetched again but the parsed
		// entry stays the same object.
		list.matchServer();
		assertEquals("data 2", calls.poll());
		assertEquals("result 200", calls.poll());
		assertEquals(1, paths.size());
		NtServerList.setNeedUpdate();
		list.matchServer();
		assertEquals("data 2", next());
		assertEquals(2, paths.size());
		assertSame(parsed, list.serverList.get(0));
	}

	@Test
	public void developModeShowsTheSelectorAndOkReportsTheChoice() throws Exception {
		// Develop mode fetches /dev and lists all three servers, the dev-only one included, with
		// row 1 checked; tapping row 2 and OK picks server 6, which is saved and is checked when
		// the selector reopens.
		list.initConfig(url("/dev"), url("/pub"), 300, true);
		body = "{" + PLATFORM + ",\"1\":{\"name\":\"one\"},\"6\":{\"name\":\"six\",\"dev\":\"true\"}}";
		list.matchServer();
		AlertDialog dialog = awaitDialog();
		assertEquals("/dev", paths.poll());
		assertEquals(3, dialog.getListView().getCount());
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("data 6", calls.poll());
		assertEquals("result 200", calls.poll());
		assertEquals(6, savedId());

		NtServerList.showServerSelector();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, again.getListView().getCheckedItemPosition());
	}

	@Test
	public void okWithoutATapReportsTheCheckedRow() throws Exception {
		match(PLATFORM);
		// A list with only a platform-1 server gives no match, yet the selector still offers it
		// with row 0 checked.
		assertEquals("result -1", match("\"7\":{\"platform\":\"1\"}"));
		NtServerList.showServerSelector();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("data 7", calls.poll());
		assertEquals("result 200", calls.poll());

		// With an empty body and a reset, OK has nothing to report but result -1.
		assertEquals("result -1", match(""));
		NtServerList.resetServerList();
		NtServerList.showServerSelector();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("result -1", calls.poll());
	}

	AlertDialog awaitDialog() throws InterruptedException {
		// The dialog appears only after the background fetch, so this polls for about 10 s, idling
		// the main looper each round.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) return dialog;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void resetServerListForgetsThePick() throws Exception {
		match(PLATFORM);
		NtServerList.resetServerList();
		assertEquals(-1, savedId());
		assertNull(list.getServerConfig("host"));
	}

	@Test
	public void failedFetchIsReportedAndFetchedAgain() throws Exception {
		status = 500;
		// A 500 status and an empty 200 body both report 0, and each failed match fetches again
		// without setNeedUpdate, hence 3 requests; a stopped server reports 0 too.
		assertEquals("result 0", match(PLATFORM));
		status = 200;
		body = "";
		list.matchServer();
		assertEquals("result 0", next());
		list.matchServer();
		assertEquals("result 0", next());
		assertEquals(3, paths.size());
		http.stop(0);
		list.matchServer();
		assertEquals("result 0", next());
	}

	@Test
	public void platformServerBeatsChannelServerBeatsLastDefault() throws Exception {
		assertEquals("data 2, result 200", match(DEFAULT + "," + CHANNEL + "," + PLATFORM));
		assertEquals("data 3, result 200", match(DEFAULT + "," + CHANNEL));
		assertEquals("data 5, result 200", match(DEFAULT));
	}

	@Test
	public void filteredServersLeaveNoMatch() throws Exception {
		// Each is ruled out: another platform, an older version, another channel, and a dev-only
		// server in publish mode.
		String ios = "\"7\":{\"platform\":\"1\"}";
		String version = "\"8\":{\"platform\":\"2\",\"version\":\"0.9\"}";
		String channel = "\"9\":{\"channel\":\"ch2\"}";
		String dev = "\"10\":{\"platform\":\"2\",\"version\":\"1.0.0\",\"dev\":\"true\"}";
		assertEquals("result -1", match(ios + "," + version + "," + channel + "," + dev));
	}

	@Test
	public void serverInfoDefaultsMissingPlatformChannelAndVersionToAll() throws Exception {
		// Missing fields default to platform 0 and to channel and version all; a string platform
		// is parsed, typed JSON values are read, and a JSON null config value gives the default
		// passed in.
		ServerInfo info = new ServerInfo(1, new JSONObject("{\"name\":\"n\"}"));
		assertEquals(0, info.platform);
		assertEquals("all", info.channel);
		assertEquals("all", info.version);
		ServerInfo given = new ServerInfo(2, new JSONObject("{\"platform\":\"1\",\"channel\":\"c\",\"version\":\"v\"}"));
		assertEquals(1, given.platform);
		assertEquals("c", given.channel);
		assertEquals("v", given.version);
		ServerInfo typed = new ServerInfo(3, new JSONObject("{\"platform\":2,\"dev\":true,\"note\":null}"));
		assertEquals(2, typed.platform);
		assertEquals(true, typed.isDevelopMode);
		assertNull(typed.getServerConfig("note", null));
	}
}
