/*
 * Gives Unity static entry points into the crash reporter singleton, and each call goes through
 * sharedKit(). Activity setup and start are separate calls. The project, version and user setters
 * store named string parameters with setParam. The two post methods upload text as a file named
 * crash.log, and only their type tag differs.
 */
package com.netease.crashhunter;

import android.app.Activity;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.other.NTAssociatedFile;

public class CrashHunter4U3D {

    public static void init(Activity activity)
    {
        NTCrashHunterKit.sharedKit().init(activity);
    }

    public static void start()
    {
        NTCrashHunterKit.sharedKit().startHuntingCrash();
    }

    /**
     * @param projectName 项目名
     * @param appKey 分配的appkey
     */
    public static void setProjectInfo(String projectName, String appKey)
    {
        // Parameters are stored under fixed keys, here "project" and "appkey".
        NTCrashHunterKit.sharedKit().setParam("project", projectName);
        NTCrashHunterKit.sharedKit().setParam("appkey", appKey);
    }

    /**
     * @param engineVersion 引擎版本
     * @param resVersion 资源版本
     */
    public static void setVersion(String engineVersion, String resVersion)
    {
        NTCrashHunterKit.sharedKit().setParam("engine_version", engineVersion);
        NTCrashHunterKit.sharedKit().setParam("res_version", resVersion);
    }

    /**
     * @param uid 用户ID
     * @param username 用户名
     * @param serverName 登陆的游戏服务器名
     */
    public static void setUserInfo(String uid, String username, String serverName)
    {
        NTCrashHunterKit.sharedKit().setParam("uid", uid);
        NTCrashHunterKit.sharedKit().setParam("username", username);
        NTCrashHunterKit.sharedKit().setParam("server_name", serverName);
    }

    /**
     * @param name 未使用
     * @param stack 脚本报错的堆栈
     */
    public static void postScriptDump(String name, String stack)
    {
        // The name argument is ignored, and the stack text becomes the content of crash.log.
        NTAssociatedFile f = NTCrashHunterKit.sharedKit().initWithFile("crash.log", stack, null, null);
        NTCrashHunterKit.sharedKit().postFile(f, null, "U3D_ERROR");
    }

    public static void postMessage(String name, String msg)
    {
        // This matches postScriptDump except for the "OTHER" tag, which separates these uploads
        // from U3D_ERROR ones with the same file name.
        NTAssociatedFile f = NTCrashHunterKit.sharedKit().initWithFile("crash.log", msg, null, null);
        NTCrashHunterKit.sharedKit().postFile(f, null, "OTHER");
    }
}
