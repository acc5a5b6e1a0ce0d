/*
 * Robolectric tests of the NgPush bridge between the push SDK and Unity. Init must set up the
 * notification channels and their group, startService must hand the device id to Unity once,
 * receiver broadcasts must be forwarded, and notification intents must reach Unity as JSON. Unity
 * messages are read from System.out, which setUp redirects to a buffer, and log lines are read
 * from ShadowLog.
 */
package com.netease.betastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;
import com.netease.pushclient.PushManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NgPushTest {
	/**
	 * Receives all printed output, where the UnitySendMessage lines appear.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	/**
	 * The real stdout, taken before setUp redirects it and put back in tearDown.
	 */
	private final PrintStream stdout = System.out;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// NgPush keeps its state in statics; each test starts from a fresh process's state.
		for (String name : new String[] {"initNgpushResult", "startNgpushResult"}) {
			// The target of setBoolean is null because both fields are static.
			Field f = NgPush.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setBoolean(null, false);
		}
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private String sent() {
		// Idles the main looper first so that messages posted to it are printed before reading.
		shadowOf(Looper.getMainLooper()).idle();
		return unity.toString();
	}

	private boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void initCreatesTheTwoChannels() {
		NgPush.init(app);
		// Expects notify_channel, the ngpush channel inside group GROUP_UNISDK_NGPUSH_NAME, and
		// that group's display name.
		assertNotNull(notifications.getNotificationChannel("notify_channel"));
		assertEquals("GROUP_UNISDK_NGPUSH_NAME", notifications.getNotificationChannel("channel_unisdk_ngpush_name").getGroup());
		assertEquals("通知类别", notifications.getNotificationChannelGroup("GROUP_UNISDK_NGPUSH_NAME").getName());
	}

	@Test
	public void startServiceHandsTheDevIdToUnityOnceAndLogsIt() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		NgPush.init(activity);
		NgPush.startService(activity);
		// Called twice, yet the device id must reach Unity once: the first and last index of the
		// line match.
		NgPush.startService(activity);
		String devId = PushManager.getDevId();
		assertNotNull(devId);
		String line = "UnitySendMessage NgPushMgr OnNgPushCallback " + devId;
		String out = sent();
		assertTrue(out, out.contains(line));
		assertEquals(out.indexOf(line), out.lastIndexOf(line));
		assertTrue(logged("devId=" + devId));
		assertTrue(logged("startService had finished"));
	}

	@Test
	public void startServiceDoesNothingBeforeInitOrAfterAFailedInit() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		NgPush.startService(activity);
		// With the receiver disabled the push SDK can't deliver its events: init fails.
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, MyPushClientReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// startService after the failed init must neither log a device id nor message Unity.
		NgPush.init(activity);
		NgPush.startService(activity);
		assertTrue(logged("onInitFailed"));
		assertFalse(logged("devId="));
		assertFalse(sent().contains("UnitySendMessage"));
	}

	@Test
	public void newDevIdBroadcastGoesToUnity() {
		// Limited to this package so that only the app's receiver gets it; no init is needed for
		// the id to be forwarded.
		app.sendBroadcast(new Intent(PushClientReceiver.ACTION_NEW_DEVID).setPackage(app.getPackageName())
				.putExtra(PushClientReceiver.EXTRA_DEVID, "dev-42"));
		assertTrue(sent().contains("UnitySendMessage NgPushMgr OnNgPushCallback dev-42"));
	}

	@Test
	public void notifyMessageIsPostedWithItsIconEvenWithTheAppInFront() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		NgPush.init(controller.get());
		NgPush.startService(controller.get());
		// Pausing and resuming leaves the activity in front when the message arrives.
		controller.pause().resume();
		app.sendBroadcast(new Intent(PushClientReceiver.ACTION_NOTIFY_MESSAGE).setPackage(app.getPackageName())
				.putExtra(NotifyMessage.EXTRA, new NotifyMessage(7, "Event", "Starts now", "{}", "req-7")));
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf(notifications).getNotification(7);
		assertNotNull(posted);
		// The icon is looked up by name and must exist, since 0 means no such resource.
		int icon = app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName());
		assertNotEquals(0, icon);
		assertEquals(icon, posted.getSmallIcon().getResId());
		assertEquals("Event", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("channel_unisdk_ngpush_name", posted.getChannelId());
	}

	@Test
	public void notificationIntentsGoToUnityAsJson() throws Exception {
		Intent launch = new Intent().putExtra(NotifyMessage.EXTRA, new NotifyMessage(3, "Title", "Body", "{\"k\":1}", "req-3"));
		NgPush.onCreateMsg(Robolectric.buildActivity(Activity.class, launch).setup().get());
		// A plain MAIN intent carries no message; the output must be a single prefixed JSON line,
		// so this call sends nothing.
		NgPush.onNewIntent(new Intent(Intent.ACTION_MAIN));
		String prefix = "UnitySendMessage Main Camera ngpush_message ";
		String out = sent().trim();
		assertTrue(out, out.startsWith(prefix));
		// Everything after the prefix must parse as one JSON object with the message's five
		// fields.
		JSONObject json = new JSONObject(out.substring(prefix.length()));
		assertEquals(3, json.getInt("notifyId"));
		assertEquals("Title", json.getString("title"));
		assertEquals("Body", json.getString("msg"));
		assertEquals("{\"k\":1}", json.getString("ext"));
		assertEquals("req-3", json.getString("reqId"));
	}
}
