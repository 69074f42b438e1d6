/*
 * Turns an event into a javascript: URL that calls a handler named on plus getName() under a given
 * object path, passing getParams() as JSON literals. The call runs only if that handler exists as
 * a function when the URL is evaluated.
 */
package com.lanraria.events;

import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JavaScriptEventObject extends EventObject {

	private static final long serialVersionUID = 4046256956135957067L;

	public JavaScriptEventObject(Object source) {
		super(source);
	}

	public String getEventUrl(String javascriptPath) throws JSONException {

		List<Object> p = getParams();

		StringBuilder b = new StringBuilder();
		b.append(javascriptPath);
		// An empty path yields a bare global name such as onReady, while a path of app or app.
		// both yield app.onReady.
		if (!javascriptPath.isEmpty() && !javascriptPath.endsWith(".")) {
			b.append(".");
		}
		b.append("on");
		b.append(getName());

		StringBuilder result = new StringBuilder();
		// The typeof check sits in try/catch so that a missing object along the path leaves _sk
		// false instead of throwing in the page.
		result.append("javascript: var _sk = false; try { _sk = typeof ");
		result.append(b);
		result.append(" === 'function'; } catch (e) { } if (_sk) { delete _sk;");
		result.append(b);
		result.append('(');

		// Parameters are joined with comma-space; an empty list gives a call with no arguments,
		// e.g. app.onReady().
		for (int i = 0; i < p.size(); i++) {
			result.append(toJson(p.get(i)));

			if (i + 1 < p.size()) {
				result.append(", ");
			}
		}
		result.append("); }");
		return result.toString();
	}

	/**
	 * Strings are quoted and escaped, numbers use the JSON number form, and both Java null and
	 * JSONObject.NULL become null; any other type, such as Boolean, throws JSONException, which
	 * aborts getEventUrl.
	 */
	private String toJson(Object value) throws JSONException {
		String jsonValue = null;
		if (value instanceof JSONObject) {
			jsonValue = ((JSONObject) value).toString();
		} else if (value instanceof JSONArray) {
			jsonValue = ((JSONArray) value).toString();
		} else if (value instanceof String) {
			jsonValue = JSONObject.quote((String) value);
		} else if (value instanceof Number) {
			jsonValue = JSONObject.numberToString((Number) value);
		} else if (value == null || value == JSONObject.NULL) {
			jsonValue = JSONObject.NULL.toString();
		} else {
			throw new JSONException("JSON param type not supported");
		}

		return jsonValue;
	}

	public abstract String getName();

	public abstract List<Object> getParams();
}
