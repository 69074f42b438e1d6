package com.lanraria.licensing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Computer information for the license server.
 */
public class ComputerInfo implements KvmSerializable {
  /**
   * Empty by default, so registration uses an empty namespace unless this is set before register
   * is called.
   */
  public static String namespace = "";
  public static void register(SoapSerializationEnvelope el) {
    el.addMapping(namespace, "ComputerInfo", ComputerInfo.class);
  }

  public ComputerInfo(Context context) {
    String installGuidSimple = LicensingSupport.getInstallationId(context);
    // The installation id is upper-cased and wrapped in braces, e.g. "ab12-cd34" becomes
    // "{AB12-CD34}".
    this.installGuid = String.format("{%s}", installGuidSimple.toUpperCase());

    WifiManager wf = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wi = wf.getConnectionInfo();
    // Without connection info, macAddress, ipAddress and ssid stay null.
    if (wi != null) {
      this.macAddress = wi.getMacAddress();
      this.ipAddress = Formatter.formatIpAddress(wi.getIpAddress());
      this.ssid = wi.getSSID();
    }
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // For versionName "2.1" this gives "LanraRia Android 2.1"; if the lookup fails,
      // productVersion stays null.
      this.productVersion = String.format("LanraRia Android %s", pi.versionName);
    }
    catch (PackageManager.NameNotFoundException e) { /* ignore; should never happen */ };
    this.ieVersion = "";

    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    // E.g. "1280x800" for a 1280 by 800 pixel display.
    this.resolution = String.format("%sx%s", metrics.widthPixels, metrics.heightPixels);
    // E.g. "Android REL 4.4 r123 SDK r19".
    this.osName = String.format("Android %s %s r%s SDK r%s", Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT);

    // Android device ID.
    this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * winUserName, hostname, mailAddress, cpuSpeed and features are never set by the constructor;
   * they stay null or 0 until setProperty sets them.
   */
  String winUserName;
  String hostname; 
  String productVersion;
  String osName;
  String ieVersion;
  String mailAddress;
  String macAddress;
  String ipAddress;
  String resolution;
  String installGuid;
  int cpuSpeed;
  int features;
  String ssid;
  String androidId;

  // Returns the value of the serialized property at the given index.
  @Override
  public Object getProperty(int index) {

    Object obj;
		// Index order must match the names in getPropertyInfo and the setter. Index 1 carries
		// ssid under the name WinOrga, and index 2 carries androidId under Computer. The int
		// fields come back boxed, and any index outside 0..13 gives null.
		switch(index)
		{
		case 0:
		  obj = this.winUserName;
      break;
		case 1:
		  obj = this.ssid;
		  break;
		case 2:
		  obj = this.androidId;
      break;
		case 3:
		  obj = this.hostname;
      break;
		case 4:
		  obj = this.productVersion;
      break;
		case 5:
	    obj = this.osName;
      break;
		case 6: 
		  obj = this.ieVersion;
      break;
		case 7:
		  obj = this.mailAddress;
      break;
		case 8:
		  obj = this.macAddress;
      break;
		case 9:
		  obj = this.ipAddress;
      break;
		case 10:
		  obj = this.cpuSpeed;
      break;
		case 11:
		  obj = this.resolution;
      break;
		case 12:
		  obj = this.installGuid;
      break;
		case 13:
		  obj = this.features;            
      break;
		default:
			obj = null;
			break;
		 }
    return obj;
  }

  // Number of serialized properties.
  @Override
  public int getPropertyCount() {
    // Must equal the number of indexes handled by the switches, 0 through 13.
    return 14;
  }

  // Describes the name and type of the serialized property at the given index.
  @Override
  public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// Indexes 10 and 13, the int fields, use INTEGER_CLASS; all others use STRING_CLASS. An
		// unknown index leaves info untouched.
		switch(index)
		{
		case 0:
			info.name = "WinUserName"; 
	    info.type = PropertyInfo.STRING_CLASS;
			break;
		case 1:
			info.name = "WinOrga";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 2:
			info.name = "Computer";
			info.type = PropertyInfo.STRING_CLASS;
			break;
		case 3:
		  info.name = "Hostname";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 4:
		  info.name = "ProductVersion";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 5:
		  info.name = "WinName";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 6:
		  info.name = "IeVersion";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 7:
		  info.name = "MailAddress";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 8:
		  info.name = "MacAddress";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 9:
		  info.name = "IpAddress";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 10:
		  info.name = "CpuSpeed";
		  info.type = PropertyInfo.INTEGER_CLASS;
			break;
		case 11:
		  info.name = "Resolution";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 12:
		  info.name = "InstallGuid";
		  info.type = PropertyInfo.STRING_CLASS;
			break;
		case 13:
		  info.name = "Features";
		  info.type = PropertyInfo.INTEGER_CLASS;
			break;
		}
  }

  // Sets the serialized property at the given index.
  @Override
  public void setProperty(int index, Object value) {
		// A null value throws NullPointerException for indexes 0..13. Indexes 10 and 13 throw
		// NumberFormatException on non-integer text. Unknown indexes are ignored.
		switch(index)
		{
		case 0:
		  winUserName = value.toString();        
			break;
		case 1:
		  ssid = value.toString();
			break;
		case 2:
		  androidId = value.toString();
			break;         
		case 3:
		  hostname = value.toString();
			break;
		case 4:
		  productVersion = value.toString();
			break;
		case 5:
		  osName = value.toString();
			break;
		case 6:
		  ieVersion = value.toString();
			break;
		case 7:
		  mailAddress = value.toString();
			break;
		case 8:
		  macAddress = value.toString();
			break;
		case 9:
		  ipAddress = value.toString();
			break;
		case 10:
		  cpuSpeed = Integer.parseInt(value.toString());
			break;
		case 11:
		  resolution = value.toString();
			break;
		case 12:
		  installGuid = value.toString();
		  break;
		case 13:
		  features = Integer.parseInt(value.toString());
		  break;
		default:
			break;
		}
  }
}
