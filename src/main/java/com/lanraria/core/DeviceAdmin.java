package com.lanraria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.inject.Inject;
import com.lanraria.config.Settings2;

/**
 * The app's device administration: admin rights, device owner rights and the device password
 * that kiosk mode relies on.
 */
public class DeviceAdmin {

	/**
	 * The receiver the system binds for the admin rights (manifest and res/xml/device_admin.xml).
	 */
	public static class Receiver extends android.app.admin.DeviceAdminReceiver {
	}

	private final Context context;
	private final DevicePolicyManager policyManager;
	private final ComponentName adminComponent;

	@Inject
	public DeviceAdmin(Context context) {
		this.context = context;
		this.policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		this.adminComponent = new ComponentName(context, Receiver.class);
	}

	public boolean isAdminActive() {
		return policyManager.isAdminActive(adminComponent);
	}

	public boolean isDeviceOwner() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& policyManager.isDeviceOwnerApp(context.getPackageName());
	}

	/**
	 * Kiosk mode keeps the device locked behind a password.
	 */
	public boolean hasLockPermissions() {
		return isPasswordSet();
	}

	public boolean checkLockPermissions(LicenseStorage licenseStorage, Settings2 settings) {
		return isPasswordSufficient(licenseStorage, settings);
	}

	/**
	 * Without kiosk mode the device must not stay locked behind a password.
	 */
	public boolean hasUnlockPermissions() {
		return isPasswordEmpty();
	}

	public boolean checkUnlockPermissions(Settings2 settings) {
		return isPasswordAccepted(settings);
	}

	public boolean isPasswordSet() {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? keyguardManager.isDeviceSecure() : keyguardManager.isKeyguardSecure();
	}

	public boolean isPasswordEmpty() {
		return !isPasswordSet();
	}

	/**
	 * The current password meets the policy of this admin.
	 */
	public boolean isPasswordSufficient(LicenseStorage licenseStorage, Settings2 settings) {
		return isAdminActive() && policyManager.isActivePasswordSufficient();
	}

	public boolean isPasswordAccepted(Settings2 settings) {
		return isAdminActive() && policyManager.isActivePasswordSufficient();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean isLockTaskPermitted(String packageName) {
		return policyManager.isLockTaskPermitted(packageName);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setApplicationHidden(String packageName, boolean hidden) {
		policyManager.setApplicationHidden(adminComponent, packageName, hidden);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setUserRestriction(String restriction, boolean restricted) {
		if (restricted)
			policyManager.addUserRestriction(adminComponent, restriction);
		else
			policyManager.clearUserRestriction(adminComponent, restriction);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setLockTaskPackages(String[] packages) {
		policyManager.setLockTaskPackages(adminComponent, packages);
	}

	public void lockNow() {
		policyManager.lockNow();
	}

	public void removeAdmin() {
		if (isAdminActive())
			policyManager.removeActiveAdmin(adminComponent);
	}

	/**
	 * Asks the user to grant the admin rights; the answer comes back to onActivityResult.
	 */
	public void requestAdmin(Activity activity, int requestCode) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		activity.startActivityForResult(intent, requestCode);
	}

	public void requestSetPassword(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), requestCode);
	}
}
