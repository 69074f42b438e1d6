/*
 * Defines one settings upgrade step that runs against a SettingsManager.
 */
package com.lanraria.migration;

import com.lanraria.config.SettingsManager;

public interface Migration {
	public void migrate(SettingsManager configurations);
}
