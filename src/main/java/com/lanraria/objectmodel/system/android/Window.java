/*
 * Exposes the host window's fullscreen, immersive and low-profile states to RPC callers as getter
 * and setter pairs named "fullscreen", "immersive" and "lowProfile", all run on the UI thread.
 * Fullscreen toggles a LayoutParams flag on the Window itself. Immersive and low profile go
 * through WindowController's addFlags, removeFlags and getFlags. Each getter reports true only
 * when every bit its setter would set is present.
 */
package com.lanraria.objectmodel.system.android;

import android.os.Build;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.google.inject.Inject;
import com.lanraria.core.WindowController;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("system.android.window")
public class Window {
	/**
	 * System UI flag values held here as plain ints rather than read from View.
	 */
	private static int SYSTEM_UI_FLAG_FULLSCREEN = 4;
	private static int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1024;
	private static int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = 512;
	private static int SYSTEM_UI_FLAG_LAYOUT_STABLE = 256;
	private static int SYSTEM_UI_LAYOUT_FLAGS = 1536;
	private static int SYSTEM_UI_FLAG_IMMERSIVE = 2048;
	private static int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 4096;

	/**
	 * Supplies the Window and the UI flag set that every method reads or writes.
	 */
	WindowController windowProvider;

	@Inject
	public Window(WindowController windowProvider) {
		this.windowProvider = windowProvider;
	}

	
	@MethodRunOnUIThread
	@RPCMethod("fullscreen")
	public void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			// addFlags and clearFlags change only this bit and leave other window flags as they
			// were.
			windowProvider.getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		} else {
			windowProvider.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@MethodRunOnUIThread
	@RPCMethod("fullscreen")
	public boolean getFullscreen() {
		return ((windowProvider.getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) == LayoutParams.FLAG_FULLSCREEN);
	}	
	
	@MethodRunOnUIThread
	@RPCMethod("immersive")
	public void setImmersive(boolean immersive) {
		// Below KitKat the call does nothing, so getImmersive then reflects only flags set by
		// other means.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {	
			// The three bits are combined so one call turns them all on or all off together.
			int flags = SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			if (immersive) {		
				windowProvider.addFlags(flags);				
			} else {
				windowProvider.removeFlags(flags);
			}
		}
	}

	@MethodRunOnUIThread
	@RPCMethod("immersive")
	public boolean getImmersive() {
		int flags = SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		// All three bits must be set; with only the hide-navigation bit present, the masked value
		// differs from flags and the result is false.
		return ((windowProvider.getFlags() & flags) == flags);
	}	
	

	/**
	 * Sets low profile UI on the display.  
	 * @param tru If true, the UI will be in low profile
	 */
	@MethodRunOnUIThread
	@RPCMethod("lowProfile")
	public void setLowProfile(boolean tru) {
		if (tru) {
			windowProvider.addFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			windowProvider.removeFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@MethodRunOnUIThread
	@RPCMethod("lowProfile")
	public boolean getLowProfile() {
		// Masking isolates the low-profile bit so other UI flags do not affect the answer.
		return ((windowProvider.getFlags() & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}	

}
