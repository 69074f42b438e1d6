package com.lanraria.core;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;

import java.util.EventObject;

/**
 * Controls the screen through the wake lock that WakeLockService holds, and tells the kiosk
 * screen which state is wanted so that it can keep the screen on.
 */
public class LanraRiaPowerManager implements ScreenController {

	public static class ScreenConfigurationChangedEvent extends EventObject {
		private final ScreenState state;

		public ScreenConfigurationChangedEvent(Object source, ScreenState state) {
			super(source);
			this.state = state;
		}

		public ScreenState getState() {
			return state;
		}
	}

	private final Context context;
	private final PowerManager powerManager;
	private final EventBus eventBus;

	@Inject
	public LanraRiaPowerManager(Context context, PowerManager powerManager, EventBus eventBus) {
		this.context = context.getApplicationContext();
		this.powerManager = powerManager;
		this.eventBus = eventBus;
	}

	@Override
	public boolean isScreenOn() {
		return powerManager.isInteractive();
	}

	@Override
	public void wake() {
		context.startService(new Intent(context, WakeLockService.class).setAction(WakeLockService.wakeUpAction));
	}

	@Override
	public void sleep() {
		setScreenState(ScreenState.SCREEN_AND_KEYBOARD_OFF);
	}

	@Override
	public void dim() {
		setScreenState(ScreenState.SCREEN_DIMMED_KEYBOARD_OFF);
	}

	@Override
	public void restoreDefault() {
		setScreenState(ScreenState.DEFAULT);
	}

	private void setScreenState(ScreenState state) {
		context.startService(new Intent(context, WakeLockService.class)
				.setAction(WakeLockService.setScreenConfigurationAction)
				.putExtra(WakeLockService.screenConfigurationExtra, state.getValue()));
		eventBus.post(new ScreenConfigurationChangedEvent(this, state));
	}

	@Override
	public void dispose() {
		context.stopService(new Intent(context, WakeLockService.class));
	}
}
