/*
 * Shows a draggable overlay view, inflated once in onCreate, in answer to start requests whose
 * integer extra operation picks the action. Operation 100 shows it for non-empty copied text with
 * an auto-hide timer, 102 shows it with no timer, and 101 hides it. A tap on the overlay opens
 * ProcessTextActivity in a fresh task, passing the copied text when the last operation was 100,
 * and removes the overlay. The touch listener, the main thread and the Timer thread share
 * isShowing, isDragging and idleTicks: dragging pauses the countdown and each finger lift resets
 * it. Nothing is shown without overlay permission.
 */
package com.evvabex.activity.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.ProcessTextActivity;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingWindowService extends Service {

    /**
     * True while floatingView is attached to the window manager. The normal show and hide paths
     * check it before calling addView or removeView.
     */
    private boolean isShowing = false;
    /**
     * Static, so these are shared by every instance, and each onCreate replaces both. The touch
     * handler moves the view by editing these params and passing them back to updateViewLayout.
     */
    private static WindowManager.LayoutParams layoutParams;
    private static WindowManager windowManager;
    private View floatingView;

    // auto-hide countdown, one tick every 100 ms
    private int idleTicks;
    /**
     * A new timer is created each time operation 100 shows the view. It is cancelled on tap,
     * timeout, operation 101 or destroy, and idleTask is the one repeating task scheduled on it.
     */
    private Timer idleTimer;
    private TimerTask idleTask;

    /**
     * Set once a single move step reaches 5 px on either axis. It suppresses the tap on ACTION_UP
     * and pauses the idle countdown until the finger lifts.
     */
    private boolean isDragging = false;
    private float lastRawX = 0;
    private float lastRawY = 0;
    private float deltaX;
    private float deltaY;

    /**
     * Holds the last operation code received in onStart and defaults to 100. On tap it decides
     * whether the copied text is passed to the activity.
     */
    private int operation = 100;
    private String copyValue;

    private void setupFloatingWindow() {
        try {
            // LayoutInflater 能用来找到 Android 设备上其他(非当前)的 XML 布局，并据此找到视图(Views)
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            floatingView = inflater.inflate(R.layout.floating_window, null);

            windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, and older
            // releases use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParams.format = PixelFormat.RGBA_8888;
            // With RIGHT gravity, x is the distance from the right screen edge. That is why the
            // move handler subtracts the new raw X instead of adding it.
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Because the window is not focusable and not touch-modal, it takes touches only
            // inside its own bounds and does not take key focus from the app beneath.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            floatingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            lastRawY = event.getRawY();
                            lastRawX = event.getRawX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: the finger moving left from rawX 500 to 480 gives deltaX
                            // 20, which raises x and moves the right-gravity window 20 px left.
                            // deltaY follows the finger directly, since gravity is TOP.
                            deltaX = lastRawX - event.getRawX();
                            deltaY = event.getRawY() - lastRawY;
                            // Offsets accumulate on every move. The layout is pushed to the window
                            // manager only when one step reaches 5 px on an axis, and that step
                            // carries the smaller steps collected before it.
                            layoutParams.x += deltaX;
                            layoutParams.y += deltaY;
                            if (Math.abs(deltaY) >= 5 || Math.abs(deltaX) >= 5) {
                                isDragging = true;
                                windowManager.updateViewLayout(floatingView, layoutParams);
                            }

                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // 松开时若未发生拖动，则视为单击
                            if (isShowing && !isDragging) {
                                // 单击事件
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), ProcessTextActivity.class);
                                if (operation == 100) {
                                    intent.putExtra("ClipboardText", copyValue);
                                }

                                // 在新任务栈中启动，并清空该任务栈中已有的 Activity
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                // The overlay removes itself right after opening the activity. It
                                // stops the auto-hide timer because the view is already gone.
                                windowManager.removeView(floatingView);
                                isShowing = false;

                                if (idleTimer != null) {
                                    idleTimer.cancel();
                                    idleTimer.purge();
                                    idleTask.cancel();
                                }
                            }

                            // Every lift, whether tap or drag, restarts the auto-hide countdown
                            // from zero and clears the drag state.
                            idleTicks = 0;
                            isDragging = false;

                            lastRawX = lastRawY = 0;
                            break;
                    }
                    // Returning true consumes each event, so the view keeps receiving the MOVE and
                    // UP events that follow a DOWN.
                    return true;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            windowManager.removeView(floatingView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setupFloatingWindow();
    }

    @Override
    public void onDestroy() {
        // Only an attached view is removed. The timer is cancelled first, so the Timer thread
        // schedules no further ticks.
        if (isShowing) {
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer.purge();
                idleTask.cancel();
            }

            windowManager.removeView(floatingView);
            isShowing = false;
        }
        super.onDestroy();
    }

    //Start用于启动Service
    //每次startService都会调用一次onStart函数
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Extras are re-read on every start, so operation and copyValue reflect only the latest
        // request. A missing operation extra falls back to 100.
        if (intent != null) {
            operation = intent.getIntExtra("operation", 100);
            copyValue = intent.getStringExtra("copyValue");

            // Without overlay permission the request is dropped, but the extras have already been
            // stored.
            if (!Settings.canDrawOverlays(FloatingWindowService.this)) {
                // You don't have permission
                return;
            }

            try {
                if (operation == 100) {
                    // A show request while the view is visible only updates copyValue. The running
                    // countdown keeps going and is not restarted.
                    if (!isShowing && !TextUtils.isEmpty(copyValue)) {
                        windowManager.addView(floatingView, layoutParams);
                        isShowing = true;

                        idleTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (isDragging) {
                                    return;
                                }

                                // Trace: idleTicks counts up from its current value, which is zero
                                // after a lift or timeout. Starting from zero, the runs at 0, 100,
                                // ..., 3800 ms count it up, and the run at about 3900 ms sees 39
                                // and hides the view. While dragging, a run returns early without
                                // counting.
                                if (idleTicks == 39) {
                                    // stop idleTimer
                                    if (isShowing) {
                                        if (idleTimer != null) {
                                            idleTimer.cancel();
                                            idleTimer.purge();
                                            idleTask.cancel();
                                        }

                                        // This runs on the Timer thread, so the removal is posted
                                        // to the main thread, where a tap may have removed the
                                        // view already.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isShowing) {
                                                    windowManager.removeView(floatingView);
                                                    isShowing = false;
                                                }
                                            }
                                        });
                                    }

                                    // Reset after a timeout, so the next show starts a full
                                    // countdown.
                                    idleTicks = 0;
                                } else {
                                    idleTicks++;
                                }
                            }
                        };

                        idleTimer = new Timer();
                        idleTimer.schedule(idleTask, 0, 100);
                    }
                } else if (operation == 102) {
                    // Operation 102 shows the overlay with no timer and no text check. It stays
                    // until it is tapped, hidden with 101, or the service is destroyed.
                    if (!isShowing) {
                        windowManager.addView(floatingView, layoutParams);
                        isShowing = true;
                    }
                } else if (operation == 101) {
                    // Operation 101 hides the overlay and stops the timer. It does nothing when
                    // the overlay is not shown.
                    if (isShowing) {
                        if (idleTimer != null) {
                            idleTimer.cancel();
                            idleTimer.purge();
                            idleTask.cancel();
                        }

                        windowManager.removeView(floatingView);
                        isShowing = false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                windowManager.removeView(floatingView);
            }
        }

    }
}
