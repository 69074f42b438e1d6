package com.lanraria.siteremote.jobs;

/**
 * Gives the job loop the maintenance manager the kiosk screen shares.
 */
public class MaintenanceComponent {

	private final MaintenanceManager maintenanceManager;

	public MaintenanceComponent(MaintenanceManager maintenanceManager) {
		this.maintenanceManager = maintenanceManager;
	}

	public MaintenanceManager getMaintenanceManager() {
		return maintenanceManager;
	}
}
