/*
 * The example: plays the game's Unity side. An activity standing for Unity's player activity
 * calls the plug-in's entry points in the order the game's start-up scripts do, under
 * Robolectric (the Android host). Every UnitySendMessage is printed by the UnityPlayer stand-in.
 * Server URLs come from system properties; see README.
 */
package com.netease.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.netease.ntunisdk.base.widget.FloatWindow;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		showFloatButton(activity);
	}

	/** The floating record button made visible over the game (right-top by default). */
	private void showFloatButton(Activity activity) {
		FloatWindow.getFloatWindowInst(activity).setFloatBtnVisible(true);
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		View button = windows.get(windows.size() - 1);
		System.out.println("Floating record button: " + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", " + button.getWidth() + "x" + button.getHeight() + " px, gravity 0x"
				+ Integer.toHexString(((WindowManager.LayoutParams) button.getLayoutParams()).gravity));
	}
}
