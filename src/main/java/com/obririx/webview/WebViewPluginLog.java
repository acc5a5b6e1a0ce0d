/*
 * Writes the plugin's log lines at debug level under one fixed tag.
 */
package com.obririx.webview;

import android.util.Log;

public class WebViewPluginLog {
    private static final String TAG = "WebViewPlugin";

    // ログ出力
    public static void print(String message) {
        Log.d(TAG, message);
    }
}
