package com.lanraria.ui.view.web;

import com.lanraria.objectmodel.core.ObjectModel;

/**
 * A web view that a page created: it runs script in its own page and knows the object model of the
 * page that created it.
 */
public interface ChildWebViewInterface {
	public void executeScript(String script);
	public ObjectModel getCreator();
}
