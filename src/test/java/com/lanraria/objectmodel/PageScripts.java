package com.lanraria.objectmodel;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view keeps only the last URL it loaded; this one also keeps every script the
 * host sent into the page (callbacks and events arrive as javascript: URLs).
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
	static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("javascript:"))
			sent.add(url);
	}
}
