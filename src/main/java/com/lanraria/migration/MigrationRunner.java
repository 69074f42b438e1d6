/*
 * Runs a fixed list of settings migrations in order. The default SharedPreferences keep a count of
 * how many positions have already run, so a completed position is not run again on later calls.
 */
package com.lanraria.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.ContextProvider;

import java.util.ArrayList;
import java.util.List;

public class MigrationRunner implements Migration {
	/**
	 * A step's position in this list is the number recorded in migrationCount, so the order of
	 * entries must not change.
	 */
	List<Migration> migrations;
	ContextProvider contextProvider;
	
	@Inject
	public MigrationRunner(Injector injector, ContextProvider contextProviderInterface) {
		contextProvider = contextProviderInterface;
		
		migrations = new ArrayList<Migration>();
		migrations.add(injector.getInstance(BrowserMigration.class));
        migrations.add(injector.getInstance(LauncherSkinMigration.class));
        migrations.add(injector.getInstance(SearchEngineMigration.class));
        migrations.add(injector.getInstance(FileDeletionMigration.class));
        migrations.add(injector.getInstance(FileDeletionMigration.class));
        migrations.add(injector.getInstance(FileDeletionMigration.class));
	}

	/**
	 * migrate is synchronized, so two calls on one runner cannot run the same step at the same
	 * time.
	 */
	@Override
	public synchronized void migrate(SettingsManager configurations) {
		Context context = contextProvider.getContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int migrationCount = sharedPreferences.getInt("migrationCount", 0);

        // For example, a stored count of 2 runs positions 2 to 5 and stores 6, while a stored
        // count of 6 runs nothing and stores 6 again.
        for (int i = migrationCount; i < migrations.size(); i++)
        {
            migrations.get(i).migrate(configurations);
            migrationCount++;
        }
        
    	SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("migrationCount", migrationCount);
        // The count is saved only after the loop, so an exception escaping a step leaves the
        // stored count unchanged; apply writes it asynchronously.
        editor.apply();
	}

}
