/*
 * Registers a job creator that turns "WMIQuery" and "WMIQueryExtension" job names into WmiJob
 * instances backed by a fixed table of data-source plugins keyed by WMI class name. The
 * constructor builds that table and then adds the creator to the shared JobCreators registry.
 * close removes that same creator, so a component should be closed once it is no longer used.
 * Every WmiJob it creates receives the same map, so each plugin object is shared by all jobs that
 * query its class.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;

import java.util.Hashtable;
import java.util.Map;

/**
 * SiteRemote integration: create WMI data queries.
 * 
 */
public class WmiComponent {
	private final IJobCreator jobCreator;
	private final JobCreators jobCreators;
	private Map<String, WmiPlugin> plugins;
	
	private Environment environment;

	public WmiComponent(Context context, JobCreators jobCreators, Environment environment) {
		if (context == null) {
            throw new IllegalArgumentException("context is null");
		}
		if (jobCreators == null) {
            throw new IllegalArgumentException("jobCreators is null");
		}
		this.jobCreators = jobCreators;
		this.environment = environment;

        // initialize plugins
        plugins = new Hashtable<String, WmiPlugin>();

        plugins.put("Win32_NetworkAdapter", new NetworkAdaptersPlugin(context));
        plugins.put("Win32_NetworkAdapterConfiguration", new NetworkConfigurationPlugin(context));
        plugins.put("Win32_DiskDrive", new DiskDrivePlugin(environment));
        plugins.put("Win32_LogicalDisk", new LocalDiskDrivePlugin(environment));
        plugins.put("Win32_ComputerSystem", new ComputerSystemPlugin(context));
        plugins.put("Win32_Processor", new CpuPlugin());
        plugins.put("Win32_BIOS", new BiosPlugin());
        // One DisplayPlugin object answers both display-related class names, so queries on either
        // key reach the same plugin and its query settings.
        WmiPlugin pl = new DisplayPlugin(context);
        plugins.put("DisplayConfiguration", pl);
        plugins.put("Win32_VideoController", pl);
        plugins.put("InstalledSoftware", new InstalledSoftwarePlugin(context));
        plugins.put("Win32_StartupCommand", new AutorunAppsPlugin(context));

		jobCreator = new IJobCreator() {
			@Override
			public String[] getSupportedJobs() {
                return new String[] { "WMIQuery", "WMIQueryExtension" };
			}

			@Override
			public Job create(String name) {
                // Any other name yields null rather than a job.
                return isSupported(name) ? new WmiJob(plugins) : null;
			}

			@Override
			public Boolean isSupported(String name) {
                return "WMIQuery".equals(name) || "WMIQueryExtension".equals(name);
			}
		};
		jobCreators.add(jobCreator);
	}

	/**
	 * Releases resources used by the {@link WmiComponent} instance.
	 */
	public void close() {
		// Removes the exact creator instance added in the constructor.
		jobCreators.remove(jobCreator);
	}
}
