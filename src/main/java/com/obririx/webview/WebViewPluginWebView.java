package com.obririx.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.ntunisdk.base.SdkU3d;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class WebViewPluginWebView extends WebView {
    public WebViewPluginWebView(Context context, final String gameObject) {
        super(context);
        // コンストラクター
        // 各種イベントリスナーの登録
        this.setWebChromeClient(new WebChromeClient() {
            // 読み込み進捗状況の通知
            @Override
            public void onProgressChanged(WebView view, int progress) {
                WebViewPluginLog.print("読み込み進捗状況: " + progress + "%");
                // UnitySendMessage takes only strings, so the 0–100 progress is sent as its
                // decimal text.
                UnityPlayer.UnitySendMessage(gameObject, "OnProgressChangedCall", String.valueOf(progress));
            }
        });
        this.setWebViewClient(new WebViewClient() {
            // 次のページに遷移しようとするときに呼ばれる（true:遷移しない、false:遷移する）
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                WebViewPluginLog.print("shouldOverrideUrlLoading");
                // Returning false lets the WebView load http, https and file URLs itself; Unity is
                // only told the new URL.
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                    WebViewPluginLog.print("次のページに遷移: " + url);
                    UnityPlayer.UnitySendMessage (gameObject, "OnUrlChangedCall", url);
                    return false; // 明示的にfalseを返す
                } else
                if (url.startsWith("javascript:")) {
                    return false;
                } else
                if (url.startsWith("saveimage://")){
                    final String saveurl = url.replaceFirst("saveimage://","");
                    if (!saveurl.isEmpty()){
                        Thread t = new Thread(() -> WebViewPluginShare.saveImage(saveurl));
                        t.start();
                    }
                    return true;
                } else
                if (url.startsWith("shareimage://")){
                    final String shareurl = url.replaceFirst("shareimage://","");
                    if (!shareurl.isEmpty()){
                        Thread t = new Thread(() -> WebViewPluginShare.shareImage(shareurl));
                        t.start();
                    }
                    return true;
                } else
                if (url.startsWith("survey://")){
                    final String surveyurl = url.replaceFirst("survey://","https://");
                    if (!surveyurl.isEmpty()){
                        try
                        {
                            SdkU3d.getInst().setPropStr("WEBVIEW_CONTENT_TYPE", "SURVEY");
                            UnityPlayer.UnitySendMessage("UnisdkMgr", "OpenWebViewBySdk", String.format("%s?uid=%s&role_id=%s&server=%s", surveyurl,
                                    SdkU3d.getInst().getPropStr("UIN"), SdkU3d.getInst().getPropStr("USERINFO_UID"), SdkU3d.getInst().getPropStr("USERINFO_HOSTID")));
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    return true;
                } else {
                    // 不支持的协议跳转其他App
                    // app://变成http://，apps://变成https://
                    if(url.contains("app://"))
                    {
                        url = url.replaceFirst("app://","http://");
                    }
                    else if(url.contains("apps://"))
                    {
                        url = url.replaceFirst("apps://","https://");
                    }

                    try {
                        // A missing handler is caught and logged, and returning true keeps the
                        // WebView on its page in either case.
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            // ページエラー
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                // JSONObject.quote escapes the description and URL into JSON string literals while
                // the code stays a bare number, giving for example {"code":-2,
                // "description":"...", "url":"..."}.
                String param =
                    "{"
                    + "\"code\":" + errorCode + ", "
                    + "\"description\":" + JSONObject.quote(description) + ", "
                    + "\"url\":" + JSONObject.quote(failingUrl) + "}"
                ;

                WebViewPluginLog.print("エラー発生: " + param);
                UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", param);
                view.stopLoading();
            }
        });
        // Page scripts reach the interface object as the global name "Unity".
        this.addJavascriptInterface(new WebViewPluginJSInterface(gameObject), "Unity");

        /* 設定群 */
        // View
        this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); // スクロールバーが内側にあるように(常に重なって表示)
        this.setVerticalScrollbarOverlay(true);                    // スクロールバーを重ねて表示(一時的に表示)
        this.setHorizontalScrollBarEnabled(false);                 // スクロールバーの非表示
        this.setSoundEffectsEnabled(false);                        // 効果音OFF
        this.setDrawingCacheEnabled(false);                        // キャッシュOFF(不要)
        this.setOverScrollMode(WebView.OVER_SCROLL_NEVER);         // オーバースクロール無効
        this.setFocusable(true);                                // フォーカスを有効化
        this.setFocusableInTouchMode(true);                     // 同上
        this.setBackgroundColor(Color.BLACK);                   // 背景黒

        // Only long presses on images, alone or inside a link, are claimed, and getExtra supplies
        // the hit URL. Returning false for any other hit type leaves the default long-press
        // behaviour in place.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                WebView webView = (WebView) view;
                WebView.HitTestResult result = webView.getHitTestResult();

                int type = result.getType();

                // 保存图片
                if(type == WebView.HitTestResult.IMAGE_TYPE ||
                        type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    //进行图片的保存
                    String saveurl = result.getExtra();
                    // The listener runs on the UI thread, which AlertClickImage needs because it
                    // shows its dialog directly.
                    WebViewPluginShare.AlertClickImage(saveurl);
                    return true;
                }
                return false;
            }
        });

        // WebSettings
        WebSettings webSettings = getSettings();
        // JavaScript, DOM storage and databases are enabled for page scripts, and pages are
        // decoded as UTF-8 by default.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true); //JavaScriptを有効化
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(context.getCacheDir().getPath() + "Databases");
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // ズーム機能無効化
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }
}
