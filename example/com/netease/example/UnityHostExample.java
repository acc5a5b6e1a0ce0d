/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import android.app.Activity;
import android.view.ViewGroup;

import com.obririx.webview.WebViewPluginWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		webView(activity);
	}

	// The in-game web view: created on the activity, added to it, and given the page of -Dwebview.url.
	private void webView(Activity activity) {
		String url = System.getProperty("webview.url", "about:blank");
		WebViewPluginWebView webView = new WebViewPluginWebView(activity, "WebViewManager(Clone)");
		activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
		System.out.println("WebView loading " + webView.getUrl());
	}
}
