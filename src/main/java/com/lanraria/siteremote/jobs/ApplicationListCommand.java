/*
 * Reports the running app's own package as a single application entry. getData reads the
 * PackageInfo for the context's package name and takes its install time, update time and version
 * name. It serializes a one-element list with the shared defaultGson. The result is a JSONArray
 * whose only element is that serialized list; if the package lookup fails, the error is logged and
 * an empty array is returned.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanraria.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

public class ApplicationListCommand extends Command 
{
	Context context;
	
	public ApplicationListCommand(Context context, String name, int version)
    {
        super(name, version);
        this.context = context;
    }

    
    /**
     * defaultGson serializes this class by reflection, so these field names become the JSON keys.
     */
    private class Application
    {
        public String name;
        public boolean shouldRun;
        public int configuredFeatures;
        public FileInfo fileInfo;

        public Application(String name, boolean shouldRun, int configuredFeatures, FileInfo fileInfo)
        {
            this.name = name;
            this.shouldRun = shouldRun;
            this.configuredFeatures = configuredFeatures;
            this.fileInfo = fileInfo;
        }
    }
	
    
	@Override
	public JSONArray getData() throws CommandException {
		JSONArray response = new JSONArray();
		List<Application> applications = new ArrayList<ApplicationListCommand.Application>(0);
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			Calendar lastWriteTime = Calendar.getInstance();
			Calendar creationTime = Calendar.getInstance();
			lastWriteTime.setTimeInMillis(packageInfo.lastUpdateTime);
			creationTime.setTimeInMillis(packageInfo.firstInstallTime);
			
			String versionName = packageInfo.versionName;
			
			//"1.23 build 456 (789)"
			Pattern pattern = Pattern.compile("(\\S+)\\s+build\\s+(\\S+)\\s+\\((\\S+)\\)");
			// A version name of the shape "1.23 build 456 (789)" is reduced to its first token,
			// "1.23"; a name of any other shape is kept whole.
			Matcher matcher = pattern.matcher(packageInfo.versionName);
			if (matcher.matches())
			{
				versionName = matcher.group(1);
			}
			
			// The folder and file name of the installed package come from publicSourceDir, split
			// by File into its parent and its name.
			File sourceFile = new File(packageInfo.applicationInfo.publicSourceDir);
			applications.add(new Application("LanraRia Android", true, 2099167, new FileInfo(sourceFile.getParent(), sourceFile.getName(), versionName,
					new DateTime(creationTime.getTime()), new DateTime(lastWriteTime.getTime()))));		
		
		
			try {
				// The list is parsed into its own JSONArray and added as a single element, so the
				// response nests an array inside an array. A JSONException leaves the response
				// empty.
				response.put(new JSONArray(defaultGson.toJson(applications)));
			} catch (JSONException e) {
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.logErrorWithThrowable(Log.Facility.siteRemoteClient, 6000, e.getMessage(), e);
		}
		
		return response;
	}

}
