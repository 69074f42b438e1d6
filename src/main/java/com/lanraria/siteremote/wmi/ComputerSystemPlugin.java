/*
 * Builds a single "computer" instance from Build constants, the runtime processor count and
 * SystemInfo memory data, adding only the columns that hasColumn accepts. The instance is added to
 * the result only after every column is filled. If any throwable occurs, it is logged and the
 * result stays empty rather than holding a partial instance.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.os.Build;

import com.lanraria.sysinfo.SystemInfo;

public class ComputerSystemPlugin extends WmiPlugin {

	private Context context;

	public ComputerSystemPlugin(Context context) {
		this.context = context;
	}

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
			WmiInstance instance = new WmiInstance("computer");

			if (hasColumn("Manufacturer"))
				instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
			// Model joins the model and product names with a slash, so model X with product y
			// becomes X/y.
			if (hasColumn("Model"))
				instance.properties.add(new WmiProperty("Model", "8", Build.MODEL + "/" + Build.PRODUCT));
			if (hasColumn("SystemType"))
				instance.properties.add(new WmiProperty("SystemType", "8", Build.DEVICE));
			if (hasColumn("NumberOfProcessors"))
				instance.properties.add(new WmiProperty("NumberOfProcessors", "3", Integer.toString(Runtime.getRuntime().availableProcessors())));
			if (hasColumn("TotalPhysicalMemory")) {
				long[] memInfo = SystemInfo.readMemInfo(context);
				// readMemInfo marks an unknown total with -1 in element 0. In that case the column
				// is left out rather than reported as -1.
				if (memInfo[0] != -1) {
					instance.properties.add(new WmiProperty("TotalPhysicalMemory", "20", Long.toString(memInfo[0])));
				}
			}
			// AutomaticManagedPagefile is a fixed true and is not read from the device.
			if (hasColumn("AutomaticManagedPagefile"))
				instance.properties.add(new WmiProperty("AutomaticManagedPagefile", "11", "true"));

			result.instances.add(instance);
		} catch (Throwable t) {
			Log.warn("Failed to get computer system information. Exception: " + t.getMessage(), t);
		}
		return result;
	}
}
