/*
 * Stand-in for the UniSDK base library's log helper (com.netease.ntunisdk.base.UniSdkUtils), which
 * can't be had here. Only the members the plug-in calls: d and i write to Android's log.
 */
package com.netease.ntunisdk.base;

import android.util.Log;

public class UniSdkUtils {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
