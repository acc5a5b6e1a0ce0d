/*
 * Shows one draggable overlay button on top of an Activity that toggles a recording timer and
 * reports start and stop through a callback. getFloatWindowInst keeps a single static instance,
 * and setFloatBtnVisible drives show/hide on the UI thread, with the view inflated and added to
 * the WindowManager only on the first show. A touch listener records the press origin, moves the
 * window by the finger delta while dragging, and on release either treats it as a tap (toggle
 * recording and the per-second Handler tick) or snaps the window to the nearest screen edge.
 * onDestroy detaches the view and clears the singleton, so the next getFloatWindowInst call builds
 * a fresh instance.
 */
package com.netease.ntunisdk.base.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatWindow {

    // gravity
    public static final int WINDOW_GRAVITY_LT = Gravity.LEFT | Gravity.TOP;
    public static final int WINDOW_GRAVITY_LB = Gravity.LEFT | Gravity.BOTTOM;
    public static final int WINDOW_GRAVITY_RT = Gravity.RIGHT | Gravity.TOP;
    public static final int WINDOW_GRAVITY_RB = Gravity.RIGHT | Gravity.BOTTOM;

    private static final String TAG = "UniFloatWindow";
    /**
     * Static singleton: only the first caller's context and gravity are used until onDestroy sets
     * this back to null.
     */
    private static FloatWindow floatWindow; // 单例
    private WindowManager mWindowManager; // 窗口管理器
    private WindowManager.LayoutParams mWindowParams; // 窗口参数
    private LinearLayout mWindowView; // 浮动窗口
    private Context mContext;
    private  boolean isRecording = false;
    private boolean floatBtnVisible = false;

    /**
     * Screen size, read once in the constructor; updateViewLayout uses it as the bounds for edge
     * snapping.
     */
    private int width = 0;
    private int height = 0;

    // 标识是否显示
    private boolean mShowing;

    // 窗口方向
    private int mGravity;

    private FrameLayout unisdkFloatStartFl; // 开始按钮
    private ImageView unisdkFloatStartFlashIv; // 灯
    private TextView unisdkFloatStartTv; // 计时
    private ImageView unisdkFloatStopIv; // 关闭按钮

    private CCMomentCallback ccMomentCallback;

    /**
     * 私有化构造函数，外部直接调用 {@link FloatWindow#getFloatWindowInst(Context, int)}
     */
    private FloatWindow(Context context, int gravity) {
        this.mContext = context;
        this.mGravity = gravity;
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        width = mWindowManager.getDefaultDisplay().getWidth();
        height = mWindowManager.getDefaultDisplay().getHeight();
    }

    /**
     * 获取单例
     *
     * @param gravity 窗口方向
     */
    public static FloatWindow getFloatWindowInst(Context context, int gravity) {
        // While an instance exists, a different gravity argument is ignored and the existing
        // instance is returned.
        if (floatWindow == null) {
            floatWindow = new FloatWindow(context, gravity);
        }
        return floatWindow;
    }

    /**
     * 获取单例(默认右上)
     */
    public static FloatWindow getFloatWindowInst(Context context) {
        return getFloatWindowInst(context, WINDOW_GRAVITY_RT);
    }

    /**
     * 初始化 View
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with a null parent; the window-level size and position come from mWindowParams
        // when show() adds the view.
        mWindowView = (LinearLayout) inflater.inflate(ResIdReader.getLayoutId(mContext, "unisdk_floatwindow_view"), null);
        unisdkFloatStopIv = mWindowView.findViewById(ResIdReader.getId(mContext, "unisdk_float_stop_iv"));
        unisdkFloatStartFl = mWindowView.findViewById(ResIdReader.getId(mContext, "unisdk_float_start_fl"));
        unisdkFloatStartFlashIv = mWindowView.findViewById(ResIdReader.getId(mContext, "unisdk_float_start_flash_iv"));
        unisdkFloatStartTv = mWindowView.findViewById(ResIdReader.getId(mContext, "unisdk_float_start_tv"));

        // The listener sits on the whole container, so dragging and tapping both go through it.
        mWindowView.setOnTouchListener(mFloatIconTouchListener);

        initLayoutParams();
    }


    /**
     * 初始化窗口布局参数
     */
    private void initLayoutParams() {
        // TYPE_APPLICATION attaches the overlay to the app's own window, which ties it to an
        // Activity context; FLAG_NOT_FOCUSABLE leaves key input with the activity underneath.
        mWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                // 非模态窗口
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Gravity picks the corner that x/y offsets are measured from, which is why the move
        // handler flips signs per gravity.
        mWindowParams.gravity = mGravity;
    }

    /**
     * 窗口显示在屏幕四角
     */
    private void updateViewLayout() {
        // The screen is split into quadrants by the view's center, then each quadrant is split by
        // the diagonal running from that corner to the screen center; the center snaps to
        // whichever edge it is closer to.
        int xCenter = mWindowParams.x + mWindowView.getWidth() / 2;
        int yCenter = mWindowParams.y + mWindowView.getHeight() / 2;

        // 左右边界矩形
        if (xCenter < width / 2) {
            if (yCenter < height / 2) {
                /*
                 * 在 xy < half 区域, 与额外预留区域(虚线区域)误差
                 *
                 *  y = h/2 - (w/2 -x)*h/2/(w/2)
                 */
                int half_x = (width / 2 - xCenter); // 横轴上原点延伸, 右移
                // hrl is the diagonal's y at this x. For 1080x1920 and center (200,300): half_x =
                // 340, hrl = 960 - (1920*340)/1080 = 960 - 604 = 356; 300 < 356, so the window
                // snaps to the top.
                int hrl = height / 2 - height / 2 * 2 * half_x / width;
                Log.d(TAG, "half x:" + half_x + ",hrl:" + hrl);
                if (yCenter < hrl) {
                    // 显示在上
                    yCenter = 0;
                } else {
                    // 显示在左
                    xCenter = 0;
                }
            } else {
                /*
                 * 在 xy > half 区域, 与额外预留区域(虚线区域)误差
                 *
                 *  y = h/2 + (w/2 - x)*h/2/(w/2)
                 */
                int half_x = (width / 2 - xCenter); // 横轴上原点延伸, 右移
                int hrl = height / 2 + height / 2 * 2 * half_x / width;
                Log.d(TAG, "half x:" + half_x + ",hrl:" + hrl);
                if (yCenter < hrl) {
                    // 显示在左
                    xCenter = 0;
                } else {
                    // 显示在下
                    yCenter = height;
                }
            }
        } else {
            if (yCenter < height / 2) {
                /*
                 * 在 xy < half 区域, 与额外预留区域(虚线区域)误差
                 *
                 *  y = h/2 - (x - w/2)*h/2/(w/2)
                 */
                int half_x = xCenter - width / 2; // 横轴上原点延伸, 右移
                int hrl = height / 2 - height / 2 * 2 * half_x / width;
                Log.d(TAG, "half x:" + half_x + ",hrl:" + hrl);
                if (yCenter < hrl) {
                    // 显示在上
                    yCenter = 0;
                } else {
                    // 显示在右
                    xCenter = width;
                }
            } else {
                /*
                 * 在 xy > half 区域, 与额外预留区域(虚线区域)误差
                 *
                 *  y = h/2 + (x - w/2)*h/2/(w/2)
                 */
                int half_x = xCenter - width / 2; // 横轴上原点延伸, 右移
                int hrl = height / 2 + height / 2 * 2 * half_x / width;
                Log.d(TAG, "half x:" + half_x + ",hrl:" + hrl);
                if (yCenter < hrl) {
                    // 显示在右
                    xCenter = width;
                } else {
                    // 显示在下
                    yCenter = height;
                }
            }
        }
        // The snapped center is converted back to a top-left offset by subtracting half the view
        // size.
        mWindowParams.x = xCenter - mWindowView.getWidth() / 2;
        mWindowParams.y = yCenter - mWindowView.getHeight() / 2;
        mWindowManager.updateViewLayout(mWindowView, mWindowParams);
    }

    /**离OringP点的偏移距离**/
    private static final int MOVEMENT_THRESHOLD_PX = 2;
    /**OringP**/
    private int initialX;
    /**
     * Window offset and raw touch point captured at ACTION_DOWN; each move is computed from this
     * origin, not accumulated, so rounding never drifts.
     */
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    /**
     * Touch 事件监听器
     */
    private View.OnTouchListener mFloatIconTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 控件按下
                    initialX = mWindowParams.x;
                    initialY = mWindowParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    // Returning true here is what makes MOVE and UP events keep arriving for this
                    // gesture.
                    return true;
                // A release within 2px raw on both axes of the down point counts as a tap; a 1.5px
                // wobble toggles recording, while a 2px move counts as a drag.
                case MotionEvent.ACTION_UP: // 控件松开
                    //判定是拖动还是单击
                    if (Math.abs(event.getRawX() - initialTouchX) < MOVEMENT_THRESHOLD_PX
                            && Math.abs(event.getRawY() - initialTouchY) < MOVEMENT_THRESHOLD_PX){
                        //单击,切换录制状态
                        iconClick();
                    } else {
                        //靠近屏幕特定区域，悬浮框自动停留
                        updateViewLayout();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE: // 控件移动
                    int deltaX = (int) (event.getRawX() - initialTouchX);
                    int deltaY = (int) (event.getRawY() - initialTouchY);
                    // For right or bottom gravity, offsets grow leftward or upward, so the finger
                    // delta is subtracted. With RT gravity, dragging 30px right gives x = initialX
                    // - 30, which moves the window 30px right.
                    if (mGravity == WINDOW_GRAVITY_LB) { // 特殊处理左下方向
                        mWindowParams.x = initialX + deltaX;
                        mWindowParams.y = initialY - deltaY;
                    } else if (mGravity == WINDOW_GRAVITY_RB) {
                        mWindowParams.x = initialX - deltaX;
                        mWindowParams.y = initialY - deltaY;
                    } else if (mGravity == WINDOW_GRAVITY_RT) {
                        mWindowParams.x = initialX - deltaX;
                        mWindowParams.y = initialY + deltaY;
                    } else {
                        mWindowParams.x = initialX + deltaX;
                        mWindowParams.y = initialY + deltaY;
                    }
                    mWindowManager.updateViewLayout(mWindowView, mWindowParams); //变化
                    return true;
            }
            // Any other action, such as cancel, is left unhandled.
            return false;
        }
    };

    /**
     * Seconds elapsed since recording started; reset to 0 on every toggle.
     */
    private  int times = 0;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the instance must be
     * created on a thread that has one, and the tick updates views on it.
     */
    private Handler handler = new Handler();
    /**
     * Repeats every second by re-posting itself until removeCallbacks stops it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            times++;

            // The lamp is visible on odd ticks and hidden on even ones, so it blinks with a
            // two-second period.
            if (times % 2 == 0) {
                unisdkFloatStartFlashIv.setVisibility(View.GONE);
            } else {
                unisdkFloatStartFlashIv.setVisibility(View.VISIBLE);
            }
            String time = secToTime(times);
            unisdkFloatStartTv.setText(time);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * start click
     */
    private void iconClick() {
        // The state flips first, so the branch below reflects the new state; the callback fires
        // after the views are switched.
        isRecording = !isRecording;
        if (isRecording) {
            // 开始计时
            times = 0;
            unisdkFloatStartTv.setText("00:00");
            // The first tick lands after one second, so the label goes from 00:00 to 00:01.
            handler.postDelayed(runnable, 1000);
            // 按钮处理
            unisdkFloatStartFl.setVisibility(View.VISIBLE);
            unisdkFloatStopIv.setVisibility(View.GONE);
            // 开始录制
            ccMomentCallback.ccMomentStartClick();
        } else {
            // 停止计时
            times = 0;
            unisdkFloatStartTv.setText("00:00");
            try {
                handler.removeCallbacks(runnable);
            } catch (Exception e) {
            }
            // 按钮处理
            unisdkFloatStartFl.setVisibility(View.GONE);
            unisdkFloatStopIv.setVisibility(View.VISIBLE);
            // 停止录制
            ccMomentCallback.ccMomentStopClick();
        }
    }

    /**
     * 显示悬浮窗
     */
    private void show() {
        // Only the first show inflates and adds the view; later calls just make it visible again,
        // because hide only sets it to GONE and leaves it attached.
        if (!mShowing) {
            Log.d(TAG, "show...");
            if (mWindowView == null) {
                initView();
                mWindowManager.addView(mWindowView, mWindowParams);
            } else {
                mWindowView.setVisibility(View.VISIBLE);
            }
            mShowing = true;
        }
    }

    /**
     * 隐藏悬浮窗
     */
    private void hide() {
        if (mShowing) {
            Log.d(TAG, "hide...");
            mWindowView.setVisibility(View.GONE);
            mShowing = false;
        }
    }

    /**
     * 判断悬浮窗是否显示
     */
    private boolean isShowing() {
        return mShowing;
    }


    ////////////////////////////////////////需要调用的方法//////////////////////////////////////////////


    /**
     * 控制悬浮窗按钮是否显示
     */
    public void setFloatBtnVisible(final boolean visible) {
        // The context must be an Activity for this cast and runOnUiThread to work. floatBtnVisible
        // records the request so onResume can restore it.
        Log.d(TAG, "floatBtnVisible:" + visible);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run floatBtnVisible");
                floatBtnVisible = visible;
                if (visible) {
                    show();
                } else {
                    hide();
                }
            }
        });
    }

    /**
     * onResume() 方法中调用
     */
    public void onResume() {
        // Re-shows only if the last request was visible; unlike setFloatBtnVisible, this runs on
        // the caller's thread.
        if (floatBtnVisible) {
            show();
        }
    }

    /**
     * onStop() 方法中调用
     */
    public void onStop() {
        // Hides without touching floatBtnVisible, so the next onResume can bring the button back.
        hide();
    }

    /**
     * onDestroy() 方法中调用
     */
    public void onDestroy() {
        // The tick is stopped first so it cannot touch views after they are removed; removeView is
        // wrapped because the view may already be detached.
        handler.removeCallbacks(runnable);
        if ((mWindowManager != null) && (mWindowView != null)) {
            try {
                mWindowManager.removeView(mWindowView);
            } catch (Exception e) {
            }
        }
        mWindowManager = null;
        mWindowView = null;
        mWindowParams = null;
        mShowing = false;
        // Clearing the singleton makes the next getFloatWindowInst build a new instance with new
        // views.
        floatWindow = null;
    }

    /**
     * 秒转时间
     * Convert seconds to hours minutes seconds
     */
    public static String secToTime(int second) {
        // Values of 0 or less give "00:00"; under an hour gives mm:ss (75 gives "01:15");
        // otherwise hh:mm:ss (3725 gives hour 1, minute 2, sec 5, so "01:02:05"); from 360000
        // seconds on, hours exceed 99 and the result is capped at "99:59:59".
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int sec = 0;
        if (second <= 0) {
            return "00:00";
        } else {
            minute = second / 60;
            if (minute < 60) {
                sec = second % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(sec);
            } else {
                hour = minute / 60;
                if (hour > 99) return "99:59:59";
                minute = minute % 60;
                sec = second - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(sec);
            }
        }
        return timeStr;
    }

    /**
     * Pads 0–9 with a leading zero; negatives and values of 10 or more are returned as plain
     * digits.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Must be called before the first tap, because iconClick calls the callback without a null
     * check.
     */
    public void setCCMomentCallback(CCMomentCallback ccMomentCallback) {
        this.ccMomentCallback = ccMomentCallback;

    }

    /**
     * Start is called after the timer and views switch to recording; stop is called after the
     * timer is removed.
     */
    public interface CCMomentCallback {
        void ccMomentStartClick();
        void ccMomentStopClick();
    }
}
