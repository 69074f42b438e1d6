package com.lanraria.objectmodel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.lanraria.KioskHost;
import com.lanraria.core.LanraRiaActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.annotation.Config;

/**
 * The kiosk as the start command reaches it, with the root app's page; a test makes the page's
 * calls and reads the callbacks the host sends back into it.
 */
@Config(shadows = PageScripts.class)
public abstract class KioskPage {
	private static final String CALLBACK = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, ";
	final ByteArrayOutputStream shown = new ByteArrayOutputStream();
	KioskHost host;
	LanraRiaActivity kiosk;
	WebView page;
	private int nextId = 1;

	@After
	public void shutDown() throws Exception {
		if (host != null)
			host.shutDown();
		PageScripts.sent.clear();
	}

	/** Starts the kiosk on first use, so a test can prepare the device before. */
	WebView page() throws Exception {
		if (page == null) {
			host = new KioskHost(new PrintStream(shown, true), KioskHost.AGREES);
			kiosk = host.startHome();
			page = KioskHost.page(kiosk);
			assertNotNull("no page in the kiosk; the host saw: " + shown, page);
		}
		return page;
	}

	/** The page's call; returns the whole answer {id, result, error}. */
	JSONObject answer(String method, Object... params) throws Exception {
		JSONObject request = new JSONObject().put("id", nextId++).put("method", method).put("params", new JSONArray(params));
		page();
		return new JSONObject(host.callFromPage(page, request.toString()));
	}

	/** The page's call; returns its result and fails on an error. */
	Object call(String method, Object... params) throws Exception {
		JSONObject answer = answer(method, params);
		assertTrue(method + ": " + answer, answer.isNull("error"));
		return answer.opt("result");
	}

	/** The params of the next callback the host sends the page for the handle. */
	JSONArray callback(final int handle) throws Exception {
		final JSONArray[] found = new JSONArray[1];
		host.runUntil(() -> {
			synchronized (PageScripts.sent) {
				for (String script : PageScripts.sent) {
					if (!script.startsWith(CALLBACK))
						continue;
					JSONArray params = new JSONArray(script.substring(CALLBACK.length(), script.length() - 2));
					if (params.getInt(0) == handle) {
						PageScripts.sent.remove(script);
						params.remove(0);
						found[0] = params;
						return true;
					}
				}
			}
			return false;
		}, 15000);
		assertNotNull("no callback " + handle, found[0]);
		return found[0];
	}
}
