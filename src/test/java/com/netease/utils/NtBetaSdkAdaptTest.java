/*
 * Tests NtBetaSdkAdapt's notch and full-screen helpers, which act on NtBetaUtil.mainActivity. The
 * first test injects a display cutout through the decor view's InsetsController. The vendor test
 * flips system properties, package-manager features and screen density. The last test calls the
 * full-screen method from another thread and checks that the flags only appear once the main
 * looper runs.
 */
package com.netease.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowManager;

import com.netease.betasdk.utils.NtBetaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class NtBetaSdkAdaptTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helpers read this static activity, so it is set again for each new activity.
        NtBetaUtil.mainActivity = activity;
    }

    @Test
    public void notchComesFromTheWindowCutout() {
        // Under the SDK level this runs on, the P check holds, and no cutout exists yet.
        assertTrue(NtBetaSdkAdapt.isAndroidP());
        assertFalse(NtBetaSdkAdapt.isNotchDevice());

        InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // A copy of the current state gets an 80 px top cutout with bounds 100..200 by 0..80;
        // onStateChanged sends it to the window, and idling delivers it.
        InsetsState state = new InsetsState(insets.getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 200, 80), null, null));
        insets.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NtBetaSdkAdapt.isNotchDevice());
        // The height is the top safe inset, 80.
        assertEquals(80, NtBetaSdkAdapt.getNotchHeight());
    }

    @Test
    public void vendorChecks() {
        assertFalse(NtBetaSdkAdapt.isMIUIAndNotch());
        // A system property override flips the first vendor check.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(NtBetaSdkAdapt.isMIUIAndNotch());

        assertFalse(NtBetaSdkAdapt.isOppoAndNotch());
        assertFalse(NtBetaSdkAdapt.isOnePlusAndNotch());
        // Each of these two checks is driven by a package-manager system feature.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oneplus.screen.cameranotch", true);
        assertTrue(NtBetaSdkAdapt.isOppoAndNotch());
        assertTrue(NtBetaSdkAdapt.isOnePlusAndNotch());
        // The property holds two corners of the notch, and the height comes out as 80, the y of
        // the second corner minus the y of the first.
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "378,0:702,80");
        assertEquals(80, NtBetaSdkAdapt.getOppoNotchHeight());

        // Vendor classes absent here: reflection fails quietly.
        assertFalse(NtBetaSdkAdapt.isHuaweiAndNotch());
        assertEquals(0, NtBetaSdkAdapt.getHuaweiNotchHeight());
        assertFalse(NtBetaSdkAdapt.isVivoAndNotch());

        // This height follows screen density: at xxhdpi (3.0) it is 81 px.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        assertEquals(81, NtBetaSdkAdapt.getVivoNotchHeight());
    }

    @Test
    public void forceFullScreenRunsOnTheUiThread() throws Exception {
        // Called off the main thread, the method posts its work, so right after join the
        // full-screen flag is still clear.
        Thread unity = new Thread(NtBetaSdkAdapt::forceFullScreenModel);
        unity.start();
        unity.join();
        View decor = activity.getWindow().getDecorView();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        shadowOf(Looper.getMainLooper()).idle();
        int full = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(full, decor.getSystemUiVisibility() & full);
        // The same posted work also lets the window draw into short-edge cutouts.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
