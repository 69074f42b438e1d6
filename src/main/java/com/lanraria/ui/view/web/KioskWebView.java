/*
 * Declares the controller contract for a kiosk web view: navigation and history, printing,
 * lockdown, deletion of private data, and filtering of URLs, scripts, content categories and
 * certificates through lists of UrlRule. Listener registration uses a pair of integer IDs, an
 * object ID and a listener object ID, which ties page, download, custom view and security
 * callbacks to objects in the ObjectModel returned by getObjectModel.
 * WebViewInterface.getController returns the implementation for a given view.
 */
package com.lanraria.ui.view.web;

import com.lanraria.browser.urlrules.UrlRule;
import com.lanraria.objectmodel.core.ObjectModel;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface KioskWebView {
	/**
	 * The two flags choose separately whether cookies and history are removed.
	 */
	public void deletePrivateData(boolean cookies, boolean history);
	public void lockdown();
	public void releaseLockdown();
	public void remove();
	public int print(String printerName);
	public void goBack();
	public void goForward();
	public boolean canGoBack();
	public boolean canGoForward();
	public String getLastPageStartedUrl();
	public void navigate(String url, boolean isNewWindow);
	public void setCertificateWhitelist(List<UrlRule> certificateWhitelist);
	public List<UrlRule> getCertificateWhitelist();
	/**
	 * Reading or changing content filter categories can fail with IOException, so callers must
	 * handle it.
	 */
	public void setContentFilterCategories(Set<String> filterCategories) throws IOException;
	public Set<String> getContentFilterCategories() throws IOException;
	public void setContentFilterMechanisms(String[] mechanisms);
	public String[] getContentFilterMechanisms();
	public void setScriptFilter(List<UrlRule> filter);
	public List<UrlRule> getScriptFilter();
	public void setUrlFilter(List<UrlRule> filter);
	public List<UrlRule> getUrlFilter();
	/**
	 * Receives whether the URL is a main-frame load along with the URL, so main-frame loads can be
	 * told apart from embedded resources.
	 */
	public boolean isUrlAccessAllowed(String url, boolean isMainFrame);
	public boolean isScriptingAllowed(String requestUrl);
	public boolean getFilterExternalResources();
	public void setFilterExternalResources(boolean isFilterExternalResources);
	public ObjectModel getObjectModel();
	public String guessUrl(String url);
	public void setUrl(String url);
	/**
	 * Each register method has a matching unregister taking the same two IDs, so removal must use
	 * the values given at registration.
	 */
	public void registerConfirmListener(int objectId, int listenerObjectId);
	public void unregisterConfirmListener(int objectId, int listenerObjectId);
	public void registerErrorListener(int objectId, int listenerObjectId);
	public void unregisterErrorListener(int objectId, int listenerObjectId);
	public void unregisterPageBlockedListener(int objectId, int listenerObjectId);
	public void registerPageBlockedListener(int objectId, int listenerObjectId);
	public void unregisterPageFinishedListener(int objectId, int listenerObjectId);
	public void registerPageFinishedListener(int objectId, int listenerObjectId);
	public void unregisterPageProgressListener(int objectId, int listenerObjectId);
	public void registerPageProgressListener(int objectId, int listenerObjectId);
	public void unregisterPageStartedListener(int objectId, int listenerObjectId);
	public void registerPageStartedListener(int objectId, int listenerObjectId);
	public void unregisterHideCustomViewListener(int objectId, int listenerId);
	public void registerHideCustomViewListener(int objectId, int listenerId);
	public void unregisterShowCustomViewListener(int objectId, int listenerId);
	public void registerShowCustomViewListener(int objectId, int listenerId);
	public void unregisterDownloadStartListener(int objectId, int listenerId);
	public void registerDownloadStartListener(int objectId, int listenerId);
	/**
	 * Receives the list to search plus the same object and listener ID pair used by the register
	 * and unregister methods.
	 */
	public ObjectModelListener findObjectModelListener(List<ObjectModelListener> listenerList, int objectId, int listenerId);
	public void unregisterPageSecurityChangedListener(int objectId, int listenerObjectId);
	public void registerPageSecurityChangedListener(int objectId, int listenerObjectId);
}
