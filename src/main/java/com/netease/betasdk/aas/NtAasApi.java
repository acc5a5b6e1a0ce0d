package com.netease.betasdk.aas;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.betasdk.utils.NtBetaUtil;
import com.netease.betasdk.utils.NtStringUtil;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The anti-addiction client. Each call is one HTTP GET to the URL given to InitServerInfo, naming
 * the message (msg) and the ids (product, channel, device, role) as parameters. The reply's body,
 * or a message saying that the request failed, is handed on to NtAasUnityDelegate on the main thread.
 */
public class NtAasApi {
	private static final String TAG = "NtAasApi";
	/**
	 * Seconds of play time between two heartbeats; each heartbeat reports them.
	 */
	public static final int HEARTBEAT_INTERVAL = 60;

	private static String s_serverUrl;
	private static int s_productCode;
	private static String s_channelCode;
	private static boolean s_isDebug;
	private static String s_deviceId;
	private static String s_roleId;

	private static final Handler s_handler = new Handler(Looper.getMainLooper());
	private static final Runnable s_heartBeat = new Runnable() {
		@Override
		public void run() {
			Send("heartbeat", "&time=" + HEARTBEAT_INTERVAL);
			s_handler.postDelayed(this, HEARTBEAT_INTERVAL * 1000L);
		}
	};

	public static void InitServerInfo(String serverUrl, int productCode, String channelCode, boolean isDebug) {
		s_serverUrl = serverUrl;
		s_productCode = productCode;
		s_channelCode = channelCode;
		s_isDebug = isDebug;
	}

	/**
	 * Asks for the player's anti-addiction state; the device and role are kept for the later calls.
	 */
	public static void SendGetInfoMsg(String deviceId, String roleId, String msgType) {
		s_deviceId = deviceId;
		s_roleId = roleId;
		Send("getinfo", "&type=" + Encode(msgType));
	}

	public static void SendKickRoleMsg() {
		Send("kick", "");
	}

	public static void StartHeartBeatTick() {
		s_handler.removeCallbacks(s_heartBeat);
		s_handler.postDelayed(s_heartBeat, HEARTBEAT_INTERVAL * 1000L);
	}

	public static void StopHeartBeatTick() {
		s_handler.removeCallbacks(s_heartBeat);
	}

	public static void OpenRealNamePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url("realname", "")));
		NtBetaUtil.getActivity().startActivity(intent);
	}

	private static String Url(String msg, String params) {
		return s_serverUrl + "?msg=" + msg + "&product=" + s_productCode + "&channel=" + Encode(s_channelCode)
				+ "&device=" + Encode(s_deviceId) + "&role=" + Encode(s_roleId) + params;
	}

	private static String Encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void Send(final String msg, String params) {
		final String url = Url(msg, params);
		new Thread(() -> {
			final String message = Request(msg, url);
			s_handler.post(() -> NtAasUnityDelegate.SendMessage(message));
		}).start();
	}

	private static String Request(String msg, String url) {
		if (s_isDebug) {
			Log.d(TAG, "request " + url);
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = con.getInputStream()) {
				return NtStringUtil.convertStreamToString(in);
			}
		} catch (Exception e) {
			Log.w(TAG, "request failed " + url, e);
			HashMap<String, Object> failure = new HashMap<String, Object>();
			failure.put("msg", msg);
			failure.put("error", "request failed: " + e);
			return new JSONObject(failure).toString();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
