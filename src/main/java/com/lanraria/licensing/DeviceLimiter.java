package com.lanraria.licensing;

/**
 * How many months a licence counts for on this device.
 */
public final class DeviceLimiter {

	private DeviceLimiter() {
	}

	/**
	 * The licence's ExpireMonth, plus the ExtensionMonths of the maintenance document when there is
	 * one, its signature verifies and it names the same licence key.
	 */
	public static int getEffectiveMonths(SignedLicense license, MaintenanceInfo maintenance) {
		int months = license.getExpireMonth();
		if (maintenance != null && maintenance.verify() && maintenance.getLicenseKey().equalsIgnoreCase(license.getLicenseKey()))
			months += maintenance.getExtensionMonths();
		return months;
	}
}
