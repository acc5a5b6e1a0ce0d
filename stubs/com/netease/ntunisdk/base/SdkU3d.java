/*
 * Stand-in for NetEase's UniSDK Unity bridge (com.netease.ntunisdk.base.SdkU3d), the game's
 * sign-in and sharing SDK. Only the members the web view calls: props kept in memory,
 * ntHasPlatform telling whether that platform's app is installed, and ntShare handing the image
 * to the system's share chooser instead of the platform's own SDK.
 */
package com.netease.ntunisdk.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkU3d {
	private static final SdkU3d inst = new SdkU3d();
	private static final Map<String, String> PLATFORM_APPS = Map.of("Weixin", "com.tencent.mm", "Weibo", "com.sina.weibo");
	private final Map<String, String> props = new ConcurrentHashMap<>();

	public static SdkU3d getInst() {
		return inst;
	}

	public void setPropStr(String key, String value) {
		props.put(key, value);
	}

	public String getPropStr(String key) {
		return props.getOrDefault(key, "");
	}

	public boolean ntHasPlatform(String platform) {
		String app = PLATFORM_APPS.get(platform);
		if (app == null) {
			return false;
		}
		try {
			UnityPlayer.currentActivity.getPackageManager().getPackageInfo(app, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void ntShare(String shareInfo) throws JSONException {
		JSONObject info = new JSONObject(shareInfo);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(info.getString("image"))))
				.putExtra(Intent.EXTRA_SUBJECT, info.optString("title"))
				.putExtra(Intent.EXTRA_TEXT, info.optString("text"));
		UnityPlayer.currentActivity.startActivity(Intent.createChooser(send, info.optString("title")));
	}
}
