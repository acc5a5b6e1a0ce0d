/*
 * Downloads an image from a URL and either writes it into the public Pictures folder or caches it
 * in app storage and hands it to the SdkU3d share call. Saving and sharing are started from a
 * long-press menu (AlertClickImage) or called directly. Callers run download and file work on new
 * threads, while dialogs and toasts are posted to the UI thread of UnityPlayer.currentActivity.
 * Saving needs storage permission: when it is missing, saveImage keeps the URL in the static
 * saveUrl and returns, and the host activity must forward onRequestPermissionsResult and
 * onActivityResult here so the save restarts once access is granted. The public flags
 * cfShareWeixin and cfShareWeibo gate which share choices appear.
 */
package com.obririx.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.base.SdkU3d;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class WebViewPluginShare {

    /**
     * REQUEST_CODE tags the runtime permission request so onRequestPermissionsResult ignores
     * results for other requests; REQUEST_CODE_SETTING likewise matches the return from the
     * settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE = 7891;
    private static final int REQUEST_CODE_SETTING = 9102;
    private static String[] PERMISSION_LIST = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * URL of a save put off until permission is granted. saveImage sets it before prompting and
     * clears it at the start of every call, and both result callbacks read it to retry.
     */
    private static String saveUrl;

    /**
     * Both flags start false, so no share entry appears in either menu until they are set
     * elsewhere; AlertClickShare additionally needs the SDK to report the platform.
     */
    public static boolean cfShareWeibo = false;
    public static boolean cfShareWeixin = false;

    /**
     * Builds a menu from markers in the image URL: "nt_save" adds a save entry (action 0), and
     * "nt_share" adds a share entry (action 1) only when at least one share flag is on. listAction
     * runs parallel to listStr, so the tapped index maps back to an action code. Example: a URL
     * ending in "?nt_share" with both flags false leaves the list empty, and no dialog appears.
     */
    public static void AlertClickImage(String url)
    {
        List<String> listStr = new ArrayList<>();
        List<Integer> listAction = new ArrayList<>();

        if (url.contains("nt_save") || url.contains("nt_save_share")) {
            listStr.add("保存图片");
            listAction.add(0);
        }

        if (url.contains("nt_share") || url.contains("nt_save_share")) {
            if (cfShareWeixin || cfShareWeibo) {
                listStr.add("分享图片");
                listAction.add(1);
            }
        }

        if (listStr.size() == 0) {
            return;
        }

        String[] listStr1 = new String[listStr.size()];
        listStr.toArray(listStr1);

        // The dialog is shown directly, without runOnUiThread, so this method must be called on
        // the UI thread, as the WebView long-click listener does.
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setItems(listStr1, (dialog, which) -> {
            switch (listAction.get(which))
            {
                case 0:
                {
                    // The download and file writes run on a new thread because Android rejects
                    // network I/O on the main thread.
                    Thread t = new Thread(() -> saveImage(url));
                    t.start();
                }
                break;

                case 1:
                {
                    Thread t = new Thread(() -> shareImage(url));
                    t.start();
                }
                break;
            }

        });
        builder.show();
    }

    /**
     * First checks storage permission. If it is missing, it remembers the URL and returns, so a
     * permission callback can call this again. Otherwise it downloads the bitmap and writes it as
     * "wecc_" plus a 14-digit yyyyMMddHHmmss timestamp plus ".png". A null bitmap or any exception
     * ends in a failure toast. It must run off the UI thread because it does network work.
     */
    public static void saveImage(final String url)
    {
        try
        {
            // Clearing first keeps a URL left over from an earlier denied attempt from being
            // retried after this call.
            saveUrl = null;
            if (!requestStoragePermission(UnityPlayer.currentActivity))
            {
                saveUrl = url;
                return;
            }

            Bitmap bitmap = getImageFromUrl(url);

            if (bitmap!=null){
                //保存到相册
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String fileName = "wecc_"+df.format(new Date())+".png";
                save2Album(bitmap, fileName);
            }else{
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
                });
            }
        }
        catch (Exception ex)
        {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
            });
            ex.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as PNG into the shared Pictures directory. For PNG the quality argument 80
     * has no effect, because the format is lossless. Only after the write completes does it post a
     * media-scanner broadcast, so the gallery indexes the new file, along with the success toast.
     */
    private static void save2Album(Bitmap bitmap, String fileName) {
        //保存到相册
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();
            //保存图片后发送广播通知更新相册
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                Toast.makeText(UnityPlayer.currentActivity,"保存成功",Toast.LENGTH_SHORT).show();
            });
        } catch (Exception ex) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
            });
            ex.printStackTrace();

        } finally {
            try {
                // Closing again after the close in the try does nothing further for a
                // FileOutputStream; the empty catch also absorbs the error when the stream was
                // never opened.
                fos.close();
            }catch (Exception ex){
            }
        }
    }

    /**
     * Issues a GET with a 5-second read timeout and decodes the body only on HTTP 200. Any other
     * status, an exception, or data BitmapFactory cannot decode yields null, which callers turn
     * into a failure toast. The connection is disconnected in every path.
     */
    private static Bitmap getImageFromUrl(String url) {
        HttpURLConnection connection = null;

        Bitmap bitmap = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //得到服务端返回的响应内容，如本次响应的图片数据
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } else {
                Log.d("imgsave--", "访问失败===responseCode：" + responseCode);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * No permission check is made, because save2Share writes under getExternalFilesDir, the
     * app-specific directory. The fixed name "screen_shot.png" means each share overwrites the
     * previous file.
     */
    public static void shareImage(final String url)
    {
        try
        {
            Bitmap bitmap = getImageFromUrl(url);
            if (bitmap!=null){
                String fileName = "screen_shot.png";
                save2Share(bitmap,fileName);
            }
            else
            {
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
                });
            }
        }
        catch (Exception ex)
        {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
            });
            ex.printStackTrace();
        }
    }

    /**
     * After the PNG is written, the absolute path goes to AlertClickShare, which still runs on
     * this background thread and posts its own dialog to the UI thread.
     */
    private static void save2Share(Bitmap bitmap, String fileName)
    {
        FileOutputStream fos = null;
        File file = new File(UnityPlayer.currentActivity.getExternalFilesDir(null), fileName);
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();

            AlertClickShare(file.getAbsolutePath());
        } catch (Exception ex) {
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity,"分享失败",Toast.LENGTH_SHORT).show();
            });
            ex.printStackTrace();
        } finally {
            try {
                fos.close();
            }catch (Exception ex){
            }
        }
    }

    /**
     * A platform's entries appear only when both its flag is set and ntHasPlatform reports it. The
     * Weixin branch adds two entries (actions 0 and 1) and the Weibo branch adds one (action 2).
     * Example: with everything enabled, the menu has three entries, and tapping the third maps
     * through listAction to action 2. With no entries, only a failure toast is shown.
     */
    public static void AlertClickShare(String imagePath)
    {
        try
        {
            boolean hasWx = SdkU3d.getInst().ntHasPlatform("Weixin");
            boolean hasWb = SdkU3d.getInst().ntHasPlatform("Weibo");
            List<String> listStr = new ArrayList<>();
            List<Integer> listAction = new ArrayList<>();

            if (cfShareWeixin && hasWx) {
                listStr.add("微信好友");
                listAction.add(0);
                listStr.add("微信朋友圈");
                listAction.add(1);
            }
            if (cfShareWeibo && hasWb) {
                listStr.add("新浪微博");
                listAction.add(2);
            }

            String[] listStr1 = new String[listStr.size()];
            listStr.toArray(listStr1);

            if (listStr1.length == 0) {
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    Toast.makeText(UnityPlayer.currentActivity,"分享失败",Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // The dialog is built and shown inside runOnUiThread because this method is reached
            // from a worker thread through save2Share.
            UnityPlayer.currentActivity.runOnUiThread(() -> new AlertDialog.Builder(UnityPlayer.currentActivity).setItems(listStr1, (dialog, which) -> {
                int action = -1;
                int shareType = -1;
                // Traces each menu action to a pair for onClickShare: 0 gives channel 101 and
                // scene 0, 1 gives 102 and 1, and 2 gives 100 and 1.
                switch (listAction.get(which))
                {
                    case 0:
                    {
                        action = 101;
                        shareType = 0;
                    }
                    break;
                    case 1:
                    {
                        action = 102;
                        shareType = 1;
                    }
                    break;
                    case 2:
                    {
                        action = 100;
                        shareType = 1;
                    }
                    break;
                }

                onClickShare(imagePath, action, shareType);
            }).show());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity,"分享失败",Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Packs fixed texts, the image path under both "image" and "u3dShareBitmap", and the channel
     * and scene into a JSONObject, which keeps the integers as JSON numbers. The JSON string goes
     * to SdkU3d.ntShare. The Unity object "WebViewManager(Clone)" then gets OnWebViewShare with an
     * empty message as soon as ntShare returns.
     */
    private static void onClickShare(String imagePath, int action, int shareScene)
    {
        try
        {
            HashMap params = new HashMap();
            params.put("text", "KONAMI正版卡牌足球手游");
            params.put("desc", "KONAMI正版卡牌足球手游");
            params.put("title", "实况:王者集结");
            params.put("link", "");
            params.put("image", imagePath);
            params.put("u3dShareBitmap", imagePath);
            params.put("u3dshareThumb", "");
            params.put("shareType", 1);
            params.put("shareChannel", action);
            params.put("shareScene", shareScene);

            JSONObject jsonObject=new JSONObject(params);
            SdkU3d .ntShare(jsonObject.toString());

            UnityPlayer.UnitySendMessage("WebViewManager(Clone)", "OnWebViewShare","");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            UnityPlayer.currentActivity.runOnUiThread(() -> {
                Toast.makeText(UnityPlayer.currentActivity,"分享失败",Toast.LENGTH_SHORT).show();
            });
        }
    }

    //检查并申请权限代码如下
    private static boolean requestStoragePermission(Activity activity) {
        //判断是否已有该权限
        final List<String> permissionsList = checkPermission(activity, PERMISSION_LIST);
        // Returns true only when every entry of PERMISSION_LIST is already granted. Otherwise it
        // shows a non-cancelable explanation dialog whose single button starts the system request,
        // and returns false at once; the outcome arrives later through onRequestPermissionsResult.
        if (permissionsList.isEmpty()) {
            return true;
        }

        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("权限使用说明");
            builder.setMessage("我们需要申请存储空间权限管理游戏资源，您可以选择同意或不同意开启权限，若是不同意则会影响部分功能。");
            builder.setCancelable(false);
            builder.setPositiveButton("知道了", (dialog, which) -> requestPermission(activity, permissionsList));
            builder.create().show();
        });
        return false;
    }

    private static List<String> checkPermission(Activity context, String[] needCheckPermission) {
        // Collects the permissions not yet granted, in array order; an empty list means all are
        // granted.
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : needCheckPermission) {
            if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    private static void requestPermission(Activity context, List<String> needRequestPermissionList) {
        // Tagging the request with REQUEST_CODE lets onRequestPermissionsResult recognise its
        // answer.
        ActivityCompat.requestPermissions(context, needRequestPermissionList.toArray(new String[] {}), REQUEST_CODE);
    }

    //申请权限结果的返回处理
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Walks the results in order, and the first denial ends handling. On Android M and above,
        // a denial whose rationale would not be shown gets a dialog offering the app settings
        // page; any other denial gets a failure toast. Only when no entry is denied does the
        // pending save restart. An empty results array also counts as no denial.
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++){
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用权限
                } else {
                    //用户拒绝授予权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //系统不再弹出权限弹框时，引导用户去设置界面
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                            //弹出对话框
                            activity.runOnUiThread(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("要管理游戏资源，你必须授予应用访问设备中的文件、媒体和照片的权限。 "+
                                        "文件访问权限可以在“应用信息”中更改。");
                                builder.setCancelable(false);
                                builder.setPositiveButton("转到应用信息", (dialog, which) -> ShowSettings(activity));
                                builder.setNegativeButton("取消", (dialog, which) -> UnityPlayer.currentActivity.runOnUiThread(() -> {
                                    Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
                                }));
                                builder.create().show();
                            });
                            return;
                        }
                    }
                    UnityPlayer.currentActivity.runOnUiThread(() -> {
                        Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
            }
            //请求权限流程结束
            if (saveUrl!=null){
                // saveImage checks permission again and clears saveUrl itself, so a retry that
                // still lacks access shows the explanation dialog again.
                Thread t = new Thread(() -> saveImage(saveUrl));
                t.start();
            }
        }
    }

    //跳转到权限设置界面
    private static void ShowSettings(Activity activity) {
        // Opens this app's details page in system settings, selected by the "package" URI. It is
        // started for a result with REQUEST_CODE_SETTING so onActivityResult can check permissions
        // again on return. If no activity handles that action, it falls back to the general
        // settings screen.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",activity.getPackageName(), null);
        intent.setData(uri);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
        } catch (ActivityNotFoundException e){
            //没有应用详情页时打开系统设置
            Intent intent2 = new Intent();
            intent2.setAction(Settings.ACTION_SETTINGS);
            activity.startActivityForResult(intent2,REQUEST_CODE_SETTING);
        }
    }

    //设置界面返回结果处理
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The outcome depends on a fresh permission check rather than on resultCode. If access is
        // now granted and a save is pending, it restarts on a new thread; otherwise a failure
        // toast is shown.
        if (requestCode == REQUEST_CODE_SETTING) {
            final List<String> permissionsList = checkPermission(activity, PERMISSION_LIST);
            if (permissionsList.isEmpty()) {
                if (saveUrl!=null){
                    Thread t = new Thread(() -> saveImage(saveUrl));
                    t.start();
                }
                return;
            }else{
                UnityPlayer.currentActivity.runOnUiThread(() -> Toast.makeText(UnityPlayer.currentActivity,"保存失败",Toast.LENGTH_SHORT).show());
            }
        }
    }

}
