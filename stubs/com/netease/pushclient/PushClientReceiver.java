/*
 * Stand-in for the push SDK's receiver base class (com.netease.pushclient.PushClientReceiver), which
 * can't be had here. The push service (see PushManager) broadcasts its two kinds of event to the
 * app's subclass, declared in the manifest: a new device id, and a notification message, which the
 * base onReceiveNotifyMessage posts on the system's NotificationManager.
 */
package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.netease.push.utils.NotifyMessage;

public abstract class PushClientReceiver extends BroadcastReceiver {
	public static final String ACTION_NEW_DEVID = "com.netease.pushclient.action.NEW_DEVID";
	public static final String ACTION_NOTIFY_MESSAGE = "com.netease.pushclient.action.NOTIFY_MESSAGE";
	public static final String EXTRA_DEVID = "devid";

	private boolean forceShowMsgOnFront;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NEW_DEVID.equals(intent.getAction())) {
			onGetNewDevId(context, intent.getStringExtra(EXTRA_DEVID));
		} else if (ACTION_NOTIFY_MESSAGE.equals(intent.getAction())) {
			NotifyMessage message = NotifyMessage.getFrom(intent);
			if (message != null) {
				onReceiveNotifyMessage(context, message);
			}
		}
	}

	public abstract void onGetNewDevId(Context context, String devId);

	/** Show messages even while the app is in front (by default they are shown only when it isn't). */
	public void setForceShowMsgOnFront(boolean force) {
		forceShowMsgOnFront = force;
	}

	/** Posts the message as a notification; tapping it opens the app with the message on the intent. */
	public void onReceiveNotifyMessage(Context context, NotifyMessage message) {
		if (PushManager.appOnFront && !forceShowMsgOnFront || PushManager.isRepeat(message)) {
			return;
		}
		String pkg = context.getPackageName();
		Intent open = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (open == null) {
			open = new Intent(Intent.ACTION_MAIN).setPackage(pkg);
		}
		open.putExtra(NotifyMessage.EXTRA, message);
		PendingIntent tap = PendingIntent.getActivity(context, message.getNotifyid(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, PushManager.channelId) : new Notification.Builder(context);
		builder.setSmallIcon(message.getIcon()).setContentTitle(message.getTitle()).setContentText(message.getMsg())
				.setContentIntent(tap).setAutoCancel(true).setDefaults(PushManager.notificationDefaults());
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(message.getNotifyid(), builder.build());
	}
}
