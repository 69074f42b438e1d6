/*
 * Wipes browsing data held by the platform WebView and by the app. setFlags first broadcasts a
 * wait request to a watchdog. It then always clears HTTP auth data, form data, the clipboard,
 * queued downloads, the contents of the downloads directory and stored credentials, and clears web
 * storage only when asked. Geolocation and cookie handling depend on the default settings loaded
 * through SettingsManager. On success, geolocation grants are reset to the configured origins and,
 * when cookie deletion is asked for, cookies are cleared except those of configured persistent
 * URLs. On failure, all geolocation grants are cleared and, when asked, all cookies in both the
 * platform and XWalk cookie managers. applySettings only grants the configured origins, clearing
 * nothing.
 */
package com.lanraria.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.google.inject.Inject;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.sysinfo.AppDirectories;
import com.lanraria.ui.UIThread;
import com.lanraria.watchdog.ConnectionWatchdog;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xwalk.core.XWalkCookieManager;

public class WebDataCleaner implements SettingsApplier
{
    ContextProvider contextProvider;
    UIThread uiThread;
    
    HttpAuthStore authStore;
    AppDirectories environment;
    DownloadQueue downloadManager;
    ClipboardManager clipboardManager;
    SettingsManager configurations;

    @Inject
    public WebDataCleaner(
        ContextProvider contextProvider, 
        HttpAuthStore authStore,
        UIThread uiThread, 
        AppDirectories environment,
        DownloadQueue downloadManager,
        SettingsManager configurations)
    {
        this.contextProvider = contextProvider;
        this.uiThread = uiThread;
       
        this.authStore = authStore;
        this.environment = environment;
        this.downloadManager = downloadManager;
        // Fetched once from the provider's context at construction and reused on every call.
        this.clipboardManager = (ClipboardManager)contextProvider.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        this.configurations = configurations;
    }
    
    @Override
    public void setFlags(final boolean deleteWebStorage, final boolean deleteCookies)
    {
       
        // give the watchdog a 60s grace period
        
        final Context context = contextProvider.getContext();
        
        // Example: with an uptime of 1,000,000 ms the extra is 1,060,000, a deadline 60 s ahead on
        // the uptime clock, which does not advance in deep sleep.
        final Intent waitIntent = new Intent("com.lanraria.android.watchdog.WAIT");
        waitIntent.putExtra("waitUntil", SystemClock.uptimeMillis() + 60000);
        // Only receivers holding ConnectionWatchdog.WAIT_PERMISSION get this broadcast.
        context.sendBroadcast(waitIntent, ConnectionWatchdog.WAIT_PERMISSION);
        
        // clear native webview databases (authdata and forms autofill from http)
        // clear localstorage data from native webview as well 
        
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        // These two clears run on every call, whatever the flags are.
        db.clearHttpAuthUsernamePassword();
        db.clearFormData();
        if(deleteWebStorage)
           WebStorage.getInstance().deleteAllData();
        
        // Replaces the current clip with an empty plain-text clip that has a blank label.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
        
        configurations.loadDefaults(new SettingsManager.LoadCallback()
        {
            @Override
            public void onLoaded(final Settings2 configuration)
            {
                final GeolocationPermissions geoloc = GeolocationPermissions.getInstance();
                final CookieManager cookieManager = CookieManager.getInstance();
                // Clearing every grant before re-adding the configured origins leaves exactly
                // those origins allowed.
                geoloc.clearAll();
                
                allowGeolocationOrigins(configuration, geoloc);
                
                if(deleteCookies)
                {
                    List<String> permaUrlList;
                    
                    try
                    {
                        // Any failure to read the list falls back to an empty list, and then every
                        // cookie is removed with none restored.
                        permaUrlList = configuration.getValues("Security/PersistentCookies/URLs/Values", "Entry");
                    }
                    catch (Exception e)
                    {
                        // fall back to no persistent cookies
                        
                        permaUrlList = new ArrayList<String>();
                    }
                    
                    // Snapshots each persistent URL's cookie string before the wipe. Duplicate
                    // URLs collapse into one key, and a URL with no cookies is stored as null.
                    final HashMap<String, String> urlsAndCookies = new HashMap<String, String>(permaUrlList.size());
                    
                    for(final String url : permaUrlList)
                    {
                        urlsAndCookies.put(url, cookieManager.getCookie(url));
                    }
                    
                    // flush all webview cookies
                    cookieManager.removeAllCookie();
                    
                    // putting cookies for pages back
                    for(final String url : urlsAndCookies.keySet())
                    {
                        // Example: a stored string "a=1; b=2" is split on ';' and set back as
                        // "a=1" and "b=2" for that URL; null entries are skipped.
                        if(urlsAndCookies.get(url) != null)
                            for(final String cookie : urlsAndCookies.get(url).split(";"))
                                cookieManager.setCookie(url, cookie.trim());
                    }
                    
                    // persist the cookie changes
                    final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
                    // Pushes the removal and restored cookies to the persistent cookie store.
                    cookieSyncManager.sync();
                }
            }

            @Override
            public void onError(Exception e)
            {
                // configuration unavailable: clear all cookies without keeping persistent ones
                
                final GeolocationPermissions geoloc = GeolocationPermissions.getInstance();
                final CookieManager cookieManager = CookieManager.getInstance();
                geoloc.clearAll();
                
                // The XWalk cookie manager is touched only on this error path.
                final XWalkCookieManager xwalkCookieManager = new XWalkCookieManager();
                
                if(deleteCookies)
                {
                   xwalkCookieManager.removeAllCookie();
                   cookieManager.removeAllCookie();
                   CookieSyncManager  cookieSyncManager = CookieSyncManager.createInstance(context);
                   cookieSyncManager.sync();
                }
            }
        });
        
        // These steps do not depend on the settings callback and run after the loadDefaults call
        // returns.
        downloadManager.removeAll();
        
        // Only the contents of the downloads directory under the root directory are removed; the
        // directory itself is kept.
        File downloadDir = new File(environment.getRootDirectory().getPath() + "/LanraRia/downloads");
        deleteDirectoryContents(downloadDir);
    
        
        authStore.clearCredentials();
    }
    
    @Override
    public void applySettings(final Settings2 configuration)
    {
        final GeolocationPermissions geoloc = GeolocationPermissions.getInstance();
        allowGeolocationOrigins(configuration, geoloc);
    }
    
    /**
     * Grants geolocation to each configured entry reduced to its origin; an unreadable list is
     * treated as empty.
     */
    private void allowGeolocationOrigins(Settings2 configuration, GeolocationPermissions geoloc)
    {
        List<String> urlList;
        
        try
        {
            urlList = configuration.getValues("Security/GeolocationPermissions/URLs/Values", "Entry");
        }
        catch (Exception e)
        {
            urlList = new ArrayList<String>();
        }
        
        for(String url : urlList)
        {
            try
            {   
                URI formatted = new URI(url);
                url = new URI(formatted.getScheme(), null, formatted.getHost(), formatted.getPort(), null, null, null).toString();
                geoloc.allow(url);
            }
            catch (URISyntaxException e)
            {
            }
        }
    }
    
    /**
     * Does nothing for a missing path or a plain file; list() returning null is treated as nothing
     * to delete.
     */
    private void deleteDirectoryContents(File path)
    {
        if (path.isDirectory())
        {
            
            String[] list = path.list();
            if (list != null)
            {
                for (int i = 0; i < list.length; i++)
                {
                    deleteRecursively(new File(path, list[i]));
                }
            }
        }
    }

    /**
     * Contents go first because a directory can only be deleted once it is empty.
     */
    private void deleteRecursively(File path)
    {
        deleteDirectoryContents(path);
        path.delete();
    }
}
