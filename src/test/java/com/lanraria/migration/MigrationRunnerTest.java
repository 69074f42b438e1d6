package com.lanraria.migration;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.config.LoadedSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class MigrationRunnerTest {

	@Test
	public void oldSettingsAreRewrittenOnce() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		File configDir = application.getDir("config", Context.MODE_PRIVATE);
		write(new File(configDir, "settings.skcfg"), "<LanraRiaConfiguration>"
				+ "<Browser><AndroBrowser><ShowUrl>false</ShowUrl><Search><Choices choice=\"Bing\"/></Search></AndroBrowser></Browser>"
				+ "<Application><Choices choice=\"Launcher\"><Launcher><ChooseApps><Apps>"
				+ "<Calendar enabled=\"false\"/><Browser enabled=\"true\"/>"
				+ "</Apps></ChooseApps></Launcher></Choices></Application></LanraRiaConfiguration>");
		File staleDefaults = new File(configDir, "default.skcfg");
		write(staleDefaults, "<LanraRiaConfiguration/>");

		SettingsManager settingsManager = RoboGuice.getInjector(application).getInstance(SettingsManager.class);

		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(application).getInt("migrationCount", 0));
		Settings2 settings = LoadedSettings.of(settingsManager);
		// The stale copy of the defaults is gone: the bundled defaults answer again.
		assertEquals(30000, settings.getInt("System/WatchDog/MaxLastPongAge/text()"));
		assertEquals("false", settings.getString("Browser/AndroBrowser/Url/@enabled"));
		assertEquals("Bing", settings.getString("Browser/AndroBrowser/SearchEngine/Choices/@choice"));
		assertEquals("Browser", settings.getString("Application/Choices/Launcher/Apps/Apps/App-0/@pluginName"));
	}

	@Test
	public void theBrowserFlagsMoveAlsoWithoutALauncherAppList() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		write(new File(application.getDir("config", Context.MODE_PRIVATE), "settings.skcfg"),
				"<LanraRiaConfiguration><Browser><AndroBrowser><ShowUrl>false</ShowUrl></AndroBrowser></Browser></LanraRiaConfiguration>");

		SettingsManager settingsManager = RoboGuice.getInjector(application).getInstance(SettingsManager.class);

		assertEquals("false", LoadedSettings.of(settingsManager).getString("Browser/AndroBrowser/Url/@enabled"));
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}
}
