package com.lanraria.ui.view.web;

/**
 * Answer to an HTTP authentication request: proceed with credentials, or cancel.
 */
public interface HttpAuthHandlerInterface {
	public void proceed(String username, String password);
	public void cancel();
}
