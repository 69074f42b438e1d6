/*
 * Contract for reading and replacing the app's signed license and maintenance info.
 */
package com.lanraria.core;

import com.lanraria.licensing.MaintenanceInfo;
import com.lanraria.licensing.SignedLicense;

public interface LicenseStorage {
	SignedLicense getLicense();
	MaintenanceInfo getMaintenance();
	void setLicense(SignedLicense license);
	void setMaintenance(MaintenanceInfo maintenance);
}
