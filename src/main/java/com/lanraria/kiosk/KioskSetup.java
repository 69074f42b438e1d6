/*
 * Takes view and context providers but keeps neither; applyConfig ignores its arguments and always
 * returns -1.
 */
package com.lanraria.kiosk;

import com.lanraria.core.ContextProvider;
import com.lanraria.ui.view.ViewManager;

public class KioskSetup {

	public KioskSetup(ViewManager viewManager, ContextProvider contextProvider) {
	}

	public int applyConfig(String path, long autoHideDelay, String password, String layout) {
		return -1;
	}
}
