/*
 * Lists installed packages sorted by package name, with one "InstalledApps" instance each holding
 * the label, package name, version and first install time. Packages with a null versionName are
 * skipped. A throwable stops the listing and is logged, and the instances already added are kept.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class InstalledSoftwarePlugin extends WmiPlugin {

	private Context context;

	public InstalledSoftwarePlugin(Context context) {
		this.context = context;
	}

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
			PackageManager manager = context.getPackageManager();
			List<PackageInfo> packs = manager.getInstalledPackages(0);

			PackageInfo[] infos = new PackageInfo[packs.size()];
			// The array is presized to the list's length so toArray fills it directly, and it is
			// then sorted in place.
			infos = packs.toArray(infos);

			// sort array
			Arrays.sort(infos, new Comparator<PackageInfo>() {

				@Override
				public int compare(PackageInfo lhs, PackageInfo rhs) {
					// Plain String.compareTo orders by character code, so uppercase names sort
					// before lowercase ones: Com.x comes before com.a.
					return lhs.packageName.compareTo(rhs.packageName);
				}
			});

			for(PackageInfo info : infos) {
				WmiInstance instance = new WmiInstance("InstalledApps");
				// The instance created just above is discarded for such packages, so they produce
				// no entry.
				if (info.versionName == null)
					continue;

				if (hasColumn("DisplayName"))
					instance.properties.add(new WmiProperty("DisplayName", "8", info.applicationInfo.loadLabel(manager).toString()));
				if (hasColumn("Name"))
					instance.properties.add(new WmiProperty("Name", "8", info.packageName));
				if (hasColumn("DisplayVersion"))
					instance.properties.add(new WmiProperty("DisplayVersion", "8", info.versionName));
				if (hasColumn("InstallDate"))
					instance.properties.add(new WmiProperty("InstallDate", "8", new DateTime(info.firstInstallTime).toString()));

				result.instances.add(instance);
			}
		} catch ( Throwable t) {
			Log.warn("Failed to get installed software. Exception: " + t.getMessage(), t);
		}
		return result;
	}
}
