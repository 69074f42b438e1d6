/*
 * Runs one WMI data query. RunMethod reads the job arguments and parses either an SQL-like "SELECT
 * … FROM class" string or a ';'-separated property list for a named class. It then looks up the
 * plugin for that class, configures and reads it, and sends the result to the server as a
 * "sendWmiData" command. With a "diffset" argument, the result is compared with the last one sent
 * for the same class name, held in a static store shared by all jobs, and is sent only when it
 * changed. Parse failures and unknown classes end the job with a JobException carrying
 * Result.InvalidQuery.
 */
package com.lanraria.siteremote.wmi;

import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.ISuspendNextJob;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobException;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.jobs.SimpleCommand;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WmiJob extends Job {
	
	protected final static String Name = "WMIQuery"; 
	
    private static Logger Log = Logger.getLogger("SiteRemote Client:WMI");
    /**
     * Keyed by result name, which is the queried class name; it is written only after a diffset
     * result has been sent, so an unchanged result leaves the stored one in place.
     */
    private static Map<String, WmiResult> lk_ClassStore = new Hashtable<String, WmiResult>();

    private Map<String, WmiPlugin> plugins;

    protected WmiJob(Map<String, WmiPlugin> plugins) {
        super(Name);

        this.plugins = plugins;
    }

	@Override
	protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {
        String like_WMIQuery = getArguments().get("query");
        if (StringUtils.isEmpty(like_WMIQuery)) {
            throw new JobException("WMI", "Argument \"query\" missing.", 0, Result.IncompleteJobInfo);
        }

        // With no "limit" argument the plugin gets 32767; a value that Short.parseShort rejects
        // throws NumberFormatException here, outside the try blocks below, so it is not turned
        // into a JobException.
        short limit = Short.MAX_VALUE;
        String argLimit = getArguments().get("limit");
        if (!StringUtils.isBlank(argLimit))
        {
            limit = Short.parseShort(argLimit);
        }

        WmiPlugin lk_WMIExtension;

        String ls_Extension = getArguments().get("extension");
        // Any non-blank "extension" value other than "false" in any letter case selects the
        // extension format, e.g. "1" or "True".
        boolean lb_isExtensionQuery = (!StringUtils.isBlank(ls_Extension) && !"false".equals(StringUtils.lowerCase(ls_Extension)));
        Query query;
        if (lb_isExtensionQuery) {
            String ls_WellKnownName = getArguments().get("wellknownname");
            if (StringUtils.isBlank(ls_WellKnownName)) {
                throw new JobException(getName(), "Argument \"wellknownname\" missing.", 0, Result.IncompleteJobInfo);
            }

            try {
                Log.trace(String.format("Executing WMI Extension %s.", ls_WellKnownName));
                query = parseQueryExtension(ls_WellKnownName, like_WMIQuery);
            } catch (Exception ex) {
                String error = "Exception during WMI query " + ls_WellKnownName + " '" + like_WMIQuery + "':" + ex.getMessage();
                throw new JobException(getName(), error, 0, Result.InvalidQuery);
            }
        }
        else {
            try {
                Log.trace(String.format("Executing WMI Query: %s.", like_WMIQuery));

                query = parseQuery(like_WMIQuery);
            } catch (Exception ex) {
                String error = "Exception during WMI query '" + like_WMIQuery + "':" + ex.getMessage();
                throw new JobException(getName(), error, 0, Result.InvalidQuery);
            }
        }

        lk_WMIExtension = CreateWMIExtension(query, limit);
        WmiResult lk_WmiResult;
        if (lk_WMIExtension != null) {
            lk_WmiResult = lk_WMIExtension.getData();
            // The plugin's own name is replaced so the store and the diff check use the queried
            // class name.
            lk_WmiResult.name = query.className;
            lk_WMIExtension.close();

            // When CheckDiffset finds no change it returns null and nothing is sent below.
            if (getArguments().containsKey("diffset"))
                lk_WmiResult = CheckDiffset(lk_WmiResult);
        } else {
            throw new JobException(getName(), "Unsupported WMI query.", 0, Result.InvalidQuery);
        }

        if (lk_WmiResult != null) {
            lk_WmiResult.jobIdx = getJobIdx();
            SimpleCommand<WmiResult> lk_WmiCommand = new SimpleCommand<>("sendWmiData", 1, lk_WmiResult, false, null);
            connection.sendCommand(lk_WmiCommand);

            if (getArguments().containsKey("diffset"))
                lk_ClassStore.put(lk_WmiResult.name, lk_WmiResult);

        }
        // Progress is set to Short.MAX_VALUE as the completed value on every path that reaches
        // here, including when nothing was sent.
        setProgress(32767);
        setState(ExecutionState.Completed);

		return true;
	}
	
    private Query parseQueryExtension(String ls_WmiclassaName, String ls_Properties) throws Exception {
        // Extension format: properties separated by ';'
        String[] columns = StringUtils.split(ls_Properties, ';');
        for (int i = 0; i < columns.length; i++) {
            columns[i] = StringUtils.trim(columns[i]);
        }

        // StringUtils.split drops empty tokens, so "Name;;Size" gives two columns, while ";" gives
        // none and is rejected.
        if (StringUtils.isBlank(ls_WmiclassaName) || columns.length == 0) {
            throw new Exception("Invalid format");
        }

        Query lk_Query = new Query();
        lk_Query.className = ls_WmiclassaName;
        lk_Query.columns = columns;
        return lk_Query;
    }

    private Query parseQuery(String like_WMIQuery) throws Exception {
        // SQL format: "SELECT <list of properties> FROM <wmiclassname>

        int startFrom = StringUtils.indexOf(like_WMIQuery, " FROM ");

        if (startFrom == -1) {
            throw new Exception("Invalid format");
        }

        if (!StringUtils.startsWith(like_WMIQuery, "SELECT")) {
            throw new Exception("Invalid format");
        }

        // Index 6 skips "SELECT"; e.g. "SELECT Name, Size FROM Win32_DiskDrive WHERE x" yields
        // columns Name and Size and class Win32_DiskDrive, because the class name ends at the
        // first space after " FROM ". Both keywords are matched case-sensitively, in upper case.
        String ls_Properties = like_WMIQuery.substring(6, startFrom);
        String[] columns = StringUtils.split(ls_Properties, ',');
        for (int i = 0; i < columns.length; i++) {
            columns[i] = StringUtils.trim(columns[i]);
        }

        String ls_WmiInstance = like_WMIQuery.substring(startFrom + 6).trim();
        int endname = ls_WmiInstance.indexOf(' ');
        if (endname != -1) {
            ls_WmiInstance = ls_WmiInstance.substring(0, endname);
        }
        if (StringUtils.isBlank(ls_WmiInstance) || columns.length == 0) {
            throw new Exception("Invalid format");
        }

        Query lk_Query = new Query();
        lk_Query.className = ls_WmiInstance;
        lk_Query.columns = columns;
        return lk_Query;
    }

    private WmiResult CheckDiffset(WmiResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }

        // WmiResult equality compares only the instance lists, in order, so name and jobIdx don't
        // affect the outcome.
        WmiResult lk_PrevResult = lk_ClassStore.get(result.name);

        boolean sendValue;
        if (lk_PrevResult != null) {
            // Is there a previous set stored?
            boolean hadDifferent = !lk_PrevResult.equals(result);

            if (!hadDifferent) {
                // nothing changed
                sendValue = false;
                Log.debug(String.format("Nothing changed in results for '%s' query.",
                        result.name));
            } else {
                // changes detected
                sendValue = true;
                Log.debug(String.format("Found changes in results for '%s' query.",
                        result.name));
            }
        } else {
            // First time detected this WMI query.
            sendValue = true;
            Log.debug(
                    String.format("Got initial results for '%s' query.", result.name));
        }

        // Returning null tells RunMethod to send nothing and to keep the stored result.
        if (!sendValue) {
            result = null;
        }

        return result;
    }

    private WmiPlugin CreateWMIExtension(Query query, short limit) {
        WmiPlugin lk_WMIPlugin;
        WmiPlugin rv;
        lk_WMIPlugin = plugins.get(query.className);
        if (lk_WMIPlugin == null)
            rv = null;
        else {
            rv = lk_WMIPlugin;

            // The plugin returned is the shared object from the map, so this call overwrites
            // columns and limit for every job using that class.
            rv.setQuery(query.columns, limit);
        }
        return rv;
    }

    /**
     * Parsed form of the query: the class name picks the plugin, and the columns are passed to it.
     */
    private class Query {
        public String className;
        public String[] columns;
    }
}
