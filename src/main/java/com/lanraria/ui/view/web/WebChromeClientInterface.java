package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

/**
 * Engine-neutral version of the platform chrome client. Callbacks receive WebViewInterface instead
 * of android.webkit.WebView, so one client can serve any view implementation. Boolean results
 * follow the platform rule: true means the client handles the event itself, and false lets the
 * view apply its default behaviour. The overloads marked deprecated mirror older platform
 * callbacks and exist next to their replacements, so implementations must accept calls to either
 * one.
 */
public interface WebChromeClientInterface {
	/**
	 * For every dialog a client handles, exactly one of confirm or cancel must be called. The page
	 * script waits for that answer.
	 */
	public interface JsResult {
		/**
		 * Handle a confirmation response from the user.
		 */
		public void confirm();

		/**
		 * Handle the result if the user cancelled the dialog.
		 */
		public void cancel();
	}

	/**
	 * Result passed to {@link #onJsPrompt} as the {@code result} parameter.
	 */
	public interface JsPromptResult extends JsResult {
		/**
		 * Handle a prompt response from the user.
		 *
		 * @param result
		 *            The string the user has entered
		 */
		public void confirm(String result);
	}

	/**
	 * Callback interface for custom view displays.
	 */
	public interface CustomViewCallback {
		/**
		 * Invoked when the host application dismisses a custom view.
		 */
		public void onCustomViewHidden();
	}

	/**
	 * Tell the client that a JavaScript execution timeout has occurred.
	 */
	public boolean onJsTimeout();

	/**
	 * Tell the client that the user has requested this WebViewInterface to be closed (e.g. may be
	 * triggered by a javascript 'close()' request).
	 * @param window The WebViewInterface that needs to be closed.
	 */
	public void onCloseWindow(WebViewInterface window);

	/**
	 * Returns the bitmap used in place of the video element while it loads
	 * and after it has played.
	 */
	public Bitmap getDefaultVideoPoster();

	/**
	 * Returns the view shown while a video is loading.
	 */
	public View getVideoLoadingProgressView();

	/**
	 *
	 * Tell the host application the current progress of loading a page.
	 * @param view The WebViewInterface that initiated the callback.
	 * @param newProgress Current page loading progress, represented
	 *                      by an integer between 0 and 100.
	 */
	public void onProgressChanged(WebViewInterface view, int newProgress);

	/**
	 * Ask the host application for the Geolocation permission of an origin.
	 *
	 * @param origin  The origin of the Geolocation permission state being asked for.
	 * @param callback The callback interface used to set the permission state for the origin.
	 */
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

	/**
     * Notify the host application that a request for Geolocation permissions,
     * made with a previous call to onGeolocationPermissionsShowPrompt() has been canceled.
     * Any related UI should therefore be hidden.
     */
	public void onGeolocationPermissionsHidePrompt();

	/**
	 * Open a file chooser.
	 * <p>This is called by WebViewInterface to present a file upload control in the HTML
	 * (&lt;input type=&quot;file&quot;&gt;). After making file selection, the
	 * file chooser should use the provided {@code uploadFile}
	 * {@code ValueCallback} to return the file URI.
	 * @param uploadFile A synchronous {@link android.webkit.ValueCallback <Uri>} to receive the selected file Uri.
	 * @param acceptType A hint of the type of file to be uploaded, could be like 'image/*', etc.
	 * @param capture A hint of how the file should be captured. Could be "camera", "filesystem", etc.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture);

	/**
	 * Display a javascript alert dialog.
	 * @param view The WebViewInterface that initiated the callback.
	 * @param url The url of the page requesting the dialog.
	 * @param message Message to be displayed in the window.
	 * @param result A JsResult to confirm that the user hit enter.
	 * @return boolean Whether the client will handle the alert dialog.
	 */
	public boolean onJsAlert(WebViewInterface view, String url, String message, JsResult result);

    /**
     * Display a javascript confirm dialog.
     * <p>
     * When handling onjsconfirm, you should use techniques that do not block the UI thread.
     * Instead, you should handle the JavaScript in an asynchronous method, such as using
     * AlertDialog.Builder.show(), then have it cancel the prompt or accept the prompt. Blocking
     * the UI thread may result in ANR errors.
     *
     * @param view The WebViewInterface that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result A JsResult used to send the user's response to
     *    javascript.
     *
     * @return True if the event was handled by the client.
     */
	public boolean onJsConfirm(WebViewInterface view, String url, String message, JsResult result);

    /**
     * Display a javascript prompt dialog.
     * <p>
     * When handling onjsprompt, you should use techniques that do not block the UI thread.
     * Instead, you should handle the JavaScript in an asynchronous method, such as using
     * AlertDialog.Builder.show(), then have it cancel the prompt or accept the prompt. Blocking
     * the UI thread may result in ANR errors.
     *
     * @param view The WebViewInterface that initiated the callback.
     * @param url The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param defaultValue The dialog's default value
     * @param result A JsPromptResult used to send the user's reponse to
     *                 javascript.
     * @return True if the event was handled by the client.
     */
	public boolean onJsPrompt(WebViewInterface view, String url, String message, String defaultValue, JsPromptResult result);

    /**
     * Display a dialog for a beforeunload message.
     *
     * @param view The WebViewInterface that initiated the callback.
     * @param url The URL of the page requesting this dialog.
     * @param message Message to be displayed in the window.
     * @param result A JsResult used to send the user's response to javascript.
     *
     * @return True if the client will proceed or cancel the dialog.
     */
	public boolean onJsBeforeUnload(WebViewInterface view, String url, String message, JsResult result);

    /**
     * Report a JavaScript console message to the host application.
     *
     * @param consoleMessage Console message type.
     */
	public boolean onConsoleMessage(ConsoleMessage consoleMessage);

	/**
	 * Request display and focus for the given WebViewInterface.
	 */
	public void onRequestFocus(WebViewInterface view);

    /**
     * Callback for the JavaScript layer requesting more database quota.
     */
	@Deprecated
	public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater);

	/**
	 * Callback for JavaScript layer requesting for the application cache to be resized.
	 * @param requiredStorage Required application cache size in bytes
	 * @param currentQuota Current application cache quota in bytes
	 * @param quotaUpdater The callback to QuotaUpdater
	 */
	@Deprecated
	public void onReachedMaxAppCacheSize(long requiredStorage, long currentQuota, WebStorage.QuotaUpdater quotaUpdater);
	
    /**
     * Notify the host application to setup Autofill passwords
     */
	public void setupAutoFill(Message msg);

	/**
	 * Notify the host application to update its visited links database
	 */
	public void getVisitedHistory(ValueCallback<String[]> callback);
		
	/**
	 * Request the host application to create a new window.
	 */
	public boolean onCreateWindow(WebViewInterface view, boolean isDialog, boolean isUserGesture, Message resultMsg);
	
    /**
     * Notify the host application of a change in the document title.
     */
	public void onReceivedTitle(WebViewInterface view, String title);

    /**
     * Notify the host application of a new favicon.
     */
	public void onReceivedIcon(WebViewInterface view, Bitmap icon);

    /**
     * Notify the host application of the url for an apple-touch-icon.
     */
	public void onReceivedTouchIconUrl(WebViewInterface view, String url, boolean precomposed);

	
    /**
     * Notify the host application that content has entered full screen mode.
     * @param view is the View object to be shown.
     * @param callback invoked to notify the client that it should dismiss the custom view.
     */
	public void onShowCustomView(View view, CustomViewCallback callback);

	/**
	 * Notify the host application that the custom view has been dismissed.
	 */
	public void onHideCustomView();
	
    /**
     * Notify the host application that content has entered fullscreen mode.
     * Any application using this callback is responsible for hiding the system
     * UI, e.g. status bar, etc., when the view is shown and restoring the UI
     * state when the custom view is removed.
     * @deprecated This method is replaced by
     *  {@link #onShowCustomView(View, CustomViewCallback) onShowCustomView(View, CustomViewCallback)}.
     * @param view is the View object to be shown.
     * @param requestedOrientation The initial orientation for the custom view 
     * which is requested by the HTML.
     * @param callback is the callback object to use by the application
     * to notify the WebViewInterface when the custom view is dismissed.
     */
	@Deprecated
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback);
		
    /**
     * Report a JavaScript console message to the host application.
     *
     * @param message The console message text
     * @param lineNumber The line number the message originated from
     * @param sourceID The source the message originated from
     * @deprecated Use {@link #onConsoleMessage(ConsoleMessage)} instead.
     */
	@Deprecated
	public void onConsoleMessage(String message, int lineNumber, String sourceID);

}
