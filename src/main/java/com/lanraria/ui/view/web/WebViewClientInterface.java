package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

/**
 * Engine-neutral version of the platform web view client. Callbacks receive WebViewInterface
 * instead of android.webkit.WebView; WebViewClient is the default implementation.
 */
public interface WebViewClientInterface {
	public boolean shouldOverrideUrlLoading(WebViewInterface view, String url);
	public void onPageStarted(WebViewInterface view, String url, Bitmap favicon);
	public void onPageFinished(WebViewInterface view, String url);
	public void onLoadResource(WebViewInterface view, String url);
	public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url);
	@Deprecated
	public void onTooManyRedirects(WebViewInterface view, Message cancelMsg, Message continueMsg);
	public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl);
	public void onFormResubmission(WebViewInterface view, Message dontResend, Message resend);
	public void doUpdateVisitedHistory(WebViewInterface view, String url, boolean isReload);
	public void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error);
	public void onReceivedHttpAuthRequest(WebViewInterface view, HttpAuthHandlerInterface handler, String host, String realm);
	public boolean shouldOverrideKeyEvent(WebViewInterface view, KeyEvent event);
	public void onUnhandledKeyEvent(WebViewInterface view, KeyEvent event);
	public void onScaleChanged(WebViewInterface view, float oldScale, float newScale);
	public void onReceivedLoginRequest(WebViewInterface view, String realm, String account, String args);
}
