/*
 * Deletes the default settings file, ignoring delete's result, then clears the SettingsManager.
 */
package com.lanraria.migration;

import com.lanraria.config.SettingsManager;

import java.io.File;

public class FileDeletionMigration implements Migration {
    @Override
    public void migrate(SettingsManager configurations) {
        File configFile = configurations.getDefaultSettingsFile();
        configFile.delete();
        configurations.clear();
    }

}
