/*
 * Tests the floating record button under Robolectric. shown() asks the per-activity factory for an
 * instance and makes it visible, then takes the newest view in the WindowManager shadow as the
 * button's root. touch(), tap() and drag() send synthetic MotionEvents to that root and run the
 * main looper after each one, so posted work takes effect before the asserts. The tests cover
 * visibility across lifecycle calls, tap-driven recording with its timer and callbacks, dragging
 * and edge snapping, and the static time formatters. tearDown destroys the activity's instance, so
 * each test starts with a new window.
 */
package com.netease.ntunisdk.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private Activity activity;
    /**
     * Root view of the last window shown() added; find(), params(), touch() and the snap helpers
     * all act on it, so shown() must run before them.
     */
    private View view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // getFloatWindowInst returns the activity's current instance, or a new one after a destroy
        // (checked in visibleFollowsTheGameAndLifecycle), so this always removes whatever window
        // the test left behind.
        FloatWindow.getFloatWindowInst(activity).onDestroy();
    }

    private static void idle() {
        // Runs only tasks that are already due and does not move the looper clock; timer ticks
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // The shadow keeps every view added through this WindowManager in order, and a view leaves
        // the list once it is removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private FloatWindow shown(int gravity) {
        // The gravity passed here ends up in the window's LayoutParams.gravity, as the first test
        // checks.
        FloatWindow w = FloatWindow.getFloatWindowInst(activity, gravity);
        w.setFloatBtnVisible(true);
        idle();
        // Taking the last entry assumes setFloatBtnVisible(true) was the most recent call that
        // added a window.
        view = windows().get(windows().size() - 1);
        return w;
    }

    private View find(String name) {
        // The id is looked up by resource name at runtime; an unknown name gives id 0, and
        // findViewById then returns null.
        return view.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time equals event time and metaState is 0, so a down followed by an up at the same
        // point is a tap of zero length.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    private void tap() {
        // Both events use the same point (5,5) with no move between them, so the button counts
        // this as a click rather than a drag.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
    }

    /**
     * Down at (100,100), a single move by (dx,dy), then up at the new point; the LayoutParams
     * offset shifts by the same delta before any snapping.
     */
    private void drag(int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    @Test
    public void visibleFollowsTheGameAndLifecycle() {
        FloatWindow w = shown(FloatWindow.WINDOW_GRAVITY_RT);
        assertEquals(FloatWindow.WINDOW_GRAVITY_RT, params().gravity);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.VISIBLE, find("unisdk_float_stop_iv").getVisibility());
        assertEquals(View.GONE, find("unisdk_float_start_fl").getVisibility());

        // onStop hides the root view and onResume shows it again, but only while the game wants it
        // visible.
        w.onStop();
        assertEquals(View.GONE, view.getVisibility());
        w.onResume();
        assertEquals(View.VISIBLE, view.getVisibility());

        w.setFloatBtnVisible(false);
        idle();
        assertEquals(View.GONE, view.getVisibility());
        // The game has hidden the button, so a stop/resume cycle must leave it GONE.
        w.onStop();
        w.onResume();
        assertEquals(View.GONE, view.getVisibility());

        // Destroying removes the view from the WindowManager and drops the instance, so the next
        // show builds a new object with a new root view.
        w.onDestroy();
        assertFalse(windows().contains(view));
        FloatWindow again = FloatWindow.getFloatWindowInst(activity);
        assertNotSame(w, again);
        View old = view;
        shown(FloatWindow.WINDOW_GRAVITY_RT);
        assertNotSame(old, view);
    }

    @Test
    public void tapTogglesRecordingWithTimer() {
        // Slot 0 counts start clicks and slot 1 counts stop clicks; an array lets the anonymous
        // callback change them.
        final int[] calls = new int[2];
        FloatWindow w = shown(FloatWindow.WINDOW_GRAVITY_RT);
        w.setCCMomentCallback(new FloatWindow.CCMomentCallback() {
            @Override
            public void ccMomentStartClick() {
                calls[0]++;
            }

            @Override
            public void ccMomentStopClick() {
                calls[1]++;
            }
        });
        TextView timer = (TextView) find("unisdk_float_start_tv");
        View light = find("unisdk_float_start_flash_iv");

        // The first tap starts recording: the callback fires, the running layout replaces the stop
        // icon, and the timer resets to 00:00.
        tap();
        assertEquals(1, calls[0]);
        assertEquals(View.VISIBLE, find("unisdk_float_start_fl").getVisibility());
        assertEquals(View.GONE, find("unisdk_float_stop_iv").getVisibility());
        assertEquals("00:00", timer.getText().toString());
        // Each second of looper time moves the timer on by one and toggles the flash light:
        // visible at 1 s, gone at 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", timer.getText().toString());
        assertEquals(View.VISIBLE, light.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", timer.getText().toString());
        assertEquals(View.GONE, light.getVisibility());
        // After 3600 more ticks the count is 3602 seconds, which prints as 01:00:02 because the
        // hour field appears from 3600 on.
        for (int i = 0; i < 3600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("01:00:02", timer.getText().toString());

        // The second tap stops recording: the stop callback fires, the icons swap back, and 5
        // further seconds leave the timer at 00:00.
        tap();
        assertEquals(1, calls[1]);
        assertEquals(View.GONE, find("unisdk_float_start_fl").getVisibility());
        assertEquals(View.VISIBLE, find("unisdk_float_stop_iv").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:00", timer.getText().toString());

        // Recording restarts and is destroyed at once, so no tick already scheduled may change the
        // text after onDestroy.
        tap();
        w.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:00", timer.getText().toString());
    }

    @Test
    public void dragFollowsGravityAndSnaps() {
        shown(FloatWindow.WINDOW_GRAVITY_LB);
        // The finger moves by (+30, -20) in screen coordinates.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 80);
        // Left-bottom: x grows to the right, y grows upwards.
        assertEquals(30, params().x);
        assertEquals(20, params().y);
        touch(MotionEvent.ACTION_UP, 130, 80);
        // The centre (30 + w/2, 20 + h/2) lies above the diagonal: snaps to y's edge.
        assertEquals(30, params().x);
        // Snapping to the bottom edge leaves the centre on the edge, so the offset is minus half
        // the view's height.
        assertEquals(-view.getHeight() / 2, params().y);
    }

    /** Drags the window's centre to (cx, cy) and returns the centre it snapped to. */
    private String snap(int cx, int cy) {
        int w = view.getWidth() / 2, h = view.getHeight() / 2;
        // Under top-left gravity, x and y are the top-left offset, so the drag delta is the target
        // top-left minus the current one.
        drag(cx - w - params().x, cy - h - params().y);
        // Returns the centre after the snap as "x,y"; for example, a centre dropped at (100,30) on
        // the 320x470 screen comes back as "100,0".
        return (params().x + w) + "," + (params().y + h);
    }

    @Test
    public void snapsToTheNearestEdgeInEachQuadrant() {
        shown(FloatWindow.WINDOW_GRAVITY_LT);
        // Screen 320x470: each quadrant is split by the diagonal through its outer corner.
        assertEquals("100,0", snap(100, 30));
        assertEquals("0,100", snap(30, 100));
        // (30,400) is 30 from the left and 70 from the bottom, so x snaps to 0.
        assertEquals("0,400", snap(30, 400));
        // (100,450) is 20 from the bottom and 100 from the left, so y becomes the screen height,
        // 470.
        assertEquals("100,470", snap(100, 450));
        assertEquals("220,0", snap(220, 30));
        // (300,100) is 20 from the right and 100 from the top, so x becomes the screen width, 320.
        assertEquals("320,100", snap(300, 100));
        assertEquals("320,400", snap(300, 400));
        assertEquals("220,470", snap(220, 450));
    }

    @Test
    public void secToTimeAndUnitFormatEdges() {
        // Negative input clamps to 00:00 and anything from 359999 up clamps to 99:59:59; 3725
        // splits into 1 h, 2 min, 5 s.
        assertEquals("00:00", FloatWindow.secToTime(0));
        assertEquals("00:00", FloatWindow.secToTime(-5));
        assertEquals("00:59", FloatWindow.secToTime(59));
        assertEquals("01:00", FloatWindow.secToTime(60));
        assertEquals("59:59", FloatWindow.secToTime(3599));
        assertEquals("01:00:00", FloatWindow.secToTime(3600));
        assertEquals("01:02:05", FloatWindow.secToTime(3725));
        assertEquals("99:59:59", FloatWindow.secToTime(359999));
        assertEquals("99:59:59", FloatWindow.secToTime(400000));
        // Values 0 to 9 get a leading zero, 10 stays as it is, and -1 comes back without padding.
        assertEquals("00", FloatWindow.unitFormat(0));
        assertEquals("09", FloatWindow.unitFormat(9));
        assertEquals("10", FloatWindow.unitFormat(10));
        assertEquals("-1", FloatWindow.unitFormat(-1));
    }
}
