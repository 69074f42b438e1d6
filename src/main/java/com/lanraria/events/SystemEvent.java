/*
 * Describes a system, user or app event by type, creation time, optional source text and an
 * optional delay in seconds. Type codes fall in numbered groups, and the first three groups have
 * Min and Max constants marking their bounds. fromValue maps a code back to its type.
 */
package com.lanraria.events;

import org.joda.time.DateTime;

public class SystemEvent {
	/**
	 * Specifies the type of the event
	 */
	public enum SystemEventType {
		// System Events
		Boot(0), SystemMin(Boot.getValue()),

		Reboot(1),

		Shutdown(2),

		StandBy(3),

		StandByResume(4),

		Crashed(5),

		MonitorOn(6),

		MonitorOff(7),

		SystemMax(MonitorOff.getValue()),

		// User Events
		UserMin(10), UserLogon(UserMin.getValue()),

		UserLogoff(11),

		UserUnlock(12),

		UserLock(13),

		UserIdle(14),

		UserIdleResumed(15),

		UserLogonRemotely(16),

		UserLogoffRemotely(17),

		UserMax(UserLogoffRemotely.getValue()),

		// App Events
		AppStarted(20), AppMin(AppStarted.getValue()),

		AppClosed(21),

		AppIdle(22),

		AppIdleResumed(23),

		AppCrashed(24),

		AppMax(AppCrashed.getValue()),

		MaintenanceModeStarted(30),

		MaintenanceModeStopped(31),

		EmergencyScreenStarted(32),

		EmergencyScreenStopped(33);

		private int value;

		SystemEventType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Each shared code maps to the event constant, never the bound: fromValue(0) gives Boot
		 * and fromValue(7) gives MonitorOff, not SystemMin or SystemMax.
		 */
		public static SystemEventType fromValue(int value) {
			switch (value) {
			case 0:
				return Boot;
			case 1:
				return Reboot;
			case 2:
				return Shutdown;
			case 3:
				return StandBy;
			case 4:
				return StandByResume;
			case 5:
				return Crashed;
			case 6:
				return MonitorOn;
			case 7:
				return MonitorOff;
			case 10:
				return UserLogon;
			case 11:
				return UserLogoff;
			case 12:
				return UserUnlock;
			case 13:
				return UserLock;
			case 14:
				return UserIdle;
			case 15:
				return UserIdleResumed;
			case 16:
				return UserLogonRemotely;
			case 17:
				return UserLogoffRemotely;
			case 20:
				return AppStarted;
			case 21:
				return AppClosed;
			case 22:
				return AppIdle;
			case 23:
				return AppIdleResumed;
			case 24:
				return AppCrashed;
			case 30:
				return MaintenanceModeStarted;
			case 31:
				return MaintenanceModeStopped;
			case 32:
				return EmergencyScreenStarted;
			case 33:
				return EmergencyScreenStopped;
			default:
				// Codes in the gaps, such as 8 or 25, and negative codes throw
				// IllegalArgumentException.
				throw new IllegalArgumentException();
			}
		}
	}

	private SystemEventType type;
	private DateTime timestamp;
	private String source;
	/**
	 * Stays 0 unless the three-argument constructor is used, so getDelayedTime then equals
	 * timestamp.
	 */
	private int delay;

	public SystemEvent(SystemEventType type) {
		this(type, null);
	}

	public SystemEvent(SystemEventType type, String source) {
		this.type = type;
		// The timestamp is taken at construction, in the default time zone used by Joda's
		// DateTime.
		this.timestamp = new DateTime();
		this.source = source;
	}

	public SystemEvent(SystemEventType type, String source, int delay) {
		this.type = type;
		this.timestamp = new DateTime();
		this.source = source;
		this.delay = delay;
	}

	public DateTime getTimestamp() {
		return this.timestamp;
	}

	public String getSource() {
		return this.source;
	}

	/**
	 * @see SystemEventType
	 */
	public SystemEventType getType() {
		return this.type;
	}

	/**
	 * Moves back by delay seconds: a timestamp of 12:00:10 with delay 5 gives 12:00:05, and a
	 * negative delay moves forward.
	 */
	public DateTime getDelayedTime() {
		return this.timestamp.minusSeconds(this.delay);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null source drops the prefix, giving Event=Boot; with source x the result is
		// Source=x;Event=Boot.
		if (getSource() != null)
			sb.append("Source=").append(getSource()).append(';');

		sb.append("Event=").append(getType().toString());
		return sb.toString();
	}

}
