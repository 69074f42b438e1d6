/*
 * Stores a SignedLicense and a MaintenanceInfo as the private files license and maintenance, and
 * caches each in memory once it has been loaded. The getters parse the file lazily and return null
 * when it does not exist. The setters delete the file when given null; otherwise they write it
 * only if the object's verify() passes and ignore input that fails. All four methods are
 * synchronized on the instance, so loads and replacements do not interleave.
 */
package com.lanraria.core;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.licensing.MaintenanceInfo;
import com.lanraria.licensing.SignedLicense;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseStore implements LicenseStorage {
	private ContextProvider contextProvider;
	private SignedLicense license;
	private MaintenanceInfo maintenance;
	
	@Inject
	public LicenseStore(ContextProvider contextProvider) {
		this.contextProvider=contextProvider;
	}
	
	@Override
	public synchronized SignedLicense getLicense() {
		Context context = contextProvider.getContext();
		// A missing file leaves the cache null, so every later call tries the file again.
		if (license==null) {
			try {
				license=SignedLicense.parse(context.openFileInput("license"));
			} catch (FileNotFoundException e) {
			}
		}
		return license;
	}
	
	@Override
	public synchronized MaintenanceInfo getMaintenance() {
		Context context = contextProvider.getContext();
		if (maintenance==null) {
			try {
				maintenance=MaintenanceInfo.load(context.openFileInput("maintenance"));
			} catch (FileNotFoundException e) {
			}
		}
		return maintenance;
	}
	
	@Override
	public synchronized void setLicense(SignedLicense license) {
		Context context = contextProvider.getContext();
		if (license==null) {
			// The cache is cleared only if the deletion succeeded. If no file existed, the old
			// cached value stays.
			if (context.deleteFile("license")) {
				this.license=null;
			}
		} else if (license.verify()) {
			try {
				FileOutputStream output = context.openFileOutput("license", Context.MODE_PRIVATE);
				license.writeTo(output);
				output.close();
			} catch (IOException e) {
				this.license=null;
			}
			this.license=license;
		}
	}
	
	@Override
	public synchronized void setMaintenance(MaintenanceInfo maintenance) {
		Context context = contextProvider.getContext();
		if (maintenance==null) {
			// As with the license, the cache is cleared only when the file was actually deleted.
			if (context.deleteFile("maintenance")) {
				this.maintenance=null;
			}
		} else if (maintenance.verify()) {
			try {
				FileOutputStream output = context.openFileOutput("maintenance", Context.MODE_PRIVATE);
				maintenance.writeTo(output);
				output.close();
			} catch (IOException e) {
				this.maintenance=null;
			}
			this.maintenance=maintenance;
		}
	}	
	
}
