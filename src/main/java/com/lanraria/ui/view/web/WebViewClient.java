/*
 * Default WebViewClientInterface whose callbacks either do nothing or take the refusing choice: no
 * URL override, no request interception, and cancel for SSL errors, HTTP authentication, too many
 * redirects and form resubmission. Subclasses override only the callbacks they need and inherit
 * these defaults for the rest.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

public class WebViewClient implements WebViewClientInterface {

	public boolean shouldOverrideUrlLoading(WebViewInterface view, String url) {
		// Returning false leaves the view to load the URL itself.
		return false;
	}
	
	public void onPageStarted(WebViewInterface view, String url, Bitmap favicon) {

	} 
	
	public void onPageFinished(WebViewInterface view, String url) {

	}
	
	public void onLoadResource(WebViewInterface view, String url) {

	}

	public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url) {
		// Returning null lets the view fetch the resource normally.
		return null;
	}

	@Deprecated
	public void onTooManyRedirects(WebViewInterface view, android.os.Message cancelMsg, android.os.Message continueMsg) {
		// Sending cancelMsg stops the load instead of following more redirects.
		cancelMsg.sendToTarget();
	}

	/**
	 * Negative codes with the same values as the ERROR_ constants of android.webkit.WebViewClient,
	 * passed as errorCode to onReceivedError.
	 */
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_HOST_LOOKUP = -2;
	public static final int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
	public static final int ERROR_AUTHENTICATION = -4;
	public static final int ERROR_PROXY_AUTHENTICATION = -5;
	public static final int ERROR_CONNECT = -6;
	public static final int ERROR_IO = -7;
	public static final int ERROR_TIMEOUT = -8;
	public static final int ERROR_REDIRECT_LOOP = -9;
	public static final int ERROR_UNSUPPORTED_SCHEME = -10;
	public static final int ERROR_FAILED_SSL_HANDSHAKE = -11;
	public static final int ERROR_BAD_URL = -12;
	public static final int ERROR_FILE = -13;
	public static final int ERROR_FILE_NOT_FOUND = -14;
	public static final int ERROR_TOO_MANY_REQUESTS = -15;

	public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl) {
	}

	public void onFormResubmission(WebViewInterface view, final android.os.Message dontResend, final android.os.Message resend) {
		// Sending dontResend means form data is not posted a second time.
		dontResend.sendToTarget();
	}

	public void doUpdateVisitedHistory(WebViewInterface view, String url, boolean isReload) {
		
	}

	public void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error) {
		// Cancels through the handler instead of proceeding, so a page with a certificate error
		// does not load.
		handler.cancel();
	}

	public void onReceivedHttpAuthRequest(WebViewInterface view, HttpAuthHandlerInterface handler, String host, String realm) {
		// Cancels the authentication request, so no credentials are sent.
		handler.cancel();
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebViewInterface view, KeyEvent event) {
		return false;
	}

	@Override
	public void onUnhandledKeyEvent(WebViewInterface view, KeyEvent event) {

	}

	@Override
	public void onScaleChanged(WebViewInterface view, float oldScale, float newScale) {

	}

	public void onReceivedLoginRequest(WebViewInterface view, String realm, String account, String args) {
		
	}
}
