/*
 * Stand-in for the push SDK (com.netease.pushclient.PushManager) and its push server, which can't
 * be had here. It does the local part for real: init checks that the app declares a receiver for
 * the push events, channels are created on the system's NotificationManager, the settings shape
 * the notifications PushClientReceiver posts, and applicationLifeListen tracks whether the app is
 * in front. The server's side is plain: startService makes a device id once (kept in shared
 * preferences) and hands it to the app's receiver by broadcast.
 */
package com.netease.pushclient;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.netease.push.utils.NotifyMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
	public interface PushManagerCallback {
		void onInitSuccess();

		void onInitFailed(String error);
	}

	private static Context appContext;
	private static String devId;
	private static int niepushMode;
	private static boolean sound = true;
	private static boolean vibrate = true;
	private static boolean repeatProtect = true;
	private static final Set<String> shownReqIds = new HashSet<>();
	static String channelId = "default";
	static boolean appOnFront;

	public static void init(Context context, PushManagerCallback callback) {
		appContext = context.getApplicationContext();
		Intent probe = new Intent(PushClientReceiver.ACTION_NEW_DEVID).setPackage(appContext.getPackageName());
		if (appContext.getPackageManager().queryBroadcastReceivers(probe, 0).isEmpty()) {
			callback.onInitFailed("no receiver for " + PushClientReceiver.ACTION_NEW_DEVID + " in the manifest");
		} else {
			callback.onInitSuccess();
		}
	}

	public static void setNiepushMode(int mode) {
		niepushMode = mode;
	}

	/** Creates the channel (in its group, when one is named); later notifications are posted on it. */
	public static void createPushChannel(String groupId, String groupName, String id, String name,
			boolean lights, boolean vibration, boolean badge, String description) {
		channelId = id;
		if (Build.VERSION.SDK_INT < 26) {
			return;
		}
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
		if (!groupId.isEmpty()) {
			manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
			channel.setGroup(groupId);
		}
		channel.enableLights(lights);
		channel.enableVibration(vibration);
		channel.setShowBadge(badge);
		channel.setDescription(description);
		manager.createNotificationChannel(channel);
	}

	public static void startService() {
		SharedPreferences prefs = appContext.getSharedPreferences("ngpush", Context.MODE_PRIVATE);
		devId = prefs.getString("devid", null);
		if (devId == null) {
			devId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("devid", devId).apply();
		}
		appContext.sendBroadcast(new Intent(PushClientReceiver.ACTION_NEW_DEVID)
				.setPackage(appContext.getPackageName()).putExtra(PushClientReceiver.EXTRA_DEVID, devId));
	}

	public static String getDevId() {
		return devId;
	}

	/** Tracks whether one of the app's activities is in front (resumed). */
	public static void applicationLifeListen(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				appOnFront = true;
			}

			public void onActivityPaused(Activity activity) {
				appOnFront = false;
			}

			public void onActivityCreated(Activity activity, Bundle state) {}

			public void onActivityStarted(Activity activity) {}

			public void onActivityStopped(Activity activity) {}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public static void enableSound(boolean enable) {
		sound = enable;
	}

	public static void enableVibrate(boolean enable) {
		vibrate = enable;
	}

	public static void enableRepeatProtect(boolean enable) {
		repeatProtect = enable;
	}

	static int notificationDefaults() {
		return (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
	}

	/** With repeat protection on, a message whose request id was already shown is dropped. */
	static boolean isRepeat(NotifyMessage message) {
		return !shownReqIds.add(String.valueOf(message.getReqid())) && repeatProtect;
	}
}
