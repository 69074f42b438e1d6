/*
 * Reports the default display's resolution, refresh rate and pixel depth as one "display"
 * instance. On API 17 and later, getRealMetrics gives the full-screen size and getMetrics gives
 * the app-area size. On older versions only getMetrics is used: it serves as the full-screen
 * source and the app-area columns are left out. The constructor looks up the WindowManager once
 * and requires a non-null context.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayPlugin extends WmiPlugin {

	private WindowManager windowManager;

	public DisplayPlugin(Context context) {
		if (context == null) throw new IllegalArgumentException("context is null");
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	WmiResult getData() {
		WmiResult result = new WmiResult();

		// The display and its metrics are read outside the try block, so an exception here reaches
		// the caller instead of being caught.
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics clientAreaMetrics = new DisplayMetrics();
		display.getMetrics(clientAreaMetrics);

		DisplayMetrics realMetrics = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
		}
		else {
			// Moving the single getMetrics result into realMetrics and nulling clientAreaMetrics
			// makes the AppArea checks below skip those columns instead of repeating the same
			// numbers.
			realMetrics = clientAreaMetrics;
			clientAreaMetrics = null;
		}

		try {
			WmiInstance instance = new WmiInstance("display");
			if (hasColumn("VerticalResolution"))
				instance.properties.add(new WmiProperty("VerticalResolution", "20", Integer.toString(realMetrics.heightPixels)));
			if (hasColumn("AppAreaVerticalResolution") && clientAreaMetrics != null)
				instance.properties.add(new WmiProperty("AppAreaVerticalResolution", "20", Integer.toString(clientAreaMetrics.heightPixels)));
			if (hasColumn("CurrentVerticalResolution"))
				instance.properties.add(new WmiProperty("CurrentVerticalResolution", "20", Integer.toString(realMetrics.heightPixels)));
			if (hasColumn("HorizontalResolution"))
				instance.properties.add(new WmiProperty("HorizontalResolution", "20", Integer.toString(realMetrics.widthPixels)));
			if (hasColumn("AppAreaHorizontalResolution") && clientAreaMetrics != null)
				instance.properties.add(new WmiProperty("AppAreaHorizontalResolution", "20", Integer.toString(clientAreaMetrics.widthPixels)));
			if (hasColumn("CurrentHorizontalResolution"))
				instance.properties.add(new WmiProperty("CurrentHorizontalResolution", "20", Integer.toString(realMetrics.widthPixels)));
			if (hasColumn("RefreshRate"))
				instance.properties.add(new WmiProperty("RefreshRate", "20", Integer.toString((int)display.getRefreshRate())));
			if (hasColumn("CurrentRefreshRate"))
				instance.properties.add(new WmiProperty("CurrentRefreshRate", "20", Integer.toString((int)display.getRefreshRate())));
			if (hasColumn("Primary"))
				instance.properties.add(new WmiProperty("Primary", "8", "true"));
			if (hasColumn("BitsPerPixel")) {
				PixelFormat pf = new PixelFormat();
				// getPixelFormatInfo fills pf for the display's current format. Both bit-depth
				// columns repeat this lookup and report the same number.
				PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
				instance.properties.add(new WmiProperty("BitsPerPixel", "3", Integer.toString(pf.bitsPerPixel)));
			}
			if (hasColumn("CurrentBitsPerPixel")) {
				PixelFormat pf = new PixelFormat();
				PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
				instance.properties.add(new WmiProperty("CurrentBitsPerPixel", "3", Integer.toString(pf.bitsPerPixel)));
			}
			result.instances.add(instance);
		} catch (Throwable t) {
			System.out.print("Failed data storage wmi information: " + t.getMessage());
		}

		return result;
	}
}
