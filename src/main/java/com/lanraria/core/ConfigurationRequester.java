/*
 * Lets a caller register a callback that receives loaded settings.
 */
package com.lanraria.core;

import com.lanraria.config.SettingsManager;

public interface ConfigurationRequester {

	void registerListener(SettingsManager.LoadCallback loadCallback);

}
