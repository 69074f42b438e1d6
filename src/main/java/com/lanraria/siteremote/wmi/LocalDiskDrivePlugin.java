/*
 * Reports external and internal data storage as two volume instances with size, free space and
 * drive type. Each is built in its own try block, so one failure leaves the other in the result.
 * Sizes and free space come from FileUtils through the Environment the constructor requires.
 * Failures are printed to standard output rather than logged.
 */
package com.lanraria.siteremote.wmi;

import com.lanraria.files.FileUtils;
import com.lanraria.objectmodel.system.Environment;

public class LocalDiskDrivePlugin extends WmiPlugin {

	private Environment environment;

	public LocalDiskDrivePlugin(Environment environment) {
		if (environment == null) throw new IllegalArgumentException("environment is null.");
		this.environment = environment;
	}

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
			WmiInstance instance = getExternalStorageInfo();
			result.instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed getting SD card wmi information: " + t.getMessage());
		}

		try {
			WmiInstance instance = getDataStorageInfo();
			result.instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed data storage wmi information: " + t.getMessage());
		}

		return result;
	}

	private WmiInstance getExternalStorageInfo() {
		WmiInstance instance = new WmiInstance("External");

		// Requesting VolumeName adds a property named DeviceID. Its value is External here and
		// Data for internal storage.
		if (hasColumn("VolumeName"))
			instance.properties.add(new WmiProperty("DeviceID", "8", "External"));
		if (hasColumn("Description"))
			instance.properties.add(new WmiProperty("Description", "8", "External data storage"));
		// Size and FreeSpace are separate FileUtils calls, so they are read at slightly different
		// moments.
		if (hasColumn("Size"))
			instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getExternalTotalSpace(environment))));
		if (hasColumn("FreeSpace"))
			instance.properties.add(new WmiProperty("FreeSpace", "20", Long.toString(FileUtils.getExternalFreeSpace(environment))));
		if (hasColumn("DriveType")) {
			// DRIVE_FIXED
			instance.properties.add(new WmiProperty("DriveType", "3", Integer.toString(3)));
		}

		return instance;
	}

	private WmiInstance getDataStorageInfo() {
		WmiInstance instance = new WmiInstance("Internal");
		if (hasColumn("VolumeName"))
			instance.properties.add(new WmiProperty("DeviceID", "8", "Data"));
		if (hasColumn("Description"))
			instance.properties.add(new WmiProperty("Description", "8", "Data storage"));
		if (hasColumn("Size"))
			instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getDataTotalSpace(environment))));
		if (hasColumn("FreeSpace"))
			instance.properties.add(new WmiProperty("FreeSpace", "20", Long.toString(FileUtils.getDataFreeSpace(environment))));
		// Both areas report the same drive type code, whether or not the external storage is
		// removable.
		if (hasColumn("DriveType")) {
			// DRIVE_FIXED
			instance.properties.add(new WmiProperty("DriveType", "3", Integer.toString(3)));
		}

		return instance;
	}
}
