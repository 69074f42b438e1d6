package com.lanraria.ui.view.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.google.inject.Injector;
import com.lanraria.apps.App;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppFactory;
import com.lanraria.apps.AppInfo;
import com.lanraria.browser.urlrules.UrlRule;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.objectmodel.core.ObjectModelInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * An app is opened as the kiosk opens one; its web view, built by WebViewFactory, is the one
 * tested.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskWebViewImplTest {

	static class TestAppInfo extends AppInfo {
		TestAppInfo() {
			guid = "6D3F0E62-8B0C-4C5E-9E0D-3C1A2B4D5E6F";
			name = "test";
			baseUri = Uri.parse("file:///android_asset/apps/test");
			startupUrl = "index.html";
			engine = "";
		}
	}

	WebViewInterface webView;
	KioskWebView controller;
	String page;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
		Injector injector = RoboGuice.getInjector(activity);
		injector.getInstance(ActivityProvider.class).attach(activity);
		AppInfo info = new TestAppInfo();
		App app = injector.getInstance(AppFactory.class).create(info, new AppConfig("", "", info, false, ""));
		webView = app.getObjectModels().iterator().next().getWebView();
		controller = webView.getController();
		page = shadowOf((WebView) webView).getLastLoadedUrl();
	}

	/**
	 * Settings still loading on the application's executor would write into the next test's files.
	 */
	@After
	public void tearDown() throws Exception {
		ScheduledExecutorService executor = ((LanraRiaApplication) RuntimeEnvironment.getApplication()).getExecutor();
		executor.shutdown();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}

	private static List<UrlRule> rules(String... json) throws Exception {
		List<UrlRule> rules = new ArrayList<UrlRule>();
		for (String rule : json)
			rules.add(new UrlRule(new JSONObject(rule)));
		return rules;
	}

	@Test
	public void pageCallThroughJavascriptInterfaceIsAnsweredByObjectModel() throws Exception {
		ObjectModelInterface bridge = (ObjectModelInterface) shadowOf((WebView) webView).getJavascriptInterface(KioskWebViewImpl.JAVASCRIPT_INTERFACE_NAME);

		JSONObject response = new JSONObject(bridge.invokeHostRpc("{\"id\":7,\"method\":\"ui.view.current\",\"params\":[]}"));

		assertEquals(7, response.getInt("id"));
		// The web view is the app's first view.
		assertEquals(1, response.getInt("result"));
	}

	@Test
	public void firstMatchingUrlRuleDecides() throws Exception {
		controller.setUrlFilter(rules("{pattern:'https://*.example.com/*',allow:true}", "{pattern:'*example*',allow:false}"));

		assertTrue(controller.isUrlAccessAllowed("https://www.EXAMPLE.com/a", true));
		assertFalse(controller.isUrlAccessAllowed("http://www.example.com/a", true));
		assertTrue(controller.isUrlAccessAllowed("http://other.org/", true));
		assertTrue(controller.isUrlAccessAllowed("http://www.example.com/a.png", false));
		controller.setFilterExternalResources(true);
		assertFalse(controller.isUrlAccessAllowed("http://www.example.com/a.png", false));
	}

	@Test
	public void deniedNavigationIsNotLoaded() throws Exception {
		controller.setUrlFilter(rules("{pattern:'http://blocked.example/*',allow:false}"));

		controller.navigate("blocked.example/x", true);
		assertEquals(page, shadowOf((WebView) webView).getLastLoadedUrl());

		controller.navigate("open.example/x", true);
		assertEquals("http://open.example/x", shadowOf((WebView) webView).getLastLoadedUrl());
	}

	@Test
	public void scriptFilterKeepsCallbacksFromDeniedPages() throws Exception {
		controller.setScriptFilter(rules("{pattern:'file:*',allow:false}"));
		controller.getObjectModel().sendCallback(3, null);
		assertEquals(page, shadowOf((WebView) webView).getLastLoadedUrl());

		controller.setScriptFilter(rules("{pattern:'file:*',allow:true}"));
		controller.getObjectModel().sendCallback(3, null);
		assertTrue(shadowOf((WebView) webView).getLastLoadedUrl().startsWith("javascript:_lanraRia.objectModelCallback"));
	}

	@Test
	public void certificateErrorProceedsOnlyOnWhitelistedSites() throws Exception {
		controller.setCertificateWhitelist(rules("{pattern:'https://intranet.example/*',allow:true}"));

		assertEquals("proceed", answerCertificateError("https://intranet.example/a"));
		assertEquals("cancel", answerCertificateError("https://other.example/"));
	}

	private String answerCertificateError(String url) {
		final String[] answer = new String[1];
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				answer[0] = "proceed";
			}

			@Override
			public void cancel() {
				answer[0] = "cancel";
			}
		};
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), url);
		shadowOf((WebView) webView).getWebViewClient().onReceivedSslError((WebView) webView, handler, error);
		return answer[0];
	}
}
