/*
 * Keeps the activity's first content child as tall as the window's visible display frame. attach
 * creates an instance that stays reachable through the listener and the runnable it registers. The
 * height is checked again on every global layout pass and by a runnable that reposts itself every
 * 500 ms.
 */
package com.lanraria.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class WindowHeightAdjuster {
	public static void attach(Activity a) {
		new WindowHeightAdjuster(a);
	}
	
	private View contentView;
	private int lastHeight;
	private FrameLayout.LayoutParams layoutParams;
    
    private WindowHeightAdjuster(Activity a) {
    	FrameLayout content = (FrameLayout) a.findViewById(android.R.id.content);
    	contentView = content.getChildAt(0);
    	contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				adjustContentHeight();
			}
    	});
    	layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    	
    	contentView.post(new Runnable() {
    		@Override
    		public void run() {
    			adjustContentHeight();
    			contentView.postDelayed(this, 500);
    		}
    	});
    }

    private void adjustContentHeight() {
    	int usableHeightNow = getUsableHeight();
		// Only a change in height updates the params and requests layout. lastHeight starts at 0,
		// so the first call applies unless the frame height is 0.
		if (usableHeightNow != lastHeight) {
    		layoutParams.height = usableHeightNow;
    		lastHeight = usableHeightNow;
			contentView.requestLayout();
    	}
    }

    private int getUsableHeight() {
    	Rect r = new Rect();
    	contentView.getWindowVisibleDisplayFrame(r);
    	// Pixel height of the visible frame; for example, top 50 and bottom 1200 give 1150.
    	return (r.bottom - r.top);
    }
}
