/*
 * Stand-in for the diagnostics upload library (com.netease.unisdk.dctool.unisdkdctool), which
 * sends each record to the maker's collection server. Only the static members the plug-in calls:
 * the setters build one document, and ntStart prints it as one record (when the log is open)
 * instead of uploading it.
 */
package com.netease.unisdk.dctool;

import java.util.LinkedHashMap;
import java.util.Map;

public class unisdkdctool {
	private static final Map<String, Object> document = new LinkedHashMap<String, Object>();
	private static final Map<String, String> props = new LinkedHashMap<String, String>();
	private static boolean logOpen = false;

	public static synchronized void ntResetDocument() {
		document.clear();
		props.clear();
	}

	public static synchronized void ntSetLogOpen(boolean open) {
		logOpen = open;
	}

	public static synchronized void ntSetProduct(String value) {
		document.put("product", value);
	}

	public static synchronized void ntSetGroupId(String value) {
		document.put("group_id", value);
	}

	public static synchronized void ntSetChannelName(String value) {
		document.put("channel", value);
	}

	public static synchronized void ntSetUserName(String value) {
		document.put("user_name", value);
	}

	public static synchronized void ntSetUserId(String value) {
		document.put("user_id", value);
	}

	public static synchronized void ntSetServerName(String value) {
		document.put("server_name", value);
	}

	public static synchronized void ntSetServerIP(String value) {
		document.put("server_ip", value);
	}

	public static synchronized void ntSetServerPort(int value) {
		document.put("server_port", value);
	}

	public static synchronized void ntSetServerListURL(String value) {
		document.put("serverlist_url", value);
	}

	public static synchronized void ntSetPatchListURL(String value) {
		document.put("patchlist_url", value);
	}

	public static synchronized void ntSetPatchURL(String value) {
		document.put("patch_url", value);
	}

	public static synchronized void ntSetStartType(String value) {
		document.put("start_type", value);
	}

	public static synchronized void ntSetScene(int value) {
		document.put("scene", value);
	}

	public static synchronized void ntSetProp(String key, String value) {
		props.put(key, value);
	}

	public static synchronized void ntStart() {
		if (logOpen) {
			System.out.println("unisdkdctool " + document + " " + props);
		}
	}
}
