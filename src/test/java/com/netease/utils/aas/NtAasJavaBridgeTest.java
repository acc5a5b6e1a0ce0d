/*
 * Tests NtAasJavaBridge against a local AasServer. Messages bound for Unity are read back from
 * standard output, as lines that start with TO_UNITY followed by a JSON payload. deliver() waits
 * until a reply is posted to the main looper, runs it, and collects those lines. The bridge keeps
 * the listener, the heartbeat and the ids from InitServerInfo and SendGetInfoMsg across calls, so
 * tearDown stops the heartbeat, unregisters and stops the server.
 */
package com.netease.utils.aas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.netease.aas.server.AasServer;
import com.netease.betasdk.utils.NtBetaUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NtAasJavaBridgeTest {
	/**
	 * Target object and method come first, then the JSON reply after the final space.
	 */
	private static final String TO_UNITY = "UnitySendMessage NtAasNativeBridgeAndroid OnNativeMsgReceived ";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private AasServer server;

	@Before
	public void setUp() throws Exception {
		server = new AasServer();
		// The product (7) and channel ("ch 1") set here come back in every reply.
		NtAasJavaBridge.InitServerInfo(server.getUrl(), 7, "ch 1", false);
		stdout = System.out;
		// Autoflush with UTF-8 makes each printed line readable from out straight away.
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		// These calls run before server.stop so no heartbeat or listener carries over into the
		// next test.
		NtAasJavaBridge.StopHeartBeatTick();
		NtAasJavaBridge.UnregisterAasMessageListener();
		server.stop();
	}

	/** Waits up to timeoutMs for a reply to be posted to the main thread, runs it, and returns what reached Unity. */
	private List<String> deliver(long timeoutMs) throws Exception {
		// Polls while the main looper has nothing queued; the reply comes from a background
		// request that posts to the main thread, and the loop gives up at the timeout.
		for (long end = System.currentTimeMillis() + timeoutMs; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>();
		for (String line : out.toString("UTF-8").split("\n")) {
			if (line.startsWith(TO_UNITY)) {
				messages.add(line.substring(TO_UNITY.length()));
			}
		}
		// Clearing out means the next call sees only new lines.
		out.reset();
		return messages;
	}

	private JSONObject one() throws Exception {
		List<String> messages = deliver(5000);
		// Exactly one message is required, and the message list is shown on failure.
		assertEquals(messages.toString(), 1, messages.size());
		return new JSONObject(messages.get(0));
	}

	@Test
	public void getInfoReplyReachesUnityWithTheIdsOfInitServerInfo() throws Exception {
		NtAasJavaBridge.RegisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "role 1", "login");
		JSONObject reply = one();
		assertEquals("getinfo", reply.getString("msg"));
		assertEquals("7", reply.getString("product"));
		assertEquals("ch 1", reply.getString("channel"));
		assertEquals("dev-1", reply.getString("device"));
		assertEquals("role 1", reply.getString("role"));
		assertEquals("login", reply.getString("type"));
		// The heartbeat has not started, so play time is 0.
		assertEquals(0, reply.getInt("playTime"));
	}

	@Test
	public void heartBeatReportsPlayTimeEachIntervalUntilStopped() throws Exception {
		NtAasJavaBridge.RegisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "r2", "login");
		one();
		// The heartbeat runs on looper time every 60 s: nothing at 59 s, playTime 60 at 60 s, then
		// 120; after stopping, five minutes give nothing.
		NtAasJavaBridge.StartHeartBeatTick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		// A short wait is enough to show that nothing was posted.
		assertTrue(deliver(300).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		JSONObject reply = one();
		assertEquals("heartbeat", reply.getString("msg"));
		assertEquals("r2", reply.getString("role"));
		assertEquals(60, reply.getInt("playTime"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(120, one().getInt("playTime"));
		NtAasJavaBridge.StopHeartBeatTick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(deliver(500).isEmpty());
	}

	@Test
	public void kickRoleIsCountedForTheRoleOfGetInfo() throws Exception {
		NtAasJavaBridge.RegisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "r3", "login");
		one();
		NtAasJavaBridge.SendKickRoleMsg();
		JSONObject reply = one();
		assertEquals("kick", reply.getString("msg"));
		assertEquals("r3", reply.getString("role"));
		// One kick is counted for the role that the last get-info request carried.
		assertEquals(1, reply.getInt("kicks"));
	}

	@Test
	public void openRealNamePageStartsBrowserOnTheServer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NtBetaUtil.mainActivity = activity;
		// No listener is needed here; the role r4 from this call ends up in the real-name URL that
		// opens in a VIEW intent on mainActivity.
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "r4", "login");
		NtAasJavaBridge.OpenRealNamePage();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String url = intent.getData().toString();
		assertTrue(url, url.startsWith(server.getUrl() + "?msg=realname&") && url.contains("&role=r4"));
	}

	@Test
	public void messageAfterUnregisterIsDropped() throws Exception {
		NtAasJavaBridge.RegisterAasMessageListener();
		// After unregistering, the reply is dropped, so the full 5 s wait sees nothing.
		NtAasJavaBridge.UnregisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "r5", "login");
		assertTrue(deliver(5000).isEmpty());
	}

	@Test
	public void repeatedRegisterKeepsOneListener() throws Exception {
		NtAasJavaBridge.RegisterAasMessageListener();
		// Registering twice must still deliver the reply once, since one() requires exactly one
		// message.
		NtAasJavaBridge.RegisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "r6", "login");
		one();
	}

	@Test
	public void unreachableServerGivesFailureMessage() throws Exception {
		// With the server already stopped, a reply still arrives, carrying an error that starts
		// with "request failed".
		server.stop();
		NtAasJavaBridge.RegisterAasMessageListener();
		NtAasJavaBridge.SendGetInfoMsg("dev-1", "r7", "login");
		JSONObject reply = one();
		assertEquals("getinfo", reply.getString("msg"));
		assertTrue(reply.getString("error"), reply.getString("error").startsWith("request failed"));
	}
}
