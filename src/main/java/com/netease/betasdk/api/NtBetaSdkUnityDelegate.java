package com.netease.betasdk.api;

import com.unity3d.player.UnityPlayer;

/**
 * The delegate SetupPatchSystem installs outside DEV_MODE: every callback's JSON goes to Unity.
 */
public class NtBetaSdkUnityDelegate extends NtBetaSdkDefaultDelegate {
	public static String U3DModuleName = "NtBetaSdkMgr";
	public static String callbackType = "OnNtBetaSdkCallback";

	private static NtBetaSdkUnityDelegate unityInstance;

	static public NtBetaSdkUnityDelegate Instance() {
		if (unityInstance == null) {
			unityInstance = new NtBetaSdkUnityDelegate();
		}
		return unityInstance;
	}

	@Override
	public void SendMessage(String str) {
		UnityPlayer.UnitySendMessage(U3DModuleName, callbackType, str);
	}
}
