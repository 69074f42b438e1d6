package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;

/**
 * Keeps the status bar collapsed below API 21 and covers it with an empty overlay window. It also
 * closes the power menu and turns Wi-Fi back on when the settings require it.
 */
public class StatusBarComponent implements WatchComponent {
    StatusBarCollapser helper;
    WifiManager wifiManager;
    WindowManager windowManager;
    LinearLayout statusBarView;
    BroadcastReceiver closeDialogReceiver;
    Context context;
    EventBus eventBus;
    WatchDogSettings settings;
    int tickCount = 0;

    public StatusBarComponent(Context context, EventBus eventBus, WatchDogSettings settings) {
        this.settings = settings;
        this.eventBus = eventBus;
        this.context = context;

        // Do not attempt to modify status bar settings on L+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The collapser stays null if its class cannot be found, and run() checks for
                // that.
                helper = StatusBarCollapser.create(context);
            } catch (ClassNotFoundException ignored) {
            }
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        eventBus.register(this);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        closeDialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // The close broadcasts sent here carry no reason extra, so this check also stops
                // the receiver from reacting to its own broadcasts.
                if (reason != null && reason.equals("globalactions")) {
                    StatusBarComponent.this.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Repeats the close five times, 20 ms apart (about 100 ms), on a
                            // separate thread so the receiver does not sleep.
                            for (int i = 0; i < 5; ++i) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                }
                                StatusBarComponent.this.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                            }
                        }
                    }).start();
                }
            }
        };
        context.registerReceiver(closeDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));


        // Full-width strip as tall as the status bar, drawn over it. The height is 0 if the system
        // dimension is not found.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        statusBarView = new LinearLayout(context);

        try {
            windowManager.addView(statusBarView, layoutParams);
        } catch (RuntimeException e) {
            eventBus.unregister(this);
            context.unregisterReceiver(closeDialogReceiver);
            throw e;
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Window and view events trigger a check in addition to the scheduler's ticks.
     */
    @Subscribe
    public void handleAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                run();
                break;
        }
    }

    @Override
    public void run() {
        // Acts on the first call and every fourth call after it. Both the scheduler and
        // accessibility events advance this count.
        if (tickCount++ % 4 == 0) {
            if (helper != null) {
                helper.collapse();
            }

            if (settings.isWlanEnabled() && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    @Override
    public void restore() {
        // Undoes the constructor's registrations. Each one is made unconditionally there, so none
        // is checked here.
        eventBus.unregister(this);
        context.unregisterReceiver(closeDialogReceiver);
        windowManager.removeView(statusBarView);
    }
}
