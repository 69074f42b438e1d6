package com.lanraria.ui.view;

/**
 * A view that releases what it holds when ViewManager takes it out of the layout.
 */
public interface Removable {
	public void remove();
}
