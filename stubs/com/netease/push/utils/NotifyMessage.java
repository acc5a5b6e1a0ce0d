/*
 * Stand-in for the push SDK's notification message (com.netease.push.utils.NotifyMessage), which
 * can't be had here. A message travels as one extra of an intent: the push service's broadcast to
 * the app's receiver, and the intent that opens the app when its notification is tapped.
 */
package com.netease.push.utils;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

public class NotifyMessage implements Serializable {
	public static final String EXTRA = "com.netease.push.utils.NotifyMessage";

	private final int notifyid;
	private final String title;
	private final String msg;
	private final String ext;
	private final String reqid;
	private int icon;

	public NotifyMessage(int notifyid, String title, String msg, String ext, String reqid) {
		this.notifyid = notifyid;
		this.title = title;
		this.msg = msg;
		this.ext = ext;
		this.reqid = reqid;
	}

	/** The message carried by the intent, or null when it carries none. */
	public static NotifyMessage getFrom(Intent intent) {
		Object message = intent == null ? null : intent.getSerializableExtra(EXTRA);
		return message instanceof NotifyMessage ? (NotifyMessage) message : null;
	}

	/** The message carried by the intent that started the activity, or null. */
	public static NotifyMessage getFrom(Activity activity) {
		return getFrom(activity.getIntent());
	}

	public int getNotifyid() {
		return notifyid;
	}

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	public String getExt() {
		return ext;
	}

	public String getReqid() {
		return reqid;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return "NotifyMessage{notifyid=" + notifyid + ", title=" + title + ", msg=" + msg + ", ext=" + ext + ", reqid=" + reqid + "}";
	}
}
