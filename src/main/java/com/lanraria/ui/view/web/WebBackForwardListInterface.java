package com.lanraria.ui.view.web;

/**
 * Engine-neutral copy of a view's history.
 */
public interface WebBackForwardListInterface {
	public WebHistoryItemInterface getCurrentItem();
	public int getCurrentIndex();
	public WebHistoryItemInterface getItemAtIndex(int index);
	public int getSize();
}
