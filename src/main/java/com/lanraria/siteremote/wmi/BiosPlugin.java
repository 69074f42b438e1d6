package com.lanraria.siteremote.wmi;

import android.os.Build;

/**
 * Answers "Win32_BIOS" with the device's boot loader as its BIOS.
 */
public class BiosPlugin extends WmiPlugin {

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();
		WmiInstance instance = new WmiInstance("bios");
		if (hasColumn("Manufacturer"))
			instance.properties.add(new WmiProperty("Manufacturer", STRING, Build.MANUFACTURER));
		if (hasColumn("Version"))
			instance.properties.add(new WmiProperty("Version", STRING, Build.BOOTLOADER));
		if (hasColumn("SerialNumber"))
			instance.properties.add(new WmiProperty("SerialNumber", STRING, Build.SERIAL));
		result.instances.add(instance);
		return result;
	}
}
