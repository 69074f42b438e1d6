package com.lanraria.config;

import com.google.inject.Inject;
import com.lanraria.core.AssetProvider;
import com.lanraria.files.FileUtils;
import com.lanraria.migration.Migration;
import com.lanraria.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Handles access to settings files, caching loaded settings and asynchronous loading.
 *
 */
public class SettingsManager {
	
	/**
	 * Keyed by file name. An entry exists only after a file was read and parsed, which is what
	 * isLoaded checks.
	 */
	ConcurrentHashMap<String, ConfigurationFile> cache = new ConcurrentHashMap<String, ConfigurationFile>();
	/**
	 * Loads in progress, keyed by file name. A second request for the same name waits on this
	 * future instead of reading the file again.
	 */
	ConcurrentHashMap<String, Future<ConfigurationFile>> loadingFutures = new ConcurrentHashMap<String, Future<ConfigurationFile>>();
	File configDir;
	AssetProvider assetProvider;
	
	@Inject
	public SettingsManager(ExecutorService executorService,
				 AssetProvider assetProvider,
				 Migration migrationInterface,
				 Log log) {
		this.executor = executorService;
		this.configDir = FileUtils.resolveAssetDirectory(assetProvider, "config");
		this.assetProvider = assetProvider;
		this.log = log;
		
		// Runs last, after every field is set, because the migration receives this instance.
		migrationInterface.migrate(this);
	}
	
	public boolean isSettingsLoaded() {
		return isLoaded("settings.skcfg");
	}
	
	public boolean isLoaded(String config) {
		return cache.containsKey(config);
	}
	
	public File getSettingsFile()
	{
		return new File(configDir, "settings.skcfg");
	}
	
	public File getDefaultSettingsFile() {
		return new File(configDir, "default.skcfg");
	}
	
	public static Document parseConfigDocument(final File file) throws Exception {
		if (file == null) {
			throw new IllegalArgumentException("Argument 'file' is null.");
		}

		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

		Document xmlDoc = docBuilder.parse(file);

		Element root = xmlDoc.getDocumentElement();
		final String name = root.getTagName();
		// Only a root element named LanraRiaConfiguration is accepted. Any other root throws,
		// even when the XML is well-formed.
		if (name == null || !name.equals("LanraRiaConfiguration")) {
			throw new Exception("Unexpected SK config file format.");
		}
		
		return xmlDoc;
	}
	
	public interface LoadCallback {
		void onLoaded(Settings2 settings);
		void onError(Exception exception);
	}
	
	public ConfigurationFile getCached(String name) {
		return cache.get(name);
	}
	
	/**
	 * A cache hit calls back at once on the caller's thread. A miss calls back later on an
	 * executor thread.
	 */
	private void getCachedOrLoad(LoadCallback callback, String name) {
		ConfigurationFile configuration = cache.get(name);
		if (configuration == null) {
			loadAsync(name, callback);
		} else {
			callback.onLoaded(configuration);
		}
	}
	
	public void loadDefaults(final LoadCallback callback) {
		loadAll(new LoadCallback() {
			@Override
			public void onLoaded(Settings2 settings) {
				
				File configFile = new File(configDir, "settings.skcfg");
				File defaultConfigFile = new File(configDir, "default.skcfg");
				
				// Seeds settings.skcfg from the defaults only when it is missing. A failed copy is
				// ignored and the loaded settings are still delivered.
				if(!configFile.exists() && defaultConfigFile.exists()) {
					try {
						FileUtils.copyFile(defaultConfigFile ,configFile);
					} catch(IOException e) {
					}
				}
				
				callback.onLoaded(settings);
			}
			@Override
			public void onError(Exception e) {
				callback.onError(e);
			}
		}, "settings.skcfg", "default.skcfg");
	}
	
	/**
	 * Loads all specified files and returns a wrapper object that delegates calls to all loaded files
	 * Equivalent to recursively calling loadAll and wrapping the result with a CombinedSettings
	 * each time using a single file and a recursively generated list of the rest.
	 * 
	 * @param callback receives the loaded settings or the error
	 * @param names Name of configuration files
	 */
	public void loadAll(final LoadCallback callback, final String ...names)
	{
		// An empty names array reaches names[0] in the else branch and throws
		// ArrayIndexOutOfBoundsException.
		if (names.length == 1) {
			getCachedOrLoad(callback, names[0]);
		} else {
			// For ("a", "b", "c") the result nests as CombinedSettings(a, CombinedSettings(b, c)).
			// Files that fail are skipped, and onError fires only when every file fails, with the
			// last error.
			final String[] remaining = Arrays.copyOfRange(names, 1, names.length);
			loadAll(new LoadCallback() {
					@Override
					public void onLoaded(final Settings2 s1) {
						loadAll(new LoadCallback() {
							@Override public void onLoaded(Settings2 s2) {
								callback.onLoaded(new CombinedSettings(s1, s2));
							}
							@Override public void onError(Exception e) {
								callback.onLoaded(s1); // at least one of settings file could be loaded, so return that one
							}
						}, remaining); //Load the rest and combine the result with the first loaded configuration
					}

					@Override
					public void onError(Exception e) {
						loadAll(new LoadCallback() {
							@Override public void onLoaded(Settings2 s2) {
								callback.onLoaded(s2);
							}
							@Override public void onError(Exception e) {
								callback.onError(e);
							}
						}, remaining); // we failed loading the first, so try loading another, possibly combining it with the rest
					}
			}, names[0]); // Load the first settings file
		}
	}
	
	/**
	 * A copy in the config directory takes precedence over the bundled asset.
	 */
	private ConfigurationFile readFromFile(String name) throws IOException, SAXException, ParserConfigurationException {
		File storageFile = new File(configDir, name);
		InputStream configStream = new FileInputStream(storageFile);
		try {
			return new ConfigurationFile(configStream);
		} finally {
			configStream.close();
		}
	}
	
	/**
	 * Reads the bundled asset, applying name + ".json" when that asset exists. It then writes the
	 * result to the config directory so the next load reads the file. A failed write is ignored.
	 */
	private ConfigurationFile readFromAssets(String name) throws IOException, JSONException, SAXException, ParserConfigurationException {
		File storageFile = new File(configDir, name);
		InputStream configStream = assetProvider.getAssets2().open(name);
		try {
			InputStream transformStream = null;
			try {
				transformStream = assetProvider.getAssets2().open(name + ".json");
			} catch(IOException e) {
				//no transformation...
			}
			ConfigurationFile settings;
			try {
				settings = new ConfigurationFile(configStream, transformStream);
			} finally {
				if (transformStream != null) {
					transformStream.close();
				}
			}
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(storageFile);
				outputStream.write(settings.serialize().getBytes());
			} catch(IOException e) {
			} finally {
				if(outputStream != null) {
					outputStream.close();
				}
			}
			return settings;
		}finally {
			configStream.close();
		}
	}
	
	Log log;
	ExecutorService executor;
	
	public void loadAsync(final String name, final LoadCallback callback)
	{
		Future<ConfigurationFile> loadingFuture = loadingFutures.get(name);
		if (loadingFuture == null) {
			FutureTask<ConfigurationFile> task = new FutureTask<ConfigurationFile>(new Callable<ConfigurationFile>() {
				@Override
				public ConfigurationFile call() throws Exception {
					ConfigurationFile settings;
					try
					{
						try
						{
							settings = readFromFile(name);
						} catch(Exception e) {
							// Any failure reading the local file, whether missing or unparsable,
							// falls back to the assets.
							settings = readFromAssets(name);
						}

						cache.put(name, settings);
					}
					catch (Exception e)
					{
						// The exception is rethrown after the callback so that waiters on this
						// future also fail.
						callback.onError(e);
						throw e;
					}
					finally
					{
						// Removed on success and on failure, so a later call for a failed name
						// starts a new load.
						loadingFutures.remove(name);
					}

					callback.onLoaded(settings);
					return settings;
				}
			});
			if (loadingFutures.putIfAbsent(name, task) == null) {
				executor.execute(task);
			} else {
				loadAsync(name, callback);
			}
		} else {
			// Waits on the running load on an executor thread, so the caller never blocks.
			executor.submit(new Callable<ConfigurationFile>() {
				@Override
				public ConfigurationFile call() throws Exception {
					ConfigurationFile settings;
					try
					{
						settings = loadingFuture.get();
					}
					catch (Exception e)
					{
						callback.onError(e);
						throw e;
					}
					finally
					{
						loadingFutures.remove(name, loadingFuture);
					}
					
					callback.onLoaded(settings);
					
					return settings;
				}
			});
		}
	}
	
	public void clear() {
		// Loads under way are only forgotten, not cancelled: a cancelled load that had not started
		// would never call its caller back.
		loadingFutures.clear();
		cache.clear();
	}
}
