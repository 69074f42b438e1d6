package com.lanraria.watchdog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Overlay that samples touches outside its window and runs the callback when four of them hit the
 * screen corners in clockwise order.
 */
public class GestureOverlayView extends RelativeLayout {
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    Runnable gestureCallback;
    int[] samples = new int[4];
    int index;

    public GestureOverlayView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
    }

    public void setGestureListener(Runnable callback) {
        this.gestureCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only outside touches are sampled. FLAG_WATCH_OUTSIDE_TOUCH delivers these for taps
        // elsewhere on the screen.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            recordSample(event);
            if (isGestureComplete() && gestureCallback != null) {
                gestureCallback.run();
            }
        }
        return super.onTouchEvent(event);
    }

    void recordSample(MotionEvent event) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float relX = event.getRawX() / metrics.widthPixels;
        float relY = event.getRawY() / metrics.heightPixels;

        // Corners are numbered clockwise: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
        // A touch outside the outer quarter bands records -1. For example, relX 0.9 and relY 0.1
        // give 1.
        samples[index] = -1;
        if (relY < 0.25) {
            if (relX < 0.25) {
                samples[index] = 0;
            } else if (relX > 0.75) {
                samples[index] = 1;
            }
        } else if (relY > 0.75) {
            if (relX < 0.25) {
                samples[index] = 3;
            } else if (relX > 0.75) {
                samples[index] = 2;
            }
        }
        // Ring buffer: the newest sample overwrites the oldest.
        index = (index + 1) % samples.length;
    }

    private boolean isGestureComplete() {
        // Passes when each slot is one more than the slot before it, mod 4, for example 2,3,0,1.
        // Because the sequence is cyclic, array order works whichever slot the ring started at.
        int nextExpected = samples[0];
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] != nextExpected) {
                return false;
            }
            nextExpected = (nextExpected + 1) % samples.length;
        }
        // Clearing keeps the same four samples from firing again on the next touch.
        for (int i = 0; i < samples.length; i++) {
            samples[i] = -1;
        }
        return true;
    }
}
