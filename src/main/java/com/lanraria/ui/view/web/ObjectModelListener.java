package com.lanraria.ui.view.web;

/**
 * A page's listener: the callback handle in the page and the context id of the object model that
 * delivers the callback there. Lists remove entries by instance.
 */
public class ObjectModelListener {

	private final int callbackHandle;
	private final int contextID;

	public ObjectModelListener(int callbackHandle, int contextID) {
		this.callbackHandle = callbackHandle;
		this.contextID = contextID;
	}

	public int getCallbackHandle() {
		return callbackHandle;
	}

	public int getContextID() {
		return contextID;
	}
}
