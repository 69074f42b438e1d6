/*
 * Reports screen touches and accessibility events to registered listeners as user activity; it
 * never reports idle. Construction registers this object on the event bus, starts the
 * accessibility service and, if overlay permission allows, adds an overlay view whose touch
 * listener sends the notification. Listeners are kept in a plain list guarded by its own monitor.
 * dispose reverses the bus registration, stops the service and removes the overlay if one was
 * added.
 */
package com.lanraria.activitytracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.quickstart.QuickstartActivity;
import com.lanraria.watchdog.LanraRiaAccessibilityService;

import java.util.ArrayList;
import java.util.List;

public class ScreensaverUserInteractionDeactivator implements ActivityDeactivator {
	final List<ActivityListener> trackers = new ArrayList<ActivityListener>();
	Context context;
	EventBus eventBus;
	WindowManager windowManager;
	View overlayView;

	
	@Inject
	public ScreensaverUserInteractionDeactivator(WindowManager windowManager, Context context, EventBus eventBus) {
		this.context = context;
		this.eventBus = eventBus;
		this.windowManager = windowManager;

		// Registration lets the @Subscribe method below receive AccessibilityEvent posts from the
		// bus.
		eventBus.register(this);

		// start accessibility service
		context.startService(new Intent(context, LanraRiaAccessibilityService.class));

		// From API 23 the overlay needs the draw-over-apps grant. Without that grant only an error
		// is logged and overlayView stays null, so touches are not reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !QuickstartActivity.canDrawSystemOverlays(context)) {
			Log.e("Screensaver", "no permission to draw overlay");
		} else {
			// API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, and older
			// releases use TYPE_SYSTEM_ERROR. The view is not focusable, so key input goes to the
			// window beneath it, and watch-outside-touch delivers touches outside the view as
			// ACTION_OUTSIDE events.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);

			overlayView = new FrameLayout(context);
			overlayView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					notifyTrackers();
					// Returning false leaves the touch unconsumed.
					return false;
				}
			});
			windowManager.addView(overlayView, layoutParams);
		}
	}

	@Subscribe
	public void handleAccessibilityEvent(AccessibilityEvent event) {
		// Every listed type ends in the same notifyTrackers call, and any other event type is
		// ignored.
		switch(event.getEventType()) {
			case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER: {
				notifyTrackers();
				break;
			}
			case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT: {
				notifyTrackers();
				break;
			}
			case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
				notifyTrackers();
				break;
			}
			case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
				notifyTrackers();
				break;
			}
			case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
				notifyTrackers();
				break;
			}
			case AccessibilityEvent.TYPE_VIEW_CLICKED:
			case AccessibilityEvent.TYPE_VIEW_SELECTED:
			case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
			case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
			case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END: {
				notifyTrackers();
				break;
			}
		}
	}

	/**
	 * Shared by the touch listener and the bus callback; each call gives every listener one
	 * activity callback.
	 */
	private void notifyTrackers() {
		synchronized (trackers) {
			for (ActivityListener tracker : trackers) {
				tracker.handleUserActivity();
			}
		}
	}

	@Override
	public void addTracker(ActivityListener tracker) {
		synchronized(trackers) {
			// Unlike the screen-toggle source, adding a listener registers nothing, because the
			// overlay and the service exist from construction.
			trackers.add(tracker);
		}
	}

	@Override
	public void removeTracker(ActivityListener tracker) {
		synchronized(trackers) {
			trackers.remove(tracker);
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void dispose() {
		eventBus.unregister(this);
		context.stopService(new Intent(context, LanraRiaAccessibilityService.class));
		// Null when permission was missing at construction, and then nothing was added.
		if (overlayView != null) {
			windowManager.removeView(overlayView);
		}
	}
}
