/*
 * Lists each broadcast receiver that responds to the boot-completed intent as an "autorun"
 * instance, filling only the columns that hasColumn accepts. If anything fails, the error is
 * logged and the instances built so far are returned.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

public class AutorunAppsPlugin extends WmiPlugin {

	private Context context;

	public AutorunAppsPlugin(Context context) {
		this.context = context;
	}

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();

		try {
            PackageManager manager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
			// The query returns receivers, not apps. The loop makes one instance per receiver, so
			// an app with two boot receivers appears twice.
			List<ResolveInfo> apps = manager.queryBroadcastReceivers(intent,  PackageManager.MATCH_DEFAULT_ONLY);
			for(int i = 0; i < apps.size(); ++i) {
				ResolveInfo info = apps.get(i);

				WmiInstance instance = new WmiInstance("autorun");

				if (hasColumn("Caption"))
					instance.properties.add(new WmiProperty("Caption", "8", info.loadLabel(manager).toString()));
				if (hasColumn("Command"))
					instance.properties.add(new WmiProperty("Command", "8", new File(info.activityInfo.applicationInfo.publicSourceDir).getName()));
				if (hasColumn("Location"))
					instance.properties.add(new WmiProperty("Location", "8", new File(info.activityInfo.applicationInfo.publicSourceDir).getParent()));
				result.instances.add(instance);
			}
		} catch (Throwable t) {
			Log.warn("Failed to get autorun apps. Exception: " + t.getMessage(), t);
		}

		return result;
	}
}
