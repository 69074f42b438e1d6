package com.lanraria.ui.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Base of the factories for views that pages address by id. Subclasses build the view; create
 * places it in the view manager's root and registers it under a new id.
 */
public abstract class ViewFactory {

	protected ViewManager viewManager;

	public ViewFactory(ViewManager viewManager) {
		this.viewManager = viewManager;
	}

	/**
	 * Builds the view for the given id. parent is the root the view will be added to.
	 */
	protected abstract View createView(int id, ViewParent parent);

	/**
	 * Returns the new id, under which ViewManager.findView returns the created view.
	 */
	public int create() {
		int id = viewManager.nextId();
		View view = createView(id, viewManager.getRoot());
		viewManager.add(id, view);
		return id;
	}
}
