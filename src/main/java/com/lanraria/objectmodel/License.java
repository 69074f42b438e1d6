/*
 * Exposes licensing queries and actions to RPC callers. The stored license comes from
 * LicenseStorage and is returned only if its signature check passes. Activation runs a
 * LicenseActivationTask on the injected ExecutorService and yields the resulting error code for
 * the given callback id. Validation asks the DeviceLicenseChecker and reports a single boolean.
 * The full or lite edition is decided by comparing the application's package name with constants
 * on LanraRiaApplication.
 */
package com.lanraria.objectmodel;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.async.CallbackTask;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.LicenseStorage;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.licensing.DeviceLicenseChecker;
import com.lanraria.licensing.LicenseActivationTask;
import com.lanraria.licensing.LicenseData;
import com.lanraria.licensing.LicensingSupport;
import com.lanraria.licensing.SignedLicense;
import com.lanraria.licensing.checker.LicenseCallback;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.util.concurrent.ExecutorService;

@RPCInterface("license")
public class License {

    ExecutorService executorService;
    ObjectModel objectModel;
    LicenseStorage licenseProvider;
    Context context;
    ContextProvider contextProviderInterface;
    ActivityProvider activityProvider;
    DeviceLicenseChecker licenseChecker;

    @Inject
    public License(
            ActivityProvider activityProvider,
            Context context,
            ObjectModel objectModel,
            ExecutorService taskHandler,
            LicenseStorage licenseProvider,
            ContextProvider contextProviderInterface,
            DeviceLicenseChecker licenseChecker) {
        this.activityProvider = activityProvider;
        this.context = context;
        this.executorService = taskHandler;
        this.objectModel = objectModel;
        this.licenseProvider = licenseProvider;
        this.contextProviderInterface = contextProviderInterface;
        this.licenseChecker = licenseChecker;
    }

    public LicenseData getRegisteredLicense() {

        SignedLicense license = licenseProvider.getLicense();
        // A missing license and one whose verify fails both produce null, so callers cannot tell
        // the two apart.
        if (license != null && license.verify()) {
            return new LicenseData(license);
        }
        return null;
    }

    public void registerLicense(String key, int callbackId) {
        // The work runs on the executor rather than the calling thread; the task is given the
        // ObjectModel and callbackId, and the array perform returns is its result.
        AsyncRegisterAction request = new AsyncRegisterAction(objectModel, callbackId, key);
        executorService.submit(request);
    }

    public void validate(final int callbackId) {
        // Any outcome other than allow, including an application error, is reported as false, so
        // the error code never reaches the callback.
        licenseChecker.checkAccess(new LicenseCallback() {

            @Override
            public void allow() {
                objectModel.sendCallback(callbackId, null, true);
            }

            @Override
            public void applicationError(LicenseCallback.LicenseErrorCode errorCode) {
                objectModel.sendCallback(callbackId, null, false);
            }

            @Override
            public void dontAllow() {
                objectModel.sendCallback(callbackId, null, false);
            }
        });
    }

    public boolean isFullVersion() {
      // The full and lite checks are independent; a package name that matches neither constant
      // makes both return false.
      return contextProviderInterface.getContext().getPackageName().equals(LanraRiaApplication.FULL_VERSION_PACKAGE);
    }

    public boolean isLiteVersion() {
      return contextProviderInterface.getContext().getPackageName().equals(LanraRiaApplication.LITE_VERSION_PACKAGE);
    }

    private class AsyncRegisterAction extends CallbackTask {

        protected String key;

        public AsyncRegisterAction(ObjectModel caller, int callbackID, String key) {
            super(caller, callbackID);
            this.key = key;
        }

        @Override
        public Object[] perform() throws Exception {
            // The cast requires the application context to be a LanraRiaApplication; otherwise
            // perform throws a ClassCastException.
            LanraRiaApplication skApplication = (LanraRiaApplication) License.this.context.getApplicationContext();
            Activity activity = activityProvider.getActivity();
            LicenseActivationTask task = new LicenseActivationTask(skApplication, LicensingSupport.getObfuscator(activity));
            // The numeric code from activation is the only result, wrapped in a one-element array.
            int errorCode = task.activateLicense(key, false);

            Object[] result = {errorCode};
            return result;
        }
    }
}
