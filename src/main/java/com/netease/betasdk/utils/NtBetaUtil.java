package com.netease.betasdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.netease.betasdk.NtBetaSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class NtBetaUtil {
	/**
	 * Set by NtBetaSdkAPI.SetMainActivity; every call below that needs a context uses it.
	 */
	public static Activity mainActivity;

	public static Activity getActivity() {
		return mainActivity;
	}

	public static void ShowLog(String tag, String info) {
		if (NtBetaSdk.ENABLE_LOG) {
			Log.i(tag, info);
		}
	}

	// 小写十六进制的md5
	public static String md5(String str) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 小写十六进制
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String getVersionName() {
		try {
			Activity activity = getActivity();
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void deleteDir(String path) {
		if (path != null) {
			deleteFile(new File(path));
		}
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Copies the asset folder assetPath (with its sub-folders) into destDir; false when there is
	 * nothing to copy or a file fails.
	 */
	public static boolean CopyAssets(String assetPath, String destDir) {
		try {
			AssetManager assets = getActivity().getAssets();
			String[] names = assets.list(assetPath);
			if (names == null || names.length == 0) {
				return false;
			}
			createDir(destDir);
			for (String name : names) {
				String from = assetPath.length() == 0 ? name : assetPath + "/" + name;
				String to = new File(destDir, name).getPath();
				String[] sub = assets.list(from);
				if (sub != null && sub.length > 0) {
					if (!CopyAssets(from, to)) {
						return false;
					}
					continue;
				}
				InputStream in = assets.open(from);
				OutputStream out = new FileOutputStream(to);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean hasNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static SharedPreferences GetSharedPreferences() {
		Activity activity = getActivity();
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor GetSharedPreferencesEditor() {
		return GetSharedPreferences().edit();
	}
}
