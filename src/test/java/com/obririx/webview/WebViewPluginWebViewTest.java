/*
 * Tests WebViewPluginWebView's page client, chrome client, JavaScript bridge and long-press menu,
 * plus WebViewPluginShare's save, share and permission flow. A local HttpServer serves a 4x4 PNG
 * for any path ending in .png and returns 404 for anything else. Unity messages are read from
 * captured standard output lines of the form "UnitySendMessage object method argument". Downloads
 * run in the background, so await() polls and idles the main looper for up to about 10 s. Both
 * share switches start off in setUp; tests turn them on as needed.
 */
package com.obririx.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.ntunisdk.base.SdkU3d;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginWebViewTest {
    /**
     * Both permissions are requested together in this order, and the permission tests compare the
     * arrays exactly.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private HttpServer server;
    private String base;
    private Activity activity;
    private WebViewPluginWebView webView;
    private WebViewClient client;
    /**
     * Set by the overridden stopLoading, so the error test can check the call without a real load.
     */
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().endsWith(".png");
            // Length -1 means the response has no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        // Port 0 lets the system pick a free port, and the base URL uses the port it got.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        WebViewPluginShare.cfShareWeixin = false;
        WebViewPluginShare.cfShareWeibo = false;
        webView = new WebViewPluginWebView(activity, "Web") {
            @Override
            public void stopLoading() {
                stopped = true;
            }
        };
        activity.setContentView(webView);
        // The client is the one WebViewPluginWebView installed itself, taken from the shadow.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        server.stop(0);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, 10 ms apart, with the looper idled each round; the final assert fails
        // if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean sent(String line) {
        // The trailing newline makes the match end at the line's end, so "…/news" does not match a
        // line for "…/news2".
        return out.toString().contains("UnitySendMessage " + line + "\n");
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset makes the next awaitDialog wait for a new dialog instead of returning this one
        // again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The reset lets a later await see a new toast even when its text is the same.
        ShadowToast.reset();
    }

    private File[] saved() {
        // Saved images are the wecc_*.png files in the public Pictures folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.startsWith("wecc_") && n.endsWith(".png"));
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void pageEventsReachTheGameObject() throws Exception {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertTrue(sent("Web OnProgressChangedCall 40"));

        // Web and file URLs return false so the WebView loads them itself, and each one is
        // reported with OnUrlChangedCall.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://game.test/news"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/a.html"));
        assertTrue(sent("Web OnUrlChangedCall https://game.test/news"));
        assertTrue(sent("Web OnUrlChangedCall file:///android_asset/a.html"));

        // The error goes out as JSON holding the code, the description (quotes escaped) and the
        // URL, and loading is stopped.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED \"game.test\"", "https://game.test/x");
        String line = out.toString().split("OnReceivedErrorCall ")[1].split("\n")[0];
        JSONObject error = new JSONObject(line);
        assertEquals(-2, error.getInt("code"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED \"game.test\"", error.getString("description"));
        assertEquals("https://game.test/x", error.getString("url"));
        assertTrue(stopped);
    }

    @Test
    public void pageScriptCallsUnity() throws Exception {
        WebViewPluginJSInterface unity = (WebViewPluginJSInterface) shadowOf(webView).getJavascriptInterface("Unity");
        unity.call("closed");
        assertTrue(sent("Web OnJavascriptCall closed"));
        // Without @JavascriptInterface the method would not be reachable from page script on API
        // 17 and above.
        assertNotNull(WebViewPluginJSInterface.class.getMethod("call", String.class).getAnnotation(JavascriptInterface.class));
    }

    @Test
    public void saveImageLinkSavesIntoPictures() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // The URL is handled even though the download 404s ("missing" does not end in .png),
        // giving the failure toast with nothing saved.
        assertTrue(client.shouldOverrideUrlLoading(webView, "saveimage://" + base + "missing"));
        awaitToast("保存失败");
        assertEquals(0, saved().length);

        assertTrue(client.shouldOverrideUrlLoading(webView, "saveimage://" + base + "nt_save.png"));
        awaitToast("保存成功");
        assertEquals(1, saved().length);
        assertNotNull(ImageIO.read(saved()[0]));
    }

    @Test
    public void shareImageLinkOffersSwitchedOnChannelsPresentAndShares() throws Exception {
        // Both channel apps are installed but only one switch is on, so the menu lists just that
        // channel's two entries.
        install("com.tencent.mm");
        install("com.sina.weibo");
        WebViewPluginShare.cfShareWeixin = true;
        assertTrue(client.shouldOverrideUrlLoading(webView, "shareimage://" + base + "nt_share.png"));
        AlertDialog menu = awaitDialog();
        assertArrayEquals(new CharSequence[] { "微信好友", "微信朋友圈" }, shadowOf(menu).getItems());

        // Picking the second entry stores the download as screen_shot.png in the external files
        // dir and starts a chooser around a send intent; OnWebViewShare goes out with an empty
        // argument.
        shadowOf(menu).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(activity.getExternalFilesDir(null), "screen_shot.png").getPath(), image.getPath());
        assertNotNull(ImageIO.read(new File(image.getPath())));
        assertTrue(sent("WebViewManager(Clone) OnWebViewShare "));
    }

    @Test
    public void shareWithNoChannelPresentFails() throws Exception {
        // Both switches are on but no app is installed, so there is a failure toast with no menu
        // and no started activity.
        WebViewPluginShare.cfShareWeixin = true;
        WebViewPluginShare.cfShareWeibo = true;
        assertTrue(client.shouldOverrideUrlLoading(webView, "shareimage://" + base + "nt_share.png"));
        awaitToast("分享失败");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void surveyLinkOpensSdkWebViewWithUserProps() {
        // The scheme becomes https and the three user props are added as uid, role_id and server;
        // the content type SURVEY is set before the SDK message goes out.
        SdkU3d.getInst().setPropStr("UIN", "u1");
        SdkU3d.getInst().setPropStr("USERINFO_UID", "r2");
        SdkU3d.getInst().setPropStr("USERINFO_HOSTID", "s3");
        assertTrue(client.shouldOverrideUrlLoading(webView, "survey://survey.test/q/7"));
        assertEquals("SURVEY", SdkU3d.getInst().getPropStr("WEBVIEW_CONTENT_TYPE"));
        assertTrue(sent("UnisdkMgr OpenWebViewBySdk https://survey.test/q/7?uid=u1&role_id=r2&server=s3"));
    }

    @Test
    public void otherSchemesOpenInAnotherAppAndJavascriptStays() {
        ShadowActivity shadow = shadowOf(activity);
        // javascript: URLs stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "javascript:void(0)"));
        assertNull(shadow.getNextStartedActivity());
        // app maps to http, apps to https, and market stays as it is; each opens in an ACTION_VIEW
        // intent and none is reported as a URL change.
        String[][] cases = { { "app://game.test/a", "http://game.test/a" }, { "apps://game.test/b", "https://game.test/b" },
                { "market://details?id=x", "market://details?id=x" } };
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, c[0]));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(c[1], view.getDataString());
        }
        assertFalse(out.toString().contains("OnUrlChangedCall"));
    }

    @Test
    public void longPressOnImageOffersSaveAndShareByItsUrl() {
        // The image name decides the entries: nt_save_share always offers save and offers share
        // only with a switch on, nt_share needs a switch, and plain offers nothing; no app is
        // installed here, so the switch alone decides.
        String[][] cases = { { "nt_save_share.png", "false", "保存图片" }, { "nt_save_share.png", "true", "保存图片,分享图片" },
                { "nt_share.png", "true", "分享图片" }, { "nt_share.png", "false", null }, { "plain.png", "true", null } };
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            WebViewPluginShare.cfShareWeibo = Boolean.parseBoolean(c[1]);
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + c[0]));
            assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[2], menu == null ? null : String.join(",", shadowOf(menu).getItems()));
        }
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "nt_save.png"));
        // A long press on a link that is not an image returns false and shows no menu.
        assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
    }

    private AlertDialog saveWithoutPermission() throws Exception {
        // Without the permission, the explanation dialog comes first; its positive button requests
        // both permissions, and nothing is saved yet.
        assertTrue(client.shouldOverrideUrlLoading(webView, "saveimage://" + base + "nt_save.png"));
        AlertDialog explain = awaitDialog();
        assertEquals("权限使用说明", shadowOf(explain).getTitle());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(0, saved().length);
        return explain;
    }

    @Test
    public void grantedPermissionSavesThePendingImage() throws Exception {
        // The image waiting from the refused attempt is saved once the grant result is passed on.
        saveWithoutPermission();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
        WebViewPluginShare.onRequestPermissionsResult(activity, requestCode, STORAGE, granted);
        awaitToast("保存成功");
        assertEquals(1, saved().length);
    }

    @Test
    public void refusedPermissionFailsOrGuidesToSettings() throws Exception {
        saveWithoutPermission();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
        // When a rationale should be shown, a denial just gives the failure toast; when it should
        // not, a guide dialog leads to the app's details settings.
        for (String p : STORAGE) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        WebViewPluginShare.onRequestPermissionsResult(activity, requestCode, STORAGE, denied);
        awaitToast("保存失败");

        for (String p : STORAGE) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
        WebViewPluginShare.onRequestPermissionsResult(activity, requestCode, STORAGE, denied);
        AlertDialog guide = awaitDialog();
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // Coming back from settings, the permission is checked again while the result code is
        // ignored (RESULT_CANCELED both times): it fails without the grant and saves once granted.
        WebViewPluginShare.onActivityResult(activity, settings.requestCode, Activity.RESULT_CANCELED, null);
        awaitToast("保存失败");
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        WebViewPluginShare.onActivityResult(activity, settings.requestCode, Activity.RESULT_CANCELED, null);
        awaitToast("保存成功");
        assertEquals(1, saved().length);
    }
}
