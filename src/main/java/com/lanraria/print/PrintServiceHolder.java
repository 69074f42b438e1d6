/*
 * Creates a PrintJobTracker once, at construction, and only on API 19 (KitKat) or later. On older
 * versions getPrintService returns null, so callers must check for null before printing. The
 * stored providers are used only to build the tracker.
 */
package com.lanraria.print;

import android.os.Build;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.PackageInfoProvider;

public class PrintServiceHolder implements PrintServiceProvider {

	PrintService printService;

	ActivityProvider activityProvider;

	PackageInfoProvider packageManagerProvider;

	@Inject
	public PrintServiceHolder(ActivityProvider activityProvider, PackageInfoProvider packageManagerProvider) {
		this.activityProvider = activityProvider;
		this.packageManagerProvider = packageManagerProvider;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.printService = new PrintJobTracker(activityProvider, packageManagerProvider);
		}
	}

	@Override
	public PrintService getPrintService() {
		return this.printService;
	}
}
