package com.lanraria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the screen content and reports every touch gesture that passes through it, from the first
 * finger down to the last finger up, to its listeners. The touches still reach the content.
 */
public class GestureOverlayView extends FrameLayout {

	public interface OnGestureListener {
		void onGestureStarted(GestureOverlayView overlay, MotionEvent event);
		void onGesture(GestureOverlayView overlay, MotionEvent event);
		void onGestureEnded(GestureOverlayView overlay, MotionEvent event);
		void onGestureCancelled(GestureOverlayView overlay, MotionEvent event);
	}

	private final List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();

	public GestureOverlayView(Context context) {
		super(context);
	}

	public GestureOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addGestureListener(OnGestureListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		for (OnGestureListener listener : listeners) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				listener.onGestureStarted(this, event);
				break;
			case MotionEvent.ACTION_UP:
				listener.onGestureEnded(this, event);
				break;
			case MotionEvent.ACTION_CANCEL:
				listener.onGestureCancelled(this, event);
				break;
			default:
				listener.onGesture(this, event);
				break;
			}
		}
		// Like the framework's gesture overlay, it takes every gesture, so that it sees the gesture
		// to its end even where no content view handles the touches.
		super.dispatchTouchEvent(event);
		return true;
	}
}
