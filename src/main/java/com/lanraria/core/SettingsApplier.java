/*
 * Applies loaded settings and sets two boolean flags, web and exception.
 */
package com.lanraria.core;

import com.lanraria.config.Settings2;

public interface SettingsApplier {
	void applySettings(Settings2 settings);
	void setFlags(boolean web,boolean exception);
}
