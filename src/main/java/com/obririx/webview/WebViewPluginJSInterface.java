/*
 * Passes each text that page JavaScript sends through call() to the Unity GameObject named at
 * construction, as an OnJavascriptCall message, after logging it at debug level.
 */
package com.obririx.webview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

// ページのJavaScriptから "Unity" として呼ばれるインターフェース
public class WebViewPluginJSInterface {
    private final String gameObject;

    public WebViewPluginJSInterface(String gameObject) {
        this.gameObject = gameObject;
    }

    // Unity.call(text): テキストをUnityのGameObjectへ渡す
    @JavascriptInterface
    public void call(String message) {
        WebViewPluginLog.print("JavaScriptから: " + message);
        UnityPlayer.UnitySendMessage(gameObject, "OnJavascriptCall", message);
    }
}
