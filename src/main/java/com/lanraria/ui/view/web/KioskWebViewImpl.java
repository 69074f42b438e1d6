package com.lanraria.ui.view.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.lanraria.apps.App;
import com.lanraria.appmanager.AppManager;
import com.lanraria.browser.urlrules.UrlRule;
import com.lanraria.core.HttpAuthStore;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.print.PrintService;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Kiosk control layer of one browser view, for the platform and the Crosswalk view alike. It
 * builds the view's object model and hands its JavaScript interface to the page as
 * window._lanraRiaHost (the page library assets/js/lanraria.js wraps it as _lanraRia). Its clients
 * apply the URL filter, script filter and certificate whitelist, answer HTTP authentication from
 * HttpAuthStore, log the page console, and pass view events on to the listeners pages registered.
 *
 * Rule lists: the first rule whose pattern matches the URL decides. A URL no rule of the URL or
 * script filter matches is allowed; a URL no whitelist rule matches is not whitelisted. Sub-resource
 * requests go through the URL filter only while filterExternalResources is set.
 */
public class KioskWebViewImpl implements KioskWebView {

	public static final String JAVASCRIPT_INTERFACE_NAME = "_lanraRiaHost";

	final AppManager systemAppManager;
	final Context context;
	final App app;
	final HttpAuthStore httpAuthStore;
	final ViewManager viewManager;
	final ObjectModelViews objectModelViews;
	final UIThread uiThread;
	final PrintService printService;
	final WebViewInterface webView;
	final View view;
	final boolean includeJavaTraces;
	final boolean allowInsecureHttpAuth;
	final ObjectModel objectModel;

	List<UrlRule> urlFilter = Collections.synchronizedList(new ArrayList<UrlRule>());
	List<UrlRule> scriptFilter = Collections.synchronizedList(new ArrayList<UrlRule>());
	List<UrlRule> certificateWhitelist = Collections.synchronizedList(new ArrayList<UrlRule>());
	Set<String> contentFilterCategories = new HashSet<String>();
	String[] contentFilterMechanisms = new String[0];
	boolean filterExternalResources = false;
	boolean lockedDown = false;
	String lastPageStartedUrl;

	final List<ObjectModelListener> confirmListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> errorListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> pageBlockedListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> pageFinishedListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> pageProgressListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> pageStartedListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> hideCustomViewListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> showCustomViewListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> downloadStartListeners = new ArrayList<ObjectModelListener>();
	final List<ObjectModelListener> pageSecurityChangedListeners = new ArrayList<ObjectModelListener>();

	/**
	 * webView and view are the same browser view, once as the engine-neutral interface and once as
	 * the View in the layout.
	 */
	public KioskWebViewImpl(AppManager systemAppManager, Context context, App app, HttpAuthStore httpAuthStore, ViewManager viewManager, ObjectModelViews objectModelViews, UIThread uiThread, PrintService printService, WebViewInterface webView, View view, boolean includeJavaTraces, boolean disableHwAcceleration, boolean allowInsecureHttpAuth) {
		this.systemAppManager = systemAppManager;
		this.context = context;
		this.app = app;
		this.httpAuthStore = httpAuthStore;
		this.viewManager = viewManager;
		this.objectModelViews = objectModelViews;
		this.uiThread = uiThread;
		this.printService = printService;
		this.webView = webView;
		this.view = view;
		this.includeJavaTraces = includeJavaTraces;
		this.allowInsecureHttpAuth = allowInsecureHttpAuth;

		if (disableHwAcceleration)
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// While locked down, touch and key input never reach the page.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return lockedDown;
			}
		});
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return lockedDown;
			}
		});

		webView.setWebViewClient(new KioskWebViewClient());
		webView.setWebChromeClient(new KioskWebChromeClient());
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				sendCallbacks(downloadStartListeners, url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});

		objectModel = app.createObjectModel(webView);
		webView.addJavascriptInterface(objectModel.getJavascriptInterface(), JAVASCRIPT_INTERFACE_NAME);
	}

	// Rules

	/**
	 * Returns null when no rule matches.
	 */
	private static UrlRule findRule(List<UrlRule> rules, String url) {
		synchronized (rules) {
			for (UrlRule rule : rules) {
				if (rule.matches(url))
					return rule;
			}
		}
		return null;
	}

	public boolean isUrlAccessAllowed(String url, boolean isMainFrame) {
		if (!isMainFrame && !filterExternalResources)
			return true;
		UrlRule rule = findRule(urlFilter, url);
		return rule == null || rule.isAllowed();
	}

	public boolean isScriptingAllowed(String requestUrl) {
		UrlRule rule = findRule(scriptFilter, requestUrl);
		return rule == null || rule.isAllowed();
	}

	private boolean isCertificateWhitelisted(String url) {
		UrlRule rule = findRule(certificateWhitelist, url);
		return rule != null && rule.isAllowed();
	}

	public void setUrlFilter(List<UrlRule> filter) {
		urlFilter = filter;
	}

	public List<UrlRule> getUrlFilter() {
		return urlFilter;
	}

	public void setScriptFilter(List<UrlRule> filter) {
		scriptFilter = filter;
	}

	public List<UrlRule> getScriptFilter() {
		return scriptFilter;
	}

	public void setCertificateWhitelist(List<UrlRule> certificateWhitelist) {
		this.certificateWhitelist = certificateWhitelist;
	}

	public List<UrlRule> getCertificateWhitelist() {
		return certificateWhitelist;
	}

	/**
	 * The categories and mechanisms are only kept: no source in the app rates pages by category.
	 */
	public void setContentFilterCategories(Set<String> filterCategories) {
		contentFilterCategories = filterCategories;
	}

	public Set<String> getContentFilterCategories() {
		return contentFilterCategories;
	}

	public void setContentFilterMechanisms(String[] mechanisms) {
		contentFilterMechanisms = mechanisms;
	}

	public String[] getContentFilterMechanisms() {
		return contentFilterMechanisms;
	}

	public boolean getFilterExternalResources() {
		return filterExternalResources;
	}

	public void setFilterExternalResources(boolean isFilterExternalResources) {
		filterExternalResources = isFilterExternalResources;
	}

	// Navigation

	public void goBack() {
		webView.goBack();
	}

	public void goForward() {
		webView.goForward();
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public boolean canGoForward() {
		return webView.canGoForward();
	}

	public String getLastPageStartedUrl() {
		return lastPageStartedUrl;
	}

	/**
	 * Completes the URL as typed (guessUrl) and loads it. The view has a single window, so
	 * isNewWindow changes nothing.
	 */
	public void navigate(String url, boolean isNewWindow) {
		load(guessUrl(url));
	}

	public void setUrl(String url) {
		load(url);
	}

	/**
	 * A URL the URL filter denies is not loaded; the page-blocked listeners get it instead.
	 */
	private void load(String url) {
		if (isUrlAccessAllowed(url, true))
			webView.loadUrl(url);
		else
			sendCallbacks(pageBlockedListeners, url);
	}

	/**
	 * For example "example.com" becomes "http://example.com/".
	 */
	public String guessUrl(String url) {
		return URLUtil.guessUrl(url);
	}

	// View

	public void lockdown() {
		lockedDown = true;
	}

	public void releaseLockdown() {
		lockedDown = false;
	}

	/**
	 * cookies removes the view's cache and form data; the cookies themselves, shared by all views
	 * of the app, are WebDataCleaner's part.
	 */
	public void deletePrivateData(boolean cookies, boolean history) {
		if (cookies) {
			webView.clearCache(true);
			webView.clearFormData();
		}
		if (history)
			webView.clearHistory();
	}

	/**
	 * Returns the print job number, or -1 where printing is not supported: no print service, a view
	 * that is not a platform WebView, or a device where the app may not print.
	 */
	public int print(String printerName) {
		if (printService == null || !(view instanceof WebView))
			return -1;
		try {
			return printService.print((WebView) view, printerName);
		} catch (UnsupportedOperationException e) {
			return -1;
		}
	}

	public ObjectModel getObjectModel() {
		return objectModel;
	}

	/**
	 * Disposes the object model, then destroys the view. Called directly, it first has the view
	 * manager take the view out, which calls back here through Removable.
	 */
	public void remove() {
		int id = viewManager.findId(view);
		if (id != 0) {
			viewManager.remove(id);
			return;
		}
		app.disposeObjectModel(objectModel.getContextID());
		webView.destroy();
	}

	// Listeners. Web passes the page's callback handle as objectId and the context id of the page's
	// object model as listenerObjectId.

	private void sendCallbacks(List<ObjectModelListener> listeners, Object... params) {
		for (ObjectModelListener listener : listeners) {
			ObjectModel target = app.getObjectModel(listener.getContextID());
			if (target != null)
				target.sendCallback(listener.getCallbackHandle(), null, params);
		}
	}

	/**
	 * Like the other views, unregistering an unknown pair throws.
	 */
	public ObjectModelListener findObjectModelListener(List<ObjectModelListener> listenerList, int objectId, int listenerId) {
		for (ObjectModelListener listener : listenerList) {
			if (listener.getCallbackHandle() == objectId && listener.getContextID() == listenerId)
				return listener;
		}
		throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
	}

	public void registerConfirmListener(int objectId, int listenerObjectId) {
		confirmListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterConfirmListener(int objectId, int listenerObjectId) {
		confirmListeners.remove(findObjectModelListener(confirmListeners, objectId, listenerObjectId));
	}

	public void registerErrorListener(int objectId, int listenerObjectId) {
		errorListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterErrorListener(int objectId, int listenerObjectId) {
		errorListeners.remove(findObjectModelListener(errorListeners, objectId, listenerObjectId));
	}

	public void registerPageBlockedListener(int objectId, int listenerObjectId) {
		pageBlockedListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterPageBlockedListener(int objectId, int listenerObjectId) {
		pageBlockedListeners.remove(findObjectModelListener(pageBlockedListeners, objectId, listenerObjectId));
	}

	public void registerPageFinishedListener(int objectId, int listenerObjectId) {
		pageFinishedListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterPageFinishedListener(int objectId, int listenerObjectId) {
		pageFinishedListeners.remove(findObjectModelListener(pageFinishedListeners, objectId, listenerObjectId));
	}

	public void registerPageProgressListener(int objectId, int listenerObjectId) {
		pageProgressListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterPageProgressListener(int objectId, int listenerObjectId) {
		pageProgressListeners.remove(findObjectModelListener(pageProgressListeners, objectId, listenerObjectId));
	}

	public void registerPageStartedListener(int objectId, int listenerObjectId) {
		pageStartedListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterPageStartedListener(int objectId, int listenerObjectId) {
		pageStartedListeners.remove(findObjectModelListener(pageStartedListeners, objectId, listenerObjectId));
	}

	public void registerHideCustomViewListener(int objectId, int listenerId) {
		hideCustomViewListeners.add(new ObjectModelListener(objectId, listenerId));
	}

	public void unregisterHideCustomViewListener(int objectId, int listenerId) {
		hideCustomViewListeners.remove(findObjectModelListener(hideCustomViewListeners, objectId, listenerId));
	}

	public void registerShowCustomViewListener(int objectId, int listenerId) {
		showCustomViewListeners.add(new ObjectModelListener(objectId, listenerId));
	}

	public void unregisterShowCustomViewListener(int objectId, int listenerId) {
		showCustomViewListeners.remove(findObjectModelListener(showCustomViewListeners, objectId, listenerId));
	}

	public void registerDownloadStartListener(int objectId, int listenerId) {
		downloadStartListeners.add(new ObjectModelListener(objectId, listenerId));
	}

	public void unregisterDownloadStartListener(int objectId, int listenerId) {
		downloadStartListeners.remove(findObjectModelListener(downloadStartListeners, objectId, listenerId));
	}

	public void registerPageSecurityChangedListener(int objectId, int listenerObjectId) {
		pageSecurityChangedListeners.add(new ObjectModelListener(objectId, listenerObjectId));
	}

	public void unregisterPageSecurityChangedListener(int objectId, int listenerObjectId) {
		pageSecurityChangedListeners.remove(findObjectModelListener(pageSecurityChangedListeners, objectId, listenerObjectId));
	}

	// Clients

	private class KioskWebViewClient extends WebViewClient {

		/**
		 * Page-blocked listeners get the URL of a navigation the URL filter denies.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebViewInterface view, String url) {
			if (isUrlAccessAllowed(url, true))
				return false;
			sendCallbacks(pageBlockedListeners, url);
			return true;
		}

		/**
		 * Runs off the UI thread. A denied resource is answered with an empty response.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url) {
			if (isUrlAccessAllowed(url, false))
				return null;
			return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
		}

		/**
		 * Page-security listeners get the URL and whether it is https.
		 */
		@Override
		public void onPageStarted(WebViewInterface view, String url, Bitmap favicon) {
			lastPageStartedUrl = url;
			sendCallbacks(pageStartedListeners, url);
			sendCallbacks(pageSecurityChangedListeners, url, url != null && url.startsWith("https:"));
		}

		@Override
		public void onPageFinished(WebViewInterface view, String url) {
			sendCallbacks(pageFinishedListeners, url);
		}

		@Override
		public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl) {
			sendCallbacks(errorListeners, errorCode, description, failingUrl);
		}

		/**
		 * Only whitelisted sites load despite a certificate error. Either way the page counts as not
		 * secure.
		 */
		@Override
		public void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error) {
			if (isCertificateWhitelisted(error.getUrl()))
				handler.proceed();
			else
				handler.cancel();
			sendCallbacks(pageSecurityChangedListeners, error.getUrl(), false);
		}

		/**
		 * Answers with the stored credentials of host and realm. Without them, or on a page that is
		 * not https while insecure HTTP authentication is not allowed, the request is cancelled.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebViewInterface view, HttpAuthHandlerInterface handler, String host, String realm) {
			String url = webView.getUrl();
			String[] credentials = httpAuthStore.getCredentials(host, realm);
			if (credentials != null && (allowInsecureHttpAuth || (url != null && url.startsWith("https:"))))
				handler.proceed(credentials[0], credentials[1]);
			else
				handler.cancel();
		}
	}

	/**
	 * Answers a confirm dialog with the first result a confirm listener returns: true confirms,
	 * anything else cancels.
	 */
	private class ConfirmAnswer implements ObjectModel.ResponseListener<Object> {
		final WebChromeClientInterface.JsResult result;
		boolean answered = false;

		ConfirmAnswer(WebChromeClientInterface.JsResult result) {
			this.result = result;
		}

		@Override
		public void onResult(final Object value) {
			answer(Boolean.TRUE.equals(value));
		}

		@Override
		public void onError(Exception e) {
			answer(false);
		}

		private synchronized void answer(final boolean confirmed) {
			if (answered)
				return;
			answered = true;
			uiThread.run(new Runnable() {
				@Override
				public void run() {
					if (confirmed)
						result.confirm();
					else
						result.cancel();
				}
			});
		}
	}

	/**
	 * Everything but console logging, progress, custom views and confirm listeners keeps the
	 * platform defaults.
	 */
	private class KioskWebChromeClient implements WebChromeClientInterface {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.logConsoleMessage(Log.Facility.kioskAndroid, 0, consoleMessage, includeJavaTraces);
			return true;
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		}

		@Override
		public void onProgressChanged(WebViewInterface view, int newProgress) {
			sendCallbacks(pageProgressListeners, newProgress);
		}

		/**
		 * Without confirm listeners the view shows its own dialog. With them, each listener gets
		 * the URL and the message, and its return value answers the dialog.
		 */
		@Override
		public boolean onJsConfirm(WebViewInterface view, String url, String message, JsResult result) {
			ConfirmAnswer answer = new ConfirmAnswer(result);
			boolean asked = false;
			for (ObjectModelListener listener : confirmListeners) {
				ObjectModel target = app.getObjectModel(listener.getContextID());
				if (target != null) {
					target.sendCallback(listener.getCallbackHandle(), answer, url, message);
					asked = true;
				}
			}
			return asked;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			sendCallbacks(showCustomViewListeners);
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			sendCallbacks(showCustomViewListeners);
		}

		@Override
		public void onHideCustomView() {
			sendCallbacks(hideCustomViewListeners);
		}

		@Override
		public boolean onJsTimeout() {
			return true;
		}

		@Override
		public void onCloseWindow(WebViewInterface window) {
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			return null;
		}

		@Override
		public View getVideoLoadingProgressView() {
			return null;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
			uploadFile.onReceiveValue(null);
		}

		@Override
		public boolean onJsAlert(WebViewInterface view, String url, String message, JsResult result) {
			return false;
		}

		@Override
		public boolean onJsPrompt(WebViewInterface view, String url, String message, String defaultValue, JsPromptResult result) {
			return false;
		}

		@Override
		public boolean onJsBeforeUnload(WebViewInterface view, String url, String message, JsResult result) {
			return false;
		}

		@Override
		public void onRequestFocus(WebViewInterface view) {
		}

		@Override
		public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(quota);
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long currentQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(currentQuota);
		}

		@Override
		public void setupAutoFill(Message msg) {
		}

		@Override
		public void getVisitedHistory(ValueCallback<String[]> callback) {
		}

		@Override
		public boolean onCreateWindow(WebViewInterface view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			return false;
		}

		@Override
		public void onReceivedTitle(WebViewInterface view, String title) {
		}

		@Override
		public void onReceivedIcon(WebViewInterface view, Bitmap icon) {
		}

		@Override
		public void onReceivedTouchIconUrl(WebViewInterface view, String url, boolean precomposed) {
		}
	}
}
