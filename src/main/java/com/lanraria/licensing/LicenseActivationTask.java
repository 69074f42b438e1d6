package com.lanraria.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.lanraria.core.LicenseStorage;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.licensing.policy.CachedResponse;
import com.lanraria.licensing.policy.LicenseObfuscator;
import com.lanraria.licensing.policy.PreferenceStore;
import com.lanraria.licensing.activation.LicenseClient;
import com.lanraria.siteremote.SslUtilities;
import com.lanraria.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class LicenseActivationTask extends AsyncTask<String, Integer, Boolean> {

  LanraRiaApplication context;
  PreferenceStore preferences;
  private SSLSocketFactory socketFactory;
  private HostnameVerifier hostnameVerifier;

  public LicenseActivationTask(LanraRiaApplication context, LicenseObfuscator obfuscator) {
    // The cast needs the application context to be a LanraRiaApplication; a different type throws
    // ClassCastException here.
    this.context = (LanraRiaApplication) context.getApplicationContext();
    SharedPreferences sp = context.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE);
    this.preferences = new PreferenceStore(sp, obfuscator);
    this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    this.socketFactory = SslUtilities.createSocketFactory(false);
  }

  @Override
  protected Boolean doInBackground(String... parameters) {
    String result[] = new String[parameters.length];
    for (int i = 0; i < parameters.length; ++i)
      result[i] = parameters[i];

    return activate(result);
  }

  /**
   * An empty argument array throws here. Code 0 gives true, code 1 (the service call threw) gives
   * null, and codes 2 to 4 give false, so callers must handle three outcomes.
   */
  protected Boolean activate(String... parameters) {
    publishProgress(0);
    String key = parameters[0];

    switch (activateLicense(key, true)) {
    case 0:
      return true;
    case 1:    // Exception thrown while activating
      return null;
    default:    // License rejected or invalid
      return false;
    }
  }

  /**
   * Returns 0 when the license was activated and stored, 1 when the service call threw, 2 when no
   * signature came back, and 3 when the license is unparseable, marked invalid or fails its
   * signature check. It returns 4 when the effective months are under 48; only code 0 writes
   * anything.
   */
  public int activateLicense(String key, boolean show_progress) {
    if (show_progress) {
      publishProgress(0);
    }

    String licenseServiceUrl = "https://www.licensing.example/registrycentral/ClientLicenses.asmx";

    ComputerInfo computerInfo = new ComputerInfo(this.context);
    LicenseClient licenseClient = new LicenseClient(licenseServiceUrl);
    com.lanraria.licensing.activation.LicenseInfo licenseInfo;
    try {
      licenseInfo = licenseClient.activate(key, computerInfo);
    } catch (Exception ex) {
      Log.logErrorWithThrowable(Log.Facility.kioskAndroid, 0, "Could not activate license.", ex);
      return 1;
    }

    if (show_progress) {
      publishProgress(33);
    }

    if (licenseInfo.signature == null) {
      return 2;
    } else {
      SignedLicense newLicense = SignedLicense.parseString(licenseInfo.signature);
      // The null check comes first, so verify is never called on a failed parse.
      if (newLicense == null || !licenseInfo.valid || !newLicense.verify()) {
        return 3;
      } else {
        if (show_progress) {
          publishProgress(67);
        }

        MaintenanceInfo maintenanceInfo = null;

        // An IOException or any response other than 200 leaves maintenanceInfo null, and
        // MaintenanceInfo.load also gives null for XML it cannot parse.
        try {
          URL url = new URL(String.format("https://www.licensing.example/registrycentral/Maintenance.ashx?licenseKey=%s", URLEncoder.encode(newLicense.getLicenseKey(), "UTF-8")));
          HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setSSLSocketFactory(socketFactory);
          conn.setHostnameVerifier(hostnameVerifier);
          if (conn.getResponseCode() == 200) {
            maintenanceInfo = MaintenanceInfo.load(conn.getInputStream());
          }
        }
        catch (IOException e) {
          // Maintenance is missing, which is the same as no maintenance.
        }

        // A license that comes to 47 effective months returns 4 and leaves the stored license and
        // preferences unchanged.
        if (DeviceLimiter.getEffectiveMonths(newLicense, maintenanceInfo) < 48) {
          return 4;
        } else {
          LicenseStorage storage = this.context.getLicenseStorage();
          storage.setLicense(newLicense);
          storage.setMaintenance(maintenanceInfo);
          this.preferences.putString("active_license", newLicense.getLicenseKey());
          // cached_until "0" and cached_response RETRY replace any cached check result; commit
          // writes these along with active_license.
          this.preferences.putString("cached_until", "0");
          this.preferences.putString("cached_response", CachedResponse.LicenseResponse.RETRY.name());
          this.preferences.commit();
        }
        
        if (show_progress) {
          publishProgress(100);
        }

        return 0;
      }
    }
  }
}
