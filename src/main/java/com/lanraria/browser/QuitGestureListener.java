/*
 * Detects a quit gesture in which the pointers of one gesture reach all four corner zones, each
 * being the outer quarter of the overlay's width and of its height. Start clears the set and
 * records, and each move records. The end records once more, posts a QuitEvent if all four zones
 * are present, and clears the set. A cancelled gesture only clears.
 */
package com.lanraria.browser;

import android.util.Log;
import android.view.MotionEvent;

import com.lanraria.core.GestureOverlayView;
import com.lanraria.events.EventBuses;
import com.lanraria.events.QuitEvent;

import java.util.HashSet;

public class QuitGestureListener implements GestureOverlayView.OnGestureListener {

	// Tracks the active screen quadrants, ex. 0 = upper-left, 3 = lower-right
	HashSet<Integer> pressedZones = new HashSet<Integer>();

	@Override
	public void onGestureCancelled(GestureOverlayView overlayView, MotionEvent event) {
		pressedZones.clear();
	}

	@Override
	public void onGesture(GestureOverlayView overlayView, MotionEvent event) {
		recordCorners(overlayView, event);
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlayView, MotionEvent event) {
		recordCorners(overlayView, event);
		
		// quit when all four zones are touched.
		if ( pressedZones.contains(0) && pressedZones.contains(1) && pressedZones.contains(2) && pressedZones.contains(3)) {
			Log.d("OnQuitGestureListener", "publishing quit event");
			EventBuses.post(new QuitEvent(this, true));
		}
		
		pressedZones.clear();
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlayView, MotionEvent event) {
		pressedZones.clear();
		recordCorners(overlayView, event);
	}

	/**
	 * Scales each pointer to the 0..1 range of the overlay size. For example, x = 50 on a 400-wide
	 * view gives 0.125, a left zone. A point in the middle half of either axis adds nothing.
	 */
	void recordCorners(GestureOverlayView overlayView, MotionEvent event) {
		for (int i= event.getPointerCount() - 1; i >= 0; i--) {
			float x = event.getX(i) / overlayView.getWidth();
			float y = event.getY(i) / overlayView.getHeight();
			
			if (y < 0.25)  {
				if (x < 0.25) {
					pressedZones.add(0);
				}
				else if (x > 0.75) {
					pressedZones.add(1);
				}
			}
			else if (y > 0.75) {
				if (x < 0.25) {
					pressedZones.add(2);
				}
				else if (x > 0.75) {
					pressedZones.add(3);
				}
			}
		}
	}
}
