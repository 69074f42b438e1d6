package com.lanraria.ui.view.web;

/**
 * Answer to a certificate error: exactly one of proceed or cancel must be called.
 */
public interface SslErrorHandlerInterface {
	public void proceed();
	public void cancel();
}
