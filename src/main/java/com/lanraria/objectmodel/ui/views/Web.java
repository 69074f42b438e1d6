/*
 * Exposes the ui.views.web RPC namespace, through which a script context creates child web views
 * and then drives them by integer handle. Views are built by the inner ChildWebViewFactory, which
 * starts with every option off and is replaced once SettingsManager.loadDefaults delivers
 * settings; for each view it picks an Android WebView or Crosswalk implementation, and create then
 * records the id in ObjectModelViews. Most other methods look the handle up in ViewManager, do
 * nothing or return a fixed fallback when it is not found, and otherwise forward to the view or
 * its controller. Listener registrations are tagged with the creator ObjectModel's context id, and
 * the script helpers generate JavaScript that calls into the creator's or a child's _lanraRia
 * object.
 */
package com.lanraria.objectmodel.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.appmanager.AppManager;
import com.lanraria.browser.urlrules.UrlRule;
import com.lanraria.config.Settings2;
import com.lanraria.config.SettingsManager;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.HttpAuthStore;
import com.lanraria.core.WebViewVersionChecker;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.print.PrintService;
import com.lanraria.print.PrintServiceProvider;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.AndroidWebViewImpl;
import com.lanraria.ui.view.web.ChildWebViewInterface;
import com.lanraria.ui.view.web.WebViewInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkWebViewImpl;

/**
 * Provides rpc methods for the web wrapper.
 */
@RPCInterface("ui.views.web")
public class Web {
    /**
     * The collaborators below are injected once by the constructor. The inner view classes read
     * app, authStore, viewManager, views, uiThread and printManager from this enclosing instance
     * each time a child view is built.
     */
    AppManager systemAppManager;
    ViewManager viewManager;
    /**
     * Object model of the script context that owns this RPC instance. Its context id tags every
     * listener registration and every injected callback, and its web view is the one that receives
     * interface events.
     */
    ObjectModel creatorObjectModel;
    ObjectModelViews views;
    App app;
    HttpAuthStore authStore;
	/**
	 * The context is captured once here, while createView asks contextProvider again for each new
	 * view.
	 */
	Context context;
	UIThread uiThread;
    ActivityProvider activityProvider;
    ContextProvider contextProvider;
    /**
     * Resolved once from the provider in the constructor and then handed to every child view.
     */
    PrintService printManager;

    /**
     * Replaced as a whole when settings load, so any create call that runs before onLoaded fires
     * uses the constructor's first factory, where every flag is false.
     */
    ChildWebViewFactory childWebViewFactory;
    WebViewVersionChecker crosswalkHelper;

    /**
     * Stores the dependencies and builds a factory with all flags false so that create works at
     * once. It then asks for the default settings: on success the factory is rebuilt with logging,
     * rendering, HTTP-auth and Crosswalk flags taken from them, and on error the first factory
     * stays in place.
     */
    @Inject
    public Web(AppManager systemAppManager, ContextProvider contextProvider, ActivityProvider activityProvider, App app, HttpAuthStore authStore, ObjectModelViews views, ViewManager viewManager, ObjectModel creatorObjectModel, UIThread uiThread, SettingsManager configurations, PrintServiceProvider printManagerProviderInterface, final WebViewVersionChecker crosswalkHelper) {
        super();
        this.systemAppManager = systemAppManager;
        this.viewManager = viewManager;
        this.creatorObjectModel = creatorObjectModel;
        this.views = views;
        this.app = app;
        this.authStore = authStore;
        this.context = contextProvider.getContext();
        this.uiThread = uiThread;
        this.activityProvider = activityProvider;
        this.contextProvider = contextProvider;
        this.printManager = printManagerProviderInterface.getPrintService();
        this.crosswalkHelper = crosswalkHelper;

        // The false privateBrowsing here is only the factory's default, because every create call
        // sets it temporarily for that one view.
        this.childWebViewFactory = new ChildWebViewFactory(this.systemAppManager, this.viewManager, contextProvider, activityProvider, false, false, false, false, false);
        
        // Rebuild the factory with the loaded settings
        configurations.loadDefaults(new SettingsManager.LoadCallback() {
        	
        	@Override
    	    public void onLoaded(Settings2 settings) {
        		// This value becomes the factory's crosswalkSupport argument, so createView can
        		// choose Crosswalk only when both checker calls return true.
        		boolean suppressMetadataTransfer = crosswalkHelper.isArmNeonSupported() && crosswalkHelper.requiresCrosswalk(settings);
        		
                // Each flag is read as text at an XPath-style key and is on only when that text is
                // "true", ignoring case.
                final boolean includeWebViewLogs = GetBooleanOrDefault(settings, "System/LogFiles/IncludeWebConsoleLogs/text()", false);
                final boolean forceSoftwareRendering = GetBooleanOrDefault(settings, "System/ForceSoftwareRendering/text()", false);
                boolean allowInsecureHttpAuth = GetBooleanOrDefault(settings, "System/AllowInsecureHttpAuth/text()", false);

                // Web.this is required because inside the anonymous callback "this" is the
                // callback object. The assignment swaps in a new factory for all later create
                // calls and leaves views that already exist untouched.
                Web.this.childWebViewFactory = new ChildWebViewFactory(Web.this.systemAppManager, Web.this.viewManager, Web.this.contextProvider, Web.this.activityProvider, false, includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, suppressMetadataTransfer);
        	}
        	
        	@Override
        	public void onError(Exception e) {
        	}
        	
        });
    }

    /**
     * An exception raised while reading or comparing, for instance a NullPointerException when
     * getValue returns null, falls back to defaultValue. A value that is present but is not "true"
     * yields false rather than the default. Example: "TRUE" gives true, "yes" gives false, and a
     * failing lookup with default true gives true.
     */
    private boolean GetBooleanOrDefault(Settings2 config, String xPath, boolean defaultValue) {
        try {
            return config.getValue(xPath).equalsIgnoreCase("true");
        } catch (Exception ignored) {
        }

        return defaultValue;
    }

    /**
     * All create overloads funnel into the four-argument version. This one asks for a normal,
     * non-private view using the factory's configured engine.
     */
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create() {
        return create(false);
    }

    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(boolean usePrivateBrowsing) {
    	// An empty engine string tells the factory to keep its configured engine.
    	return create(usePrivateBrowsing, true, "");
    }
    
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(boolean usePrivateBrowsing, boolean dummy) {
    	return create(usePrivateBrowsing, dummy, "");
    }
    
    /**
     * Returns the new view id, or 0 when either the factory or the registration in views throws.
     * If views.add fails after the view was already built, the result is still 0. A non-empty
     * overrideEngine replaces the engine for this one view only.
     */
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(boolean usePrivateBrowsing, boolean dummy, String overrideEngine) {
    	int id;
    	try {
    		id = childWebViewFactory.create(usePrivateBrowsing, overrideEngine);
            views.add(id);
    	} catch (Exception ex) {
    		// The exception's class name serves as the log tag.
    		Log.e(ex.getClass().getName(), ex.getMessage(), ex);
    		id = 0;
    	}
        return id;
    }

    /**
     * Both version queries go straight to the checker and take no handle. This one reports the
     * checker's minimum Chrome version, and the next one reports the installed WebView version.
     */
    @MethodRunOnUIThread
    @RPCMethod("crosswalkChromeVersion")
    public int crosswalkChromeVersion() {
        return crosswalkHelper.getMinChromeVersion();
    }

    @MethodRunOnUIThread
    @RPCMethod("systemChromeVersion")
    public int systemChromeVersion() {
        return crosswalkHelper.getWebViewVersion();
    }

    /**
     * An unknown handle is ignored silently. The cast assumes that any view found under a handle
     * passed here is a WebViewInterface; any other view type raises ClassCastException.
     */
    @MethodRunOnUIThread
    @RPCMethod("applyParams")
    public void applyParams(int handle, JSONObject params) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.applyParams(params);
        }
    }

    /**
     * The controller receives the listener id together with the creator's context id. The matching
     * unregister call below sends the same context id, so the same RPC instance should make both
     * calls.
     */
    @MethodRunOnUIThread
    public void registerConfirmListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerConfirmListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterConfirmListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterConfirmListener(listener, creatorObjectModel.getContextID());
        }
    }

    /**
     * Follows the same lookup-and-forward pattern as the confirm listener, here for error events.
     */
    @MethodRunOnUIThread
    public void registerErrorListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerErrorListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterErrorListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterErrorListener(listener, creatorObjectModel.getContextID());
        }
    }

    /**
     * Page progress, finished and started listeners below each pair a register with an unregister
     * that forwards the same context id.
     */
    @MethodRunOnUIThread
    public void registerPageProgressListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerPageProgressListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterPageProgressListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterPageProgressListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void registerPageFinishedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerPageFinishedListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterPageFinishedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterPageFinishedListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void registerPageStartedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerPageStartedListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterPageStartedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterPageStartedListener(listener, creatorObjectModel.getContextID());
        }
    }

    /**
     * The custom-view show and hide listener pairs follow the same pattern.
     */
    @MethodRunOnUIThread
    public void registerShowCustomViewListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerShowCustomViewListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterShowCustomViewListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterShowCustomViewListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void registerHideCustomViewListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerHideCustomViewListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterHideCustomViewListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterHideCustomViewListener(listener, creatorObjectModel.getContextID());
        }
    }

    /**
     * Clears the navigation history of the view if the handle is known, and otherwise does
     * nothing.
     */
    @MethodRunOnUIThread
    public void clearHistory(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.clearHistory();
        }
    }
    
    /**
     * Returns -1 for an unknown handle, and otherwise whatever the controller's print returns for
     * this job name.
     */
    @MethodRunOnUIThread
    @RPCMethod("print")
    public int print(int handle, String jobName) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? -1 : webView.getController().print(jobName);
    }
    
    @MethodRunOnUIThread
    @RPCMethod("url")
    public void setUrl(int handle, String url) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().setUrl(url);
        }
    }
    
    /**
     * The color is parsed only after the view is found. Color.parseColor accepts forms such as
     * "#RRGGBB" and "#AARRGGBB" plus some color names, and throws IllegalArgumentException, not
     * caught here, for anything else. Example: "#80FF0000" becomes 0x80FF0000, which is red at
     * about half opacity.
     */
    @MethodRunOnUIThread
    @RPCMethod("backgroundColor")
    public void setBackgroundColor(int handle, String colorString) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            int color = Color.parseColor(colorString);
            webView.setBackgroundColor(color);
        }
    }
    
    /**
     * An unknown handle yields an empty string, not null.
     */
    @MethodRunOnUIThread
    @RPCMethod("url")
    public String getUrl(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? "" : webView.getUrl();
    }

    @MethodRunOnUIThread
    @RPCMethod("reload")
    public void reload(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.reload();
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("stop")
    public void stop(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.stopLoading();
        }
    }
    
    @MethodRunOnUIThread
    @RPCMethod("forward")
    public void forward(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.goForward();
        }
    }
    
    @MethodRunOnUIThread
    @RPCMethod("back")
    public void back(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.goBack();
        }
    }

    /**
     * Without a view the answer is false, and canGoForward below does the same.
     */
    @MethodRunOnUIThread
    @RPCMethod("canGoBack")
    public boolean canGoBack(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? false : webView.canGoBack();
    }

	/**
	 * With no matching view, the input URL is returned unchanged.
	 */
	@RPCMethod("guessUrl")
	public String guessUrl(int handle, String url) {
		WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
		if(webView != null) {
			return webView.getController().guessUrl(url);
		}
		return url;
	}

    /**
     * The userSupplied flag is passed through to the controller untouched.
     */
    @MethodRunOnUIThread
    @RPCMethod("navigate")
    public void navigate(int handle, String url, boolean userSupplied) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().navigate(url, userSupplied);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("canGoForward")
    public boolean canGoForward(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? false : webView.canGoForward();
    }

    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public void setBuiltInZoomControls(int handle, boolean value) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.setBuiltInZoomControls(value);
        }
    }

    /**
     * Unlike the other queries, an unknown handle yields true, so the caller gets "allowed" when
     * no view exists to check the URL.
     */
    @MethodRunOnUIThread
    @RPCMethod("isUrlAccessAllowed")
    public boolean isUrlAccessAllowed(int handle, String url, boolean isBooted) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? true : webView.getController().isUrlAccessAllowed(url, isBooted);
    }

    /**
     * Unknown handles report false, and getUseWideViewPort below does the same.
     */
    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public boolean getBuiltInZoomControls(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? false : webView.getBuiltInZoomControls();
    }

    @MethodRunOnUIThread
    @RPCMethod("useWideViewPort")
    public void setUseWideViewPort(int handle, boolean value) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.setUseWideViewPort(value);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("useWideViewPort")
    public boolean getUseWideViewPort(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? false : webView.getUseWideViewPort();
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgent")
    public void setUserAgent(int handle, int type) {

    }

    @MethodRunOnUIThread
    @RPCMethod("userAgent")
    public int getUserAgent(int handle) {
        return 0;
    }

    /**
     * Sets the user agent on the view itself. The string getter below returns "" for an unknown
     * handle.
     */
    @MethodRunOnUIThread
    @RPCMethod("userAgentString")
    public void setUserAgentString(int handle, String userAgentString) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
        	webView.setUserAgentString(userAgentString);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgentString")
    public String getUserAgentString(int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        return webView == null ? "" : webView.getUserAgentString();
    }

    /**
     * Finds the handle of the creator's own web view through ViewManager, then runs a script in
     * the creator's context that calls _lanraRia.onInterfaceRegistered with that handle and the
     * object as a literal. The typeof guard skips the call where _lanraRia is not defined.
     * Example: handle 7 and a JSONObject {"a":1} produce apply(_lanraRia,[7,{"a":1}]).
     */
    @MethodRunOnUIThread
    @RPCMethod("registerInterface")
    public void registerInterface(Object object) {
        int initiatingWebViewHandle = viewManager.findId(creatorObjectModel.getWebView().getView());
        executeScriptInCreatorContext("if (typeof(_lanraRia) != 'undefined') {_lanraRia.onInterfaceRegistered.apply(_lanraRia,["+initiatingWebViewHandle+","+toScriptLiteral(object)+"]);}");
    }

    /**
     * Turns a Java value into JavaScript source. null and JSONObject.NULL become null; JSON
     * objects, arrays, numbers and booleans use their own toString; anything else is quoted as a
     * JSON string by JSONObject.quote. Example: Integer 5 stays 5, while the text a"b becomes
     * "a\"b".
     */
    private static String toScriptLiteral(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSONObject.quote(value.toString());
    }

    /**
     * Resolves the creator's web view to its handle and back to the view, then runs the script
     * through getCreator(), which in both child classes returns creatorObjectModel. Only the
     * executeScript step is inside the try: a null lookup result shows up there as a
     * NullPointerException that is logged as a warning, but a view that is not a
     * ChildWebViewInterface fails at the cast before the try.
     */
    @MethodRunOnUIThread
    @RPCMethod("executeScriptInCreatorContext")
    public void executeScriptInCreatorContext(String script) {
        int initiatingWebViewHandle = viewManager.findId(creatorObjectModel.getWebView().getView());
        ChildWebViewInterface webView = (ChildWebViewInterface)viewManager.findView(initiatingWebViewHandle);

        try {
            webView.getCreator().executeScript(script);
        } catch (Exception ex) {
            Log.w("WebView", "Exception while registering interface: " + ex.getMessage());
        }
    }

    /**
     * Builds one script and runs it inside the target child view, whose handle is given explicitly
     * rather than derived from the creator. The script first rewrites callback markers in the
     * parameters, then resolves the dotted function name starting from window and applies it with
     * _lanraRia.interface as this. An unknown handle does nothing.
     */
    @MethodRunOnUIThread
    @RPCMethod("callInterfaceFunction")
    public void callInterfaceFunction(int targetWebViewHandle, String function, Object parameters) {
    	ChildWebViewInterface webView = (ChildWebViewInterface)viewManager.findView(targetWebViewHandle);
        if (webView != null) {
            StringBuilder formatter = new StringBuilder();
            String parametersLiteral = toScriptLiteral(parameters);

            // The whole script sits inside this guard, so nothing runs in a page where _lanraRia
            // is not defined.
            formatter.append("if (typeof(_lanraRia) !== 'undefined') {\n");

            formatter.append("var argArray = " + parametersLiteral + ";\n");
            // for...in visits array indices and object keys alike. The immediately invoked
            // function gives each iteration its own var arg, so every generated wrapper keeps its
            // own callback id instead of all sharing the last one.
            formatter.append("for (var argName in argArray) {\n");
            formatter.append("  (function () {\n");
            formatter.append("    if (argArray.hasOwnProperty(argName)) {\n");
            formatter.append("      var arg = argArray[argName];\n");
            formatter.append("      if (arg.__provisio_callback_id !== undefined) {\n");
            formatter.append("        argArray[argName] = function () { \n");
            formatter.append("        \tvar args = Array.prototype.slice.call(arguments, 0);\n");
            // The creator's context id is written into the script as a number at build time.
            // Example: context 3 and callback id 12 called with ("ok") become invokeCallback(3,
            // 12, "ok").
            formatter.append("      \t  args = ["+creatorObjectModel.getContextID()+", arg.__provisio_callback_id].concat(args);\n");
            formatter.append("          _lanraRia.invokeCallback.apply(_lanraRia, args);\n");
            formatter.append("        }\n"); 
            formatter.append("      }\n"); 
            formatter.append("    }\n"); 
            formatter.append("  }());\n"); 
            formatter.append("}\n"); 

            // The name is split on dots and walked from window, so "app.ui.show" resolves to
            // window.app.ui.show. A null name is written as an empty string.
            formatter.append("var fn = window, fnPath = " + JSONObject.quote(function == null ? "" : function) + ".split('.');\n");
            formatter.append("for (var i = 0; i < fnPath.length; i++) { fn = fn[fnPath[i]]; }\n");
            formatter.append("fn.apply(_lanraRia.interface,");
            
            // An exact JSONArray is spread as the argument list, using the rewritten argArray; any
            // other value is passed as a single argument in a one-element array literal written
            // out again. The callback wrapping therefore reaches the function only when parameters
            // is a JSONArray. Example: [1,"x"] calls fn(1,"x"), while 5 calls fn(5).
            if (parameters != null && parameters.getClass() == JSONArray.class) formatter.append("argArray"); else {
                formatter.append("[");
                formatter.append(parametersLiteral);
                formatter.append("]");
            }

            // Closes the apply call and then the typeof guard block.
            formatter.append(");");
            formatter.append("}");

            // Script failures in the child are logged as warnings and not rethrown to the RPC
            // caller.
            try {
                webView.executeScript(formatter.toString());
            } catch (Exception ex) {
                Log.w("WebView", "Exception while calling interface function: " + ex.getMessage());
            }
        }
    }

    /**
     * Lockdown and its release are both delegated to the controller; unknown handles are ignored.
     */
    @MethodRunOnUIThread
    @RPCMethod("disableInteraction")
    public void disableInteraction(int handle) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null)
            webView.getController().lockdown();
    }

    @MethodRunOnUIThread
    @RPCMethod("enableInteraction")
    public void enableInteraction(int handle) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null)
            webView.getController().releaseLockdown();
    }

    // Conversion
    
    private Set<String> convertContentFilterCategories(JSONArray json) throws JSONException {
    	// Duplicate names collapse in the set, so ["ads","ads"] yields one entry. A JSONException
    	// from getString propagates to the RPC caller.
    	Set<String> categories = new HashSet<String>(json.length());
    	for (int i = 0; i < json.length(); i++) {
    		categories.add(json.getString(i));
		}
    	
    	return categories;
    }
    
    /**
     * Element order follows the set's iteration order, so a round trip may reorder the categories.
     */
    private JSONArray convertContentFilterCategories(Set<String> categories) throws JSONException {
    	JSONArray json = new JSONArray();
    	for (String category : categories) {
    		json.put(category);
		}

    	return json;
    }
    
    /**
     * Each element has to be a JSON object that UrlRule can build from. The list is wrapped with
     * Collections.synchronizedList, which synchronizes single calls, while iterating it still
     * requires locking on the list. This conversion is reused for the certificate whitelist and
     * the script filter.
     */
    private List<UrlRule> convertUrlFilter(JSONArray json) throws JSONException  {
    	List<UrlRule> rules = Collections.synchronizedList(new ArrayList<UrlRule>(json.length()));
    	for (int i = 0; i < json.length(); i++) {
    		JSONObject value = json.getJSONObject(i);
    		UrlRule rule = new UrlRule(value);
    		rules.add(rule);
		}
    	
    	return rules;
    }
    
    /**
     * Serializes each rule with toJson, producing the same JSON shape that convertUrlFilter reads
     * back.
     */
    private JSONArray convertUrlFilter(List<UrlRule> urlFilter) throws JSONException {
    	JSONArray json = new JSONArray();
    	for (UrlRule rule : urlFilter) {
    		json.put(rule.toJson());
		}
    	
    	return json;
    }
    
    // Content filters
    
    @MethodRunOnUIThread
    @RPCMethod("contentFilterCategories")
    public void setContentFilterCategories(int handle, JSONArray categories) throws JSONException, IOException {
        // The categories are converted only after the handle is found, so an unknown handle skips
        // parsing entirely.
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null)
        	webView.getController().setContentFilterCategories(convertContentFilterCategories(categories));
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterCategories")
    public JSONArray getContentFilterCategories(int handle) throws JSONException, IOException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        // Returns null rather than an empty array for an unknown handle; the other filter getters
        // below do the same.
        return webView == null ? null : convertContentFilterCategories(webView.getController().getContentFilterCategories());
    }
    
    // Url filters
    
    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public void setUrlFilter(int handle, JSONArray urlFilter) throws JSONException {
        // Replaces the controller's URL rules with the rules parsed from the JSON array.
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null) {
        	webView.getController().setUrlFilter(convertUrlFilter(urlFilter));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public JSONArray getUrlFilter(int handle) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        return webView == null ? null : convertUrlFilter(webView.getController().getUrlFilter());
    }
    
    // Certificate whitelist
    
    @MethodRunOnUIThread
    @RPCMethod("certificateWhitelist")
    public void setCertificateWhitelist(int handle, JSONArray certificateWhitelist) throws JSONException {
        // The certificate whitelist uses the UrlRule conversion, so its entries share the JSON
        // shape of URL filter rules.
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null) {
        	webView.getController().setCertificateWhitelist(convertUrlFilter(certificateWhitelist));
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("certificateWhitelist")
    public JSONArray getCertificateWhitelist(int handle) throws JSONException {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        return webView == null ? null : convertUrlFilter(webView.getController().getCertificateWhitelist());
    }
    
    // Script filters
    
    @MethodRunOnUIThread
    @RPCMethod("scriptFilter")
    public void setScriptFilter(int handle, JSONArray scriptFilter) throws JSONException {
        // Script filter rules are parsed the same way, as UrlRule objects.
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null)
        	webView.getController().setScriptFilter(convertUrlFilter(scriptFilter));
    }

    @MethodRunOnUIThread
    @RPCMethod("scriptFilter")
    public JSONArray getScriptFilter(int handle) throws JSONException {
    	WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        return webView == null ? null : convertUrlFilter(webView.getController().getScriptFilter());
    }
    
    // Content filter mechanism
    
    @MethodRunOnUIThread
    @RPCMethod("contentFilterMechanisms")
    public void setContentFilterMechanisms(int handle, String[] contentFilterMechanisms) throws JSONException {
        // The mechanism names are passed as the array itself, with no conversion step.
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null)
        	webView.getController().setContentFilterMechanisms(contentFilterMechanisms);
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterMechanisms")
    public String[] getContentFilterMechanisms(int handle) throws JSONException {
    	WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        return webView == null ? null : webView.getController().getContentFilterMechanisms();
    }
    
    // Filter external resources
    
    @MethodRunOnUIThread
    @RPCMethod("filterExternalResources")
    public void setFilterExternalResources(int handle, boolean filterExternalResources) throws JSONException {
        // Unknown handles are ignored; the getter below reports false for them.
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null) {
        	webView.getController().setFilterExternalResources(filterExternalResources);
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("filterExternalResources")
    public boolean getFilterExternalResources(int handle) throws JSONException {
    	WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        return webView == null ? false : webView.getController().getFilterExternalResources();
    }
    
    /**
     * The page-blocked, security-changed and download-start listener pairs follow the same
     * register and unregister pattern with the creator's context id.
     */
    @MethodRunOnUIThread
    public void unregisterPageBlockedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterPageBlockedListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void registerPageBlockedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerPageBlockedListener(listener, creatorObjectModel.getContextID());
        }
    }
    
    @MethodRunOnUIThread
    public void registerPageSecurityChangedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerPageSecurityChangedListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void unregisterPageSecurityChangedListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterPageSecurityChangedListener(listener, creatorObjectModel.getContextID());
        }
    }
    
    @MethodRunOnUIThread
    public void unregisterDownloadStartListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().unregisterDownloadStartListener(listener, creatorObjectModel.getContextID());
        }
    }

    @MethodRunOnUIThread
    public void registerDownloadStartListener(int listener, int handle) {
        WebViewInterface webView = (WebViewInterface)viewManager.findView(handle);
        if (webView != null) {
            webView.getController().registerDownloadStartListener(listener, creatorObjectModel.getContextID());
        }
    }
    
    /**
     * Both flags go to the controller unchanged; an unknown handle does nothing.
     */
    @MethodRunOnUIThread
    @RPCMethod("deletePrivateData")
    public void deletePrivateData(int handle, boolean deleteTempFiles, boolean deleteHistory) {
        WebViewInterface webView = (WebViewInterface) viewManager.findView(handle);
        if (webView != null) {
        	webView.getController().deletePrivateData(deleteTempFiles, deleteHistory);
        }
    }

    /**
     * ViewFactory subclass holding the options applied to each child view. create(boolean, String)
     * changes the engine and private-browsing fields around its call to the base class's create(),
     * and createView reads those fields when choosing and building the implementation.
     */
    class ChildWebViewFactory extends ViewFactory
    {
        /**
         * This initial value is always overwritten in the constructor by the app's configured
         * engine.
         */
        private String engine = "";
        private boolean privateBrowsing;
        /**
         * True only when the settings callback found both ARM NEON support and a Crosswalk
         * requirement; the constructor's first factory passes false.
         */
        private boolean crosswalkSupport;
        private ContextProvider contextProvider;
        private boolean forceSoftwareRendering;
        private boolean includeWebViewLogs;
        private ActivityProvider activityProvider;
		private boolean allowInsecureHttpAuth;
        private AppManager systemAppManager;

        public ChildWebViewFactory(AppManager systemAppManager, ViewManager viewManager, ContextProvider contextProvider, ActivityProvider activityProvider, boolean privateBrowsing, boolean includeWebViewLogs, boolean forceSoftwareRendering, boolean allowInsecureHttpAuth, boolean crosswalkSupport) {
            super(viewManager);

            this.contextProvider = contextProvider;
            this.activityProvider = activityProvider;
            this.privateBrowsing = privateBrowsing;
            this.includeWebViewLogs = includeWebViewLogs;
            this.forceSoftwareRendering = forceSoftwareRendering;
            // The default engine comes from the app info each time a factory is built, not from
            // the constructor arguments; app is read from the enclosing Web instance.
            this.engine = app.getAppInfo().getEngine();
            this.crosswalkSupport = crosswalkSupport;
            this.allowInsecureHttpAuth = allowInsecureHttpAuth;
            this.systemAppManager = systemAppManager;
        }

        @Override
        protected View createView(int viewID, ViewParent parent) {
        	// Crosswalk is chosen only when the engine equals "crosswalk" ignoring case and
        	// crosswalkSupport is true. Every other combination, including an unknown engine name,
        	// falls back to the Android view. Example: "CrossWalk" with support false yields
        	// AndroidChildWebViewImpl. Only the Android branch receives privateBrowsing, and only
        	// the Crosswalk branch receives the Activity.
        	if (this.engine.equalsIgnoreCase("crosswalk") && this.crosswalkSupport) {
        		return new XWalkChildWebViewImpl(systemAppManager, contextProvider.getContext(), activityProvider.getActivity(), this.includeWebViewLogs, this.forceSoftwareRendering, this.allowInsecureHttpAuth);
        	} else {
        		return new AndroidChildWebViewImpl(systemAppManager, contextProvider.getContext(), this.privateBrowsing, this.includeWebViewLogs, this.forceSoftwareRendering, this.allowInsecureHttpAuth);
        	}
        }

        /**
         * synchronized so that concurrent callers cannot see each other's temporary engine or
         * privateBrowsing values. The previous values are put back once the base create returns
         * its id.
         */
        public synchronized int create(boolean privateBrowsing, String engine)
        {
        	String oldEngine = this.engine;
        	boolean oldPrivateBrowsing = this.privateBrowsing;
        	// A null or empty engine keeps the current one, so "" uses the app's default while
        	// "crosswalk" applies to this one view.
        	this.engine = (engine == null || engine.length() == 0) ? oldEngine : engine;
        	this.privateBrowsing = privateBrowsing;
        	int id = create();
        	this.engine = oldEngine;
        	this.privateBrowsing = oldPrivateBrowsing;
            return id;
        }
    }

    /**
     * Child view on the platform WebView implementation, built from the enclosing Web's shared
     * app, auth store, managers and print service. executeScript runs code in the child's own
     * object model through its controller. getCreator returns the owning context's object model,
     * which executeScriptInCreatorContext uses.
     */
    class AndroidChildWebViewImpl extends AndroidWebViewImpl implements ChildWebViewInterface {
        public AndroidChildWebViewImpl(AppManager systemAppManager, Context context, boolean usePrivateBrowsing, boolean includeWebViewLogs, boolean forceSoftwareRendering, boolean allowInsecureHttpAuth) {
            super(systemAppManager, context, app, authStore, viewManager, views, uiThread, printManager, usePrivateBrowsing, includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth);
        }

        @Override
        public void executeScript(String script) {
            super.getController().getObjectModel().executeScript(script);
        }

        @Override
        public ObjectModel getCreator() {
            return creatorObjectModel;
        }
    }

    /**
     * Crosswalk counterpart of the Android child view. It takes an Activity but no
     * private-browsing flag, and it implements executeScript and getCreator the same way, so the
     * script helpers above work with either engine.
     */
    class XWalkChildWebViewImpl extends XWalkWebViewImpl implements ChildWebViewInterface {
        public XWalkChildWebViewImpl(AppManager systemAppManager, Context context, Activity activity, boolean includeWebViewLogs, boolean forceSoftwareRendering, boolean allowInsecureHttpAuth) {
			super(systemAppManager, context, activity, app, authStore, viewManager, views, uiThread, printManager, includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth);
        }

        @Override
        public void executeScript(String script) {
            super.getController().getObjectModel().executeScript(script);
        }

        @Override
        public ObjectModel getCreator() {
            return creatorObjectModel;
        }
    }
}
