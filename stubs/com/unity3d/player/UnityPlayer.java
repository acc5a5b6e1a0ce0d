/*
 * Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which hosts this plug-in in the
 * game. Only the members the plug-in uses: the player activity, and UnitySendMessage, which here
 * prints one line with its three arguments instead of calling into the engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
