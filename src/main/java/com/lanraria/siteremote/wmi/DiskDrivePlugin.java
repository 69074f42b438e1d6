/*
 * Describes external storage and internal data storage as two instances with model, description,
 * size and status columns. Each area is collected in its own try block, so a failure in one still
 * returns the other. Failures are printed to standard output rather than logged. Sizes come from
 * FileUtils through the injected Environment, which the constructor requires to be non-null.
 */
package com.lanraria.siteremote.wmi;

import com.lanraria.files.FileUtils;
import com.lanraria.objectmodel.system.Environment;

public class DiskDrivePlugin extends WmiPlugin {

	private Environment environment;

	public DiskDrivePlugin(Environment environment) {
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
		// "mounted" maps to Mounted/Writable and "mounted_ro" maps to Mounted/Read only. Any other
		// state, including null, is reported as Unmounted, because equals on a literal is false
		// for null.
		String state = environment.getEnvironment().getExternalStorageState();
		String stateStr = null;
		if ("mounted".equals(state)) {
			stateStr = "Mounted/Writable";
		}
		else if ("mounted_ro".equals(state)) {
			stateStr = "Mounted/Read only";
		}
		else {
			stateStr = "Unmounted";
		}

		WmiInstance instance = new WmiInstance("External");
		if (hasColumn("Model"))
			instance.properties.add(new WmiProperty("Model", "8", environment.isExternalStorageRemovable() ? "Removable external storage" : "Unremovable external storage"));
		if (hasColumn("Description"))
			instance.properties.add(new WmiProperty("Description", "8", "(Standard disk drives)"));
		// Size is the decimal string of whatever getExternalTotalSpace returns. The status is
		// worked out before this point, so it is computed even when the Status column is not
		// requested.
		if (hasColumn("Size"))
			instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getExternalTotalSpace(environment))));
		if (hasColumn("Status"))
			instance.properties.add(new WmiProperty("Status", "8", stateStr));

		return instance;
	}

	private WmiInstance getDataStorageInfo() {
		WmiInstance instance = new WmiInstance("Internal");
		if (hasColumn("Model"))
			instance.properties.add(new WmiProperty("Model", "8", "Inernal data storage"));
		if (hasColumn("Description"))
			instance.properties.add(new WmiProperty("Description", "8", "(Standard disk drives)"));
		if (hasColumn("Size"))
			instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getDataTotalSpace(environment))));
		// Internal storage always reports OK, and its state is never queried.
		if (hasColumn("Status"))
			instance.properties.add(new WmiProperty("Status", "8", "OK"));

		return instance;
	}
}
