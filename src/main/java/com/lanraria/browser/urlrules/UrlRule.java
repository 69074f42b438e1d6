package com.lanraria.browser.urlrules;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a URL filter, script filter or certificate whitelist, in JSON
 * {"pattern":"https://*.example.com/*","allow":true}. The pattern is matched against the whole URL,
 * ignoring letter case; "*" stands for any run of characters, every other character for itself.
 * Which rule of a list applies, and what allow means there, is up to the list's user
 * (KioskWebViewImpl).
 */
public class UrlRule {

	private final String pattern;
	private final boolean allow;
	private final Pattern regex;

	/**
	 * Both keys are required; a missing one throws JSONException.
	 */
	public UrlRule(JSONObject json) throws JSONException {
		this.pattern = json.getString("pattern");
		this.allow = json.getBoolean("allow");

		String[] parts = pattern.split("\\*", -1);
		StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++)
			regex.append(".*").append(Pattern.quote(parts[i]));
		this.regex = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public boolean matches(String url) {
		return url != null && regex.matcher(url).matches();
	}

	public boolean isAllowed() {
		return allow;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("pattern", pattern);
		json.put("allow", allow);
		return json;
	}
}
