/*
 * Discovers app manifests in the APK's assets and, when settings allow, in an apps folder on
 * external storage, and answers lookups filtered by the license. Loading is lazy. The first call
 * to getManifestMap or getManifestArray fills, under a lock, both a guid map and a name-sorted
 * array. Each app has its own folder holding an app.manifest JSON file, and its base URI points at
 * that folder unless the manifest gives baseUrl. The license check runs on every lookup rather
 * than at load time.
 */
package com.lanraria.apps;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.LicenseStorage;
import com.lanraria.licensing.SignedLicense;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManifests {
	AssetManager assetManager;
    SettingsManager settings;

    /**
     * Re-sorted by name after each load step so getByName can binary search; it starts empty so
     * the first addAll has an array to extend.
     */
    AppInfo[] manifests = new AppInfo[0];
    /**
     * Null until the first lookup; the null check is what triggers loading.
     */
    HashMap<String, AppInfo> manifestsByGuid;
    LicenseStorage licenseProvider;
    Uri assetBaseUri;
    final Object lock = new Object();
    /**
     * Set by the settings callback; loadFromExternal reads it only when loading first runs.
     */
    boolean allowExternalApps = false;

	@Inject
	public AppManifests(AssetManager assetManager, LicenseStorage licenseProviderInterface, SettingsManager config)
	{
		this.assetManager = assetManager;
		this.licenseProvider = licenseProviderInterface;
        this.settings = config;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("file");
        builder.encodedAuthority("");
        builder.appendEncodedPath("android_asset");
        assetBaseUri = builder.build();

        settings.loadDefaults(new SettingsManager.LoadCallback() {
            @Override
            public void onLoaded(Settings2 result) {
                allowExternalApps = result.getBoolean("Security/AllowExternalApps/text()");
            }

            @Override
            public void onError(Exception ex) {
            }
        });
	}

    public Iterable<AppInfo> getAllowedApps()
    {
        // Calling getManifestMap first makes sure manifestsByGuid is non-null before its size is
        // read.
        Collection<AppInfo> manifests = getManifestMap().values();
        List<AppInfo> outputManifests = new ArrayList<AppInfo>(manifestsByGuid.size());
        for(AppInfo manifest : manifests)
        {
            if(isAllowed(manifest))
                outputManifests.add(manifest);
        }
        return outputManifests;
    }
	
	private HashMap<String, AppInfo> getManifestMap()
	{
		synchronized(lock)
		{
			// External manifests load before asset ones, so on a guid clash the external one keeps
			// the map entry and the asset one is logged.
			if(manifestsByGuid == null)
			{
				manifestsByGuid = new HashMap<String, AppInfo>();
				loadFromExternal();
				loadFromAssets();
			}
			return manifestsByGuid;
		}
	}
	
	private AppInfo[] getManifestArray()
	{
		synchronized(lock)
		{
			// Repeats the loading in getManifestMap, so whichever lookup comes first triggers it,
			// and only once.
			if(manifestsByGuid == null)
			{
				manifestsByGuid = new HashMap<String, AppInfo>();
				loadFromExternal();
				loadFromAssets();
			}
			return manifests;
		}
	}

	private void loadFromAssets()
	{
		// The relative path names the apps folder at the root of the APK's assets.
		File appsFile = new File("apps");

		try {
			String[] appNames = assetManager.list(appsFile.getPath());

			List<AppInfo> appInfos = readManifests(appsFile, appNames, true);

			manifests = ArrayUtils.addAll(manifests, appInfos.toArray(new AppInfo[appInfos.size()]));
			
			Arrays.sort(manifests, new NameComparator());
		} catch (IOException e) {
			Log.e("AppManifests", "Could not read manifests.", e);
		}
	}

    private void loadFromExternal()
	{
		// Returns without loading when external apps are not allowed or no external storage
		// directory is reported.
		if(!allowExternalApps || Environment.getExternalStorageDirectory() == null)
            return;

        File appsFile = new File(Environment.getExternalStorageDirectory(), "LanraRia/apps");
        String[] appNames = appsFile.list();
        // File.list returns null when the folder is missing or unreadable.
        if(appNames == null)
            return;

        List<AppInfo> appInfos = readManifests(appsFile, appNames, false);
        manifests = ArrayUtils.addAll(manifests, appInfos.toArray(new AppInfo[appInfos.size()]));
        Arrays.sort(manifests, new NameComparator());
	}

    private List<AppInfo> readManifests(File appsFile, String[] appNames, boolean asset)
    {
        List<AppInfo> appInfos = new ArrayList<AppInfo>(appNames.length);
        // Declared outside the try so each catch can name the manifest that failed; a failed
        // manifest is logged and skipped while the rest still load.
        File manifestFile = null;
        for(String appName : appNames)
        {
            try
            {
                File appFile = new File(appsFile, appName);
                manifestFile = new File(appFile, "app.manifest");

                String manifestText;
                Uri baseUri;
                if(asset)
                {
                    manifestText = readAssetFile(manifestFile, "UTF-8");
                    baseUri = Uri.withAppendedPath(assetBaseUri, appFile.getPath());
                }
                else
                {
                    manifestText = readFile(manifestFile, "UTF-8");
                    baseUri = Uri.fromFile(appFile);
                }

                JSONObject manifest = new JSONObject(manifestText);

                AppInfo info = parseManifest(baseUri, manifest);
                // Added to the returned list even when its guid is already mapped, so the array
                // can hold both copies while the map keeps the first.
                appInfos.add(info);

                if(manifestsByGuid.containsKey(info.getGuid()))
                    Log.e("AppManifests", "App with same ID exists: " + info.getGuid());
                else
                    manifestsByGuid.put(info.getGuid(), info);
            }
            catch(IOException ex)
            {
                Log.e("AppManifests", "Could not read manifest: " + manifestFile, ex);
            }
            catch(JSONException ex)
            {
                Log.e("AppManifests", "Could not read manifest:" + manifestFile, ex);
            }
        }

        return appInfos;
    }

	private AppInfo parseManifest(Uri appPath, JSONObject manifest) throws JSONException {
		AppInfo app = new AppInfo();
        String baseUrl = manifest.optString("baseUrl");
        // A missing baseUrl comes back from optString as an empty string and selects the folder
        // URI.
        if(baseUrl.length() == 0) {
            app.baseUri = appPath;
        } else {
            app.baseUri = Uri.parse(baseUrl);
        }

        // These four fields are required; a missing one throws JSONException, and readManifests
        // skips that manifest.
        app.name = manifest.getString("name");
        app.guid = manifest.getString("guid");
        app.version = manifest.getString("version");
        app.startupUrl = manifest.getString("startupUrl");

        app.configUrl = manifest.optString("configUrl");

        app.stringTablePath = manifest.optString("stringTablePath");
        app.titleString = manifest.optString("titleString");
        app.descriptionString = manifest.optString("descriptionString");
        app.iconUrl = manifest.optString("iconUrl");
        // Apps without an order get Integer.MAX_VALUE.
        app.order = manifest.optInt("order", Integer.MAX_VALUE);
        app.nonImmersive = manifest.optBoolean("nonImmersive");
        app.engine = manifest.optString("engine");
        app.iconScales = manifest.optString("iconScales");
        app.visibility = manifest.optString("visibility");

        // A manifest without modes has none.
        JSONArray modes = manifest.has("modes") ? manifest.getJSONArray("modes") : new JSONArray();
        app.modes = new String[modes.length()];
        for(int i = 0; i < modes.length(); i++)
            app.modes[i] = modes.getString(i);

        // Missing permissions likewise become an empty array.
        JSONArray permissions = manifest.optJSONArray("permissions");
        if(permissions == null)
            permissions = new JSONArray();
        app.permissions = new String[permissions.length()];
        for(int i = 0; i < permissions.length(); i++)
            app.permissions[i] = permissions.getString(i);

        return app;
	}

    private String readAssetFile(File manifestFile, String encoding) throws IOException {
        return readStream(assetManager.open(manifestFile.getPath()), encoding);
    }

    private String readFile(File manifestFile, String encoding) throws IOException {
        return readStream(new FileInputStream(manifestFile), encoding);
	}

    /**
     * Reads line by line and rejoins with '\n', so every line, the last included, ends with a
     * newline whatever the file's own line endings.
     */
    private String readStream(InputStream inputStream, String encoding) throws IOException {
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;

        try
        {
            reader = new InputStreamReader(inputStream, encoding);
            bufferedReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();

            while(true)
            {
                String line = bufferedReader.readLine();
                if(line == null)
                    break;
                builder.append(line).append('\n');
            }

            return builder.toString();
        }
        finally
        {
            // Closes only the outermost wrapper that was built, since closing it closes what it
            // wraps; if no reader was built, the raw stream is closed.
            if(bufferedReader != null)
                bufferedReader.close();
            else if(reader != null)
                reader.close();
            else if(inputStream != null)
                inputStream.close();
        }
    }

	public AppInfo getByGuid(String guid)
	{
		HashMap<String, AppInfo> manifests = getManifestMap();
		// Unknown guids and guids the license does not allow both give null.
		if(manifests.containsKey(guid))
        {
            AppInfo manifest = manifests.get(guid);
            return isAllowed(manifest) ? manifest : null;
        }
		return null;
	}

    public AppInfo getByName(String name)
    {
        AppInfo[] infos = getManifestArray();
        // A probe holding only the name, since NameComparator reads nothing else.
        AppInfo info = new AppInfo();
        info.name = name;
        // Names compare case-sensitively through String.compareTo; when several manifests share a
        // name, any one of them may be found.
        int index = Arrays.binarySearch(infos, info, new NameComparator());
        if(index >= 0)
        {
            AppInfo appInfo = infos[index];
            return isAllowed(appInfo) ? appInfo : null;
        }
        else
            return null;
    }

    private boolean isAllowed(AppInfo appInfo) {
        String guid = appInfo.getGuid();
        // these apps are allowed regardless of the license's app list
        if (guid.equals("29140CA4-CFD5-4008-A5E2-1E161EBA152C")
                || guid.equals("D9304FCC-76EC-48E4-B927-4244829480FD")
                || guid.equals("03E74D6E-8EB3-44B0-9690-7812E07F4F29")) {
            return true;
        } else {
            // Without a license, or with an empty app list, every app is allowed; only a non-empty
            // list restricts lookups to its guids.
            SignedLicense license = licenseProvider.getLicense();
            if (license != null) {
                List<String> apps = license.getGuids();
                if (!apps.isEmpty()) {
                    if (!apps.contains(guid))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Orders by name and is used both to sort the array and to search it, so the two stay
     * consistent.
     */
    private class NameComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((AppInfo)o1, (AppInfo)o2);
        }

        public int compareNames(AppInfo lhs, AppInfo rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    }
}
