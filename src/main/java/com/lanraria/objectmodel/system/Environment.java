/*
 * Resolves named environment values and expands path templates for callers of the
 * "system.environment" RPC interface. getVariable answers a fixed set of case-insensitive names
 * from the Android context, asset directories, the AppDirectories instance, build and locale data
 * and the site remote connection. Any other name falls back to a map filled by addVariable.
 * expandPath uses findVariable to locate $(Name) or %Name% markers, replaces each through
 * getVariable and joins the literal pieces with single separators.
 */
package com.lanraria.objectmodel.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.core.AssetProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageContextProvider;
import com.lanraria.files.FileUtils;
import com.lanraria.files.PathUtils;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.sysinfo.AppDirectories;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RPCInterface( "system.environment" )
public class Environment {

    private final AssetProvider assetProvider;
    /**
     * Source of the data and external storage directories. The constructor builds a default one
     * and setEnvironment replaces it, so the storage-based variables and the three delegating
     * getters follow whichever instance is current.
     */
    private AppDirectories environment;
    private Registration siteRemoteRegistration;
    private ContextProvider contextProvider;
    private PackageContextProvider packageManagerProvider;

    @Inject
    public Environment(Registration siteRemoteRegistration, AssetProvider assetManagerProvider, ContextProvider contextProvider, PackageContextProvider packageManagerProvider) {
        this.assetProvider = assetManagerProvider;
        environment = new AppDirectories();
        this.contextProvider = contextProvider;
        this.packageManagerProvider = packageManagerProvider;
        this.siteRemoteRegistration = siteRemoteRegistration;
    }

    public void setEnvironment(AppDirectories environment) {
        this.environment = environment;
    }

    public AppDirectories getEnvironment() {
        return environment;
    }
    /**
     * Fallback values for getVariable, keyed by the exact name passed in; it also caches the two
     * application labels after their first lookup.
     */
    private Map<String, String> variables = new HashMap<String, String>();

    /**
     * Values stored here are seen only for names not answered earlier in getVariable. Adding
     * "AppData" has no effect, while adding "ApplicationLabel" first keeps it from being replaced
     * by the resource string.
     */
    @RPCHideMethod
    public void addVariable(String name, String value) {
        variables.put(name, value);
    }

    /**
     * Each built-in name is compared ignoring case and returns at once. Unmatched names, and the
     * label and site remote cases, fall through to the variables map, which yields null with a
     * verbose log when nothing is stored.
     */
    @RPCMethod("getVariable")
    @MethodRunOnUIThread
    public String getVariable(String name) {
        if (StringUtils.equalsIgnoreCase(name, "AppData")) {
            return contextProvider.getContext().getFilesDir().getPath();
        }
        if (StringUtils.equalsIgnoreCase(name, "CommonApplicationData")) {
            return FileUtils.resolveAssetDirectory(assetProvider, "CommonData").getPath();
        }
        if (StringUtils.equalsIgnoreCase(name, "LanraRiaPath")) {
            return FileUtils.resolveAssetDirectory(assetProvider, "LanraRia").getPath();
        }
        if (StringUtils.equalsIgnoreCase(name, "ExternalStorage")) {
            return (getExternalStorageDirectory()).getPath();
        }
        if (StringUtils.equalsIgnoreCase(name, "LanraRiaData")) {
            return (getExternalStorageDirectory()).getPath() + "/LanraRia/data";
        }
        if (StringUtils.equalsIgnoreCase(name, "AppCachePath")) {
            // Unlike the other storage paths, this one is built from the platform's external
            // storage directory rather than from the AppDirectories instance, giving
            // <storage>/LanraRia/appcache.
            return (new File(PathUtils.joinPaths(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "LanraRia"), "appcache").getAbsolutePath());
        }
        if (StringUtils.equalsIgnoreCase(name, "LanraRiaDownloads")) {
            return (getExternalStorageDirectory()).getPath() + "/LanraRia/downloads";
        }
        if (StringUtils.equalsIgnoreCase(name, "LanraRiaConfig")) {
            return FileUtils.resolveAssetDirectory(assetProvider, "config").getPath();
        }
        if (StringUtils.equalsIgnoreCase(name, "AppCommonDataDirectory")
                || StringUtils.equalsIgnoreCase(name, "ApplicationCommonDataDirectory")) {
            return (getExternalStorageDirectory()).getPath() + "/LanraRia/";
        }

        if (StringUtils.equalsIgnoreCase(name, "newline")) {
            return java.lang.System.getProperty("line.separator");
        }
        if (StringUtils.equalsIgnoreCase(name, "DeviceModel")) {
            return Build.MODEL;
        }
        if (StringUtils.equalsIgnoreCase(name, "CurrentLocale")) {
            return Locale.getDefault().toString();
        }
        // The label is stored under the name exactly as passed, so the map lookup at the end finds
        // it; a call with different letter case stores a second entry.
        if (StringUtils.equalsIgnoreCase(name, "LongApplicationLabel")) {
            if (!variables.containsKey(name)) {
                Context ctx = contextProvider.getContext();
                PackageManager packageManager = packageManagerProvider.getPackageManager2();
                variables.put(name, (String) packageManager.getApplicationLabel(ctx.getApplicationInfo()));
            }
        }

        if (StringUtils.equalsIgnoreCase(name, "ApplicationLabel")) {
            if (!variables.containsKey(name)) {
                String appLabel = contextProvider.getContext().getString(R.string.short_app_name);
                variables.put(name, appLabel);
            }
        }

        // With no connection info, the server and port cases fall through to the map lookup
        // instead of returning here.
        if (StringUtils.equalsIgnoreCase(name, "SiteRemoteServer")) {
            ConnectionInfo connectionInfo = siteRemoteRegistration.getConnectionInfo();

            if (connectionInfo != null) {
                return connectionInfo.server;
            }
        }

        if (StringUtils.equalsIgnoreCase(name, "SiteRemotePort")) {
            ConnectionInfo connectionInfo = siteRemoteRegistration.getConnectionInfo();

            if (connectionInfo != null) {
                return String.valueOf(connectionInfo.port);
            }
        }

        if (StringUtils.equalsIgnoreCase(name, "Platform"))
            return "android";

        String var = variables.get(name);
        if (var == null)
            Log.v("Environment", "unknown variable $(" + name + ")");
        return var;
    }

    /**
     * Recognises both $(Name) and %Name% markers; the begin and end arrays are paired by index.
     */
    private boolean findVariable(String text, Ref<Integer> refCurPos, Ref<String> refFromCurPosToVariablePart, Ref<String> refVarName) {
        return findVariable(text, new String[]{"$(", "%"}, new String[]{")", "%"}, refCurPos, refFromCurPosToVariablePart, refVarName);
    }

    /**
     * Finds the earliest begin token at or after refCurPos, keeping the smallest index so mixed
     * marker styles are handled in text order. It returns the text before the token as the literal
     * part and the text up to the end token as the name, then moves refCurPos past the end token.
     * For "a$(X)b" from 0, "$(" is at 1 and ")" at 4, so the literal is "a", the name is "X" and
     * the new position is 5.
     */
    private boolean findVariable(String text, String[] begin_tokens, String[] end_tokens, Ref<Integer> refCurPos, Ref<String> refFromCurPosToVariablePart, Ref<String> refVarName) {
        int varBegin = -1;
        int varBeginTokenIdx = -1;

        for (int i = 0; i < begin_tokens.length; i++) {
            String begin_token = begin_tokens[i];


            int begin = text.indexOf(begin_token, refCurPos.get());

            if (begin != -1 && (varBegin == -1 || begin < varBegin)) {
                varBegin = begin;
                varBeginTokenIdx = i;
            }
        }

        if (varBegin != -1) {
            // The end token is searched only after the begin token, so for "%" the opening sign is
            // not taken as its own close.
            int varEnd = text.indexOf(end_tokens[varBeginTokenIdx], varBegin + begin_tokens[varBeginTokenIdx].length());

            // An opened marker without its closing token aborts the whole expansion.
            if (varEnd == -1)
                throw new IllegalArgumentException(String.format("Path does contain \"%s\", but closing \"%s\" is missing.", begin_tokens[varBeginTokenIdx], end_tokens[varBeginTokenIdx]));

            refFromCurPosToVariablePart.set(text.substring(refCurPos.get(), varBegin));

            // Adding one steps past the end token because both end tokens are one character long;
            // for them the name's end index reduces to varEnd.
            refCurPos.set(varEnd + 1);
            refVarName.set(text.substring(varBegin + begin_tokens[varBeginTokenIdx].length(), varEnd - end_tokens[varBeginTokenIdx].length() + 1));

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the path from literal segments and variable values with one separator at each join.
     * "$(AppData)/logs" appends an empty literal, then the files directory, then "/logs". "a$(X)"
     * with X = "v" gives "a/v", because a value is always separated from the text before it.
     * Unknown variables are logged and dropped, and their neighbouring literals are joined.
     */
    @RPCMethod("expand")
    public String expandPath(String path) {
        path = PathUtils.normalizePath(path);

        StringBuilder thePath = new StringBuilder();
        Ref<Integer> refCurPos = new Ref<Integer>(0);
        Ref<String> refVarName = new Ref<String>();
        Ref<String> refFromCurPosToVariablePart = new Ref<String>();
        while (findVariable(path, refCurPos, refFromCurPosToVariablePart, refVarName)) {
            // Adds a separator between the built text and a literal that does not start with one.
            if (thePath.length() > 0 && !FileUtils.isSeparator(thePath.charAt(thePath.length() - 1))) {
                if (refFromCurPosToVariablePart.get().length() > 0 && !FileUtils.isSeparator(refFromCurPosToVariablePart.get().charAt(0)))
                    thePath.append(File.separator);
            }
            // When both sides have a separator, the literal's leading one is dropped so the join
            // keeps only one.
            if (thePath.length() > 0 && FileUtils.isSeparator(thePath.charAt(thePath.length() - 1))) {
                if (refFromCurPosToVariablePart.get().length() > 0 && FileUtils.isSeparator(refFromCurPosToVariablePart.get().charAt(0))) {
                    thePath.append(refFromCurPosToVariablePart.get().substring(1));
                } else
                    thePath.append(refFromCurPosToVariablePart.get());
            } else
                thePath.append(refFromCurPosToVariablePart.get());

            String value = getVariable(refVarName.get());

            if (value != null) {

                if (thePath.length() > 0 && !FileUtils.isSeparator(thePath.charAt(thePath.length() - 1))) {
                    thePath.append(File.separator);
                }

                thePath.append(value);
            } else {
                Log.d("Environment", "Unknown variable " + refVarName.get());
            }
        }

        // Appends whatever follows the last marker, or the whole path when there were none, again
        // without doubling the separator at the join.
        if (refCurPos.get() < path.length()) {
            if (thePath.length() > 0 && FileUtils.isSeparator(thePath.charAt(thePath.length() - 1)) &&
                    FileUtils.isSeparator(path.charAt(refCurPos.get())))
                thePath.append(path.substring(refCurPos.get() + 1));
            else
                thePath.append(path.substring(refCurPos.get()));
        }

        return PathUtils.normalizePath(thePath.toString());
    }

    public File getDataDirectory() {
        return environment.getDataDirectory();
    }

    public File getExternalStorageDirectory() {
        return environment.getExternalStorageDirectory();
    }

    public boolean isExternalStorageRemovable() {
        return environment.isExternalStorageRemovable();
    }
}
