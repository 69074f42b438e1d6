package com.lanraria.watchdog;

import android.view.accessibility.AccessibilityEvent;

import com.google.inject.Inject;
import com.lanraria.core.RoboAccessibilityService;
import com.lanraria.events.EventBus;

public class LanraRiaAccessibilityService extends RoboAccessibilityService {
    @Inject
    EventBus eventBus;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Every accessibility event goes onto the event bus. StatusBarComponent subscribes to
        // react to window and view changes.
        eventBus.post(accessibilityEvent);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
