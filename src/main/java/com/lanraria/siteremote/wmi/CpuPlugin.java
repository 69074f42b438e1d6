/*
 * Reports CPU details as one instance, combining Build fields, the processor count, and the name
 * and frequency that SystemInfo reads. A throwable at any step is logged and leaves the result
 * empty.
 */
package com.lanraria.siteremote.wmi;

import android.os.Build;

import com.lanraria.sysinfo.SystemInfo;

public class CpuPlugin extends WmiPlugin {

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
			WmiInstance instance = new WmiInstance("computer");

			String[] cpuInfo = SystemInfo.readCpuInfo();

			if (hasColumn("Manufacturer"))
				instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
			// Name needs both a non-null cpuInfo array and a non-null element 0. Otherwise the
			// column is skipped without an error.
			if (hasColumn("Name") && cpuInfo != null && cpuInfo[0] != null)
				instance.properties.add(new WmiProperty("Name", "8", cpuInfo[0]));
			if (hasColumn("NumberOfCores"))
				instance.properties.add(new WmiProperty("NumberOfCores", "3", Integer.toString(Runtime.getRuntime().availableProcessors())));
			if (hasColumn("MaxClockSpeed")) {
				long[] freq = SystemInfo.readCpuFrequency();
				// Element 1 of the frequency array is divided by 1000 with integer division, so
				// 1804800 becomes 1804. A value of -1 leaves the column out.
				if (freq != null && freq[1] != -1) instance.properties.add(new WmiProperty("MaxClockSpeed", "8", String.valueOf(freq[1] / 1000)));
			}
			if (hasColumn("Architecture"))
				instance.properties.add(new WmiProperty("Architecture", "8", Build.CPU_ABI));

			// Serial is added without a hasColumn check, and only when element 2 of cpuInfo is
			// non-null. The value comes from Build.SERIAL, not from cpuInfo.
			if (cpuInfo != null && cpuInfo[2] != null) {
				instance.properties.add(new WmiProperty("Serial", "8",  Build.SERIAL));
			}

			result.instances.add(instance);
		} catch (Throwable t) {
			Log.warn("Failed to get CPU information. Exception: " +  t.getMessage(), t);
		}
		return result;
	}
}
