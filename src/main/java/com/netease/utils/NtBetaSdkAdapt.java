/*
 * Detects whether the screen has a notch and how tall it is, using a different probe per device
 * family: system properties, system features, framework resources, reflective calls into platform
 * classes loaded by name, and the Android P DisplayCutout API. Every method reaches the context or
 * window through the static activity held in NtBetaUtil, so that activity must be set before any
 * call. The reflective probes catch their failures and fall back to false or 0.
 * forceFullScreenModel posts work to the UI thread so the window lays out under the cutout.
 */
package com.netease.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class NtBetaSdkAdapt {
    public static final int SMARTISAN_NOTCH = 1; //坚果刘海屏
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海屏

    public static Context getContext() {
        return getActivity().getApplicationContext();
    }

    public static android.app.Activity getActivity() {
        return com.netease.betasdk.utils.NtBetaUtil.mainActivity;
    }

    public static boolean isAndroidP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * getDisplayCutout exists only on API 28 and later, so gate this with isAndroidP.
     * getRootWindowInsets is null until the decor view is attached.
     */
    public static boolean isNotchDevice() {
        return getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
    }

    public static int getNotchHeight() {
        // Dereferences the cutout without a null check, so call this only after isNotchDevice has
        // returned true.
        return getActivity().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getSafeInsetTop();
    }

    public static boolean isMIUIAndNotch() {
        // A missing property yields the default 0, which reads as no notch.
        int result = SystemProperties.getInt("ro.miui.notch", 0);
        return result == 1;
    }

    public static int getMIUINotchHeight() {

        Resources res = getContext().getResources();
        // getIdentifier returns 0 when the framework has no such dimen, so result keeps -1 to
        // signal that no height was found.
        int resourceId = res.getIdentifier("notch_height", "dimen", "android");
        int result = -1;
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isHuaweiAndNotch() {
        boolean ret = false;
        try {
            ClassLoader cl = getContext().getClassLoader();
            // The class exists only on some devices; elsewhere loadClass throws, the catch
            // swallows it, and ret stays false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The Class object is passed as the invoke target, which reflection ignores for a
            // static method.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;

    }

    public static int getHuaweiNotchHeight() {
        // Defaults to {0, 0} so that any reflective failure returns 0 rather than failing on the
        // index.
        int ret[] = {0, 0};
        try {
            ClassLoader cl = getContext().getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Element 1 of the returned array is taken as the height.
        return ret[1];
    }

    public static boolean isOppoAndNotch() {
        return getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static int getOppoNotchHeight() {
        String ret = SystemProperties.get("ro.oppo.screen.heteromorphism");
        // Keeps the text after the last comma; for example "x,y,12" gives 12. With no comma,
        // lastIndexOf returns -1 and the whole string is parsed.
        int start = ret.lastIndexOf(",");
        return Integer.valueOf(ret.substring(start + 1, ret.length()));
    }

    public static boolean isVivoAndNotch() {
        return isFeatureSupport(VIVO_NOTCH);

    }

    /**
     * The caller's value picks the feature queried; isSmartisanAndNotch passes 1.
     */
    public static boolean isFeatureSupport(int feature) {
        boolean ret = false;
        try {
            ClassLoader cl = getContext().getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport",int.class);
            // Any failure, such as the class being absent, is caught and leaves ret false.
            ret = (boolean) get.invoke(FtFeature,feature);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return ret;
    }

    public static int getVivoNotchHeight() {

        // Converts 27 dp to pixels, rounding by adding 0.5 before truncating; at density 2.75,
        // 74.25 + 0.5 gives 74.
        return (int) (27 * getContext().getResources().getDisplayMetrics().density + 0.5F);
    }

    public static boolean isOnePlusAndNotch() {
        return getContext().getPackageManager().hasSystemFeature("com.oneplus.screen.cameranotch");
    }


    public static boolean isSmartisanAndNotch() {
        return isFeatureSupport(SMARTISAN_NOTCH);
    }

    public static void forceFullScreenModel() {
        try {
            // The work runs later on the UI thread, so the flags are not applied yet when this
            // returns. The catch only covers posting, such as a null activity, not failures inside
            // run.
            NtBetaSdkAdapt.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    android.app.Activity activity = NtBetaSdkAdapt.getActivity();
                    // OR-ing onto the current flags keeps any visibility bits already set.
                    int flag = activity.getWindow().getDecorView().getSystemUiVisibility();
                    activity.getWindow().getDecorView().setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        // Lets content extend into the cutout on short edges; the field exists
                        // only from API 28, hence the version guard.
                        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        // Changes to the params take effect only once they are passed back through
                        // setAttributes.
                        activity.getWindow().setAttributes(params);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Fixed value, not scaled by density as getVivoNotchHeight is.
     */
    public static int getOnePlusHeight(){
        return 80;
    }

    public static int getSmartisanHeight() {
        return 82;
    }


}
