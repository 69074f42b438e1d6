package com.lanraria.objectmodel.core;

/**
 * What a page reaches through the JavaScript interface of its web view.
 */
public interface ObjectModelInterface {
	/**
	 * Takes a JSON-RPC request {"id":..,"method":"<interface>.<method>","params":[..]} and returns
	 * the response {"id":..,"result":..,"error":..}.
	 */
	public String invokeHostRpc(String payload);

	public int getContextID();
}
