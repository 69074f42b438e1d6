/*
 * Binds one web view's script to the host. The constructor builds a child injector, takes a fresh
 * context ID, creates every script-callable module through it and registers each one with RPC.
 * Script calls enter through InternalObjectModel.invokeHostRpc, which hands the payload to RPC.
 * Host-to-script traffic goes out as javascript: URLs built by sendCallback, fireJavaScriptEvent
 * and executeScript, each loaded only if the web view's controller allows scripting for its URL at
 * that moment. dispose tears the modules down once, and its flag also silences later events.
 */
package com.lanraria.objectmodel.core;

import android.app.Application;
import android.webkit.JavascriptInterface;

import com.google.inject.Injector;
import com.lanraria.apps.App;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.events.JavaScriptEventObject;
import com.lanraria.json.Serializer;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.ActivityTracker;
import com.lanraria.objectmodel.Crypto;
import com.lanraria.objectmodel.License;
import com.lanraria.objectmodel.Log;
import com.lanraria.objectmodel.Maintenance;
import com.lanraria.objectmodel.Printing;
import com.lanraria.objectmodel.SiteCaster;
import com.lanraria.objectmodel.LanraRia;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.Viewer;
import com.lanraria.objectmodel.apps.Apps;
import com.lanraria.objectmodel.apps.current.Current;
import com.lanraria.objectmodel.apps.current.Status;
import com.lanraria.objectmodel.io.FileSystem;
import com.lanraria.objectmodel.io.Zip;
import com.lanraria.objectmodel.network.Ajax;
import com.lanraria.objectmodel.network.FileDownload;
import com.lanraria.objectmodel.services.Node;
import com.lanraria.objectmodel.siteRemote.Blackboard;
import com.lanraria.objectmodel.siteRemote.Events;
import com.lanraria.objectmodel.siteRemote.FileSync;
import com.lanraria.objectmodel.siteRemote.Registration;
import com.lanraria.objectmodel.siteRemote.ScriptJob;
import com.lanraria.objectmodel.siteRemote.Vnc;
import com.lanraria.objectmodel.system.Audio;
import com.lanraria.objectmodel.system.Battery;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.objectmodel.system.Keyboard;
import com.lanraria.objectmodel.system.Network;
import com.lanraria.objectmodel.system.Power;
import com.lanraria.objectmodel.system.Progress;
import com.lanraria.objectmodel.system.android.Broadcast;
import com.lanraria.objectmodel.system.android.Window;
import com.lanraria.objectmodel.text.Utf8Encoding;
import com.lanraria.objectmodel.ui.SystemDialog;
import com.lanraria.objectmodel.ui.View;
import com.lanraria.objectmodel.ui.views.TextInput;
import com.lanraria.objectmodel.ui.views.Video;
import com.lanraria.objectmodel.ui.views.Web;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.GlobalRPCResponseEvent;
import com.lanraria.rpc.RPC;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ObjectModel {
	
	/**
	 * Filled in by whoever signals it, with result on success and error on failure;
	 * waitForResponse reads both after waking.
	 */
	public class Response<T> {
		Exception error;
		T result;
	}
	
	/**
	 * Waits up to timeoutMs on the handle's monitor, then prefers result over error. If result is
	 * set it is returned; if only error is set it is thrown; if neither is set, for example when
	 * 5000 ms pass with no notify on a 5000 ms timeout, it throws TimeoutException. A null result
	 * with no error also counts as a timeout, and Object.wait treats 0 as no limit.
	 */
	private static <T> T waitForResponse(Response<T> waitHandle, int timeoutMs) throws InterruptedException, TimeoutException, Exception {
		synchronized(waitHandle) {
			waitHandle.wait(timeoutMs);
		}
		
		if(waitHandle.result != null)
			return waitHandle.result;
		
		if(waitHandle.error != null)
			throw waitHandle.error;
		
		throw new TimeoutException();
	}
	
	final UIThread uiThread;
	Runnable onDestroyListener;
	/**
	 * Result listeners keyed by callback handle, stored by sendCallback and dropped by
	 * removeCallbackResultListener.
	 */
	Map<Integer, ResponseListener<?>> callbacksByHandle = new HashMap<Integer, ResponseListener<?>>();
	
	App app;
	ViewManager viewManager;
	Injector injector;
	RPC rpc;
	GlobalRPCHandler globalRPCHandler;
	ResourceManager resourceManager;
	ObjectModelViews views;
	WebViewInterface webView;
	final int contextID;
	
	final InternalObjectModel internalObjectModel;
	
	/**
	 * Set once by dispose; it makes later dispose calls return at once and makes
	 * fireJavaScriptEvent drop events.
	 */
	boolean disposing = false;
	/**
	 * Modules that implement Disposable, kept in registration order, which is also the order in
	 * which dispose calls them.
	 */
	List<Disposable> disposableModules = new LinkedList<Disposable>();
	SiteCaster siteCaster;
	
	public ObjectModel(
			UIThread uiThread,
			App app,
			ViewManager viewManager,
			Injector injector,
			UniqueId uniqueId,
			WebViewInterface webView) {
		this.uiThread = uiThread;
		this.app = app;
		this.viewManager = viewManager;
		this.injector = injector.createChildInjector(new ObjectModelModule(this));
		this.rpc = this.injector.getInstance(RPC.class);
		this.globalRPCHandler = this.injector.getInstance(GlobalRPCHandler.class);
		this.resourceManager = this.injector.getInstance(ResourceManager.class);
		this.views = this.injector.getInstance(ObjectModelViews.class);
		this.webView = webView;

		// Each object model draws the next value from the shared UniqueId, and Invoke uses this ID
		// to pick its target model.
		this.contextID = uniqueId.next();
		
		registerModule(LanraRia.class);
		registerModule(Viewer.class);
		registerModule(Broadcast.class);
		registerModule(Window.class);
		registerModule(Apps.class);
		registerModule(Current.class);
		registerModule(Status.class);
		registerModule(Battery.class);
		registerModule(Power.class);
		registerModule(Progress.class);
		registerModule(Keyboard.class);
		registerModule(Network.class);
		registerModule(Printing.class);
		registerModule(Invoke.class);
		registerModule(Utf8Encoding.class);
		registerModule(ActivityTracker.class);
		registerModule(Crypto.class);
		registerModule(Log.class);
		registerModule(UniqueId.class);
		registerModule(Maintenance.class);
		registerModule(FileSystem.class);
		registerModule(Zip.class);
		registerModule(Ajax.class);
		registerModule(com.lanraria.objectmodel.system.Apps.class);
		registerModule(Audio.class);
		registerModule(Environment.class);
		registerModule(View.class);
		registerModule(SystemDialog.class);
		registerModule(Video.class);
		registerModule(TextInput.class);
		registerModule(Web.class);
		registerModule(com.lanraria.objectmodel.system.System.class);
		registerModule(Registration.class);
		registerModule(Blackboard.class);
		registerModule(Events.class);
		registerModule(ScriptJob.class);
		registerModule(Vnc.class);
		registerModule(License.class);
		registerModule(FileDownload.class);
		registerModule(FileSync.class);
		registerModule(com.lanraria.objectmodel.system.Process.class);
		registerModule(Node.class);
		// SiteCaster reads the boards of the application's blackboard, which remote management
		// opens; without it there is nothing to read.
		BlackboardManagerInterface blackboardManager = ((LanraRiaApplication) this.injector.getInstance(Application.class)).blackboardManager;
		if(blackboardManager != null) {
			siteCaster = new SiteCaster(blackboardManager);
			rpc.registerCallableInstance(siteCaster);
		}

		// Created after the modules; getJavascriptInterface returns this object, and its
		// getContextID reports the same ID.
		internalObjectModel = new InternalObjectModel();
		
		// Responses to global RPC messages become script events, which fireJavaScriptEvent drops
		// once disposing is set.
		globalRPCHandler.setOnResponseReceivedListener(new GlobalRPCHandler.OnResponseReceivedListener() {
			
			@Override
			public void onReceived(int messageId, String jsonResponse) {
				fireJavaScriptEvent(new GlobalRPCResponseEvent(ObjectModel.this, messageId, jsonResponse));
			}
		});
	}
	
	public int getContextID() {
		return contextID;
	}

	public void setOnDestroyListener(Runnable onDestroyListener) {
		this.onDestroyListener = onDestroyListener;
	}
	
	<T> T registerModule(Class<T> moduleClass) {
		// Each module comes from the child injector, so it can receive this object model and the
		// per-model singletons by injection; the instance is returned for callers that need it.
		T module = injector.getInstance(moduleClass);
		if(module instanceof Disposable)
			disposableModules.add((Disposable) module);
		rpc.registerCallableInstance(module);
		return module;
	}
	
	/**
	 * Order matters: the destroy listener runs first, then views and resources are cleared,
	 * modules are disposed, the site caster is closed and the global RPC handler is disposed last.
	 */
	public void dispose() {
		if(disposing)
			return;
		disposing = true;
		
		if(onDestroyListener != null)
			onDestroyListener.run();
		
		clearResources();
		
		for(Disposable d : disposableModules)
			d.dispose();
		if(siteCaster != null)
			siteCaster.close();
		
		globalRPCHandler.dispose();
	}
	
	/**
	 * Builds a LanraRia event URL and loads it on the UI thread, but only if the controller
	 * allows script for the page's current URL.
	 */
	private void fireJavaScriptEvent(JavaScriptEventObject e) {
		try {
			// Checked before the URL is built, so events raised during or after dispose are
			// dropped silently.
			if(disposing)
				return;
			final String url = e.getEventUrl("LanraRia");
			try {
				uiThread.run(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The scripting check runs on the UI thread at delivery time, so it
							// applies to whatever page is loaded then, not when the event was
							// raised.
							if(webView.getController().isScriptingAllowed(webView.getUrl())) webView.loadUrl(url);
						} catch(NullPointerException ex) {
							android.util.Log.e("ObjectModel", "Delivering event failed badly: " + url);
						}
					}
				});
			} catch(NullPointerException ex) {
				android.util.Log.e("ObjectModel", "Delivering event failed badly: " + url);
			}
		} catch(JSONException ex) {
			android.util.Log.e("ObjectModel", String.format("Script event failed: %s", ex.getMessage()), ex);
		}
	}
	
	public void clearResources() {
		// getAll returns a copy, so the view set can change while this loop removes each view from
		// the ViewManager.
		for(int id : views.getAll())
			viewManager.remove(id);
		resourceManager.destroyAll();
	}
	
	public ObjectModelInterface getJavascriptInterface() {
		return internalObjectModel;
	}
	
	public void removeCallbackResultListener(int handle) {
		// Unlike sendCallback, this loads the unregister script on the calling thread, and it
		// removes the Java listener even when scripting is not allowed.
		if(webView.getController().isScriptingAllowed(webView.getUrl())) webView.loadUrl(String.format(
				"javascript:_lanraRia.unregisterCallback(%s);", 
				handle));
		callbacksByHandle.remove(handle);
	}
	
	private class InternalObjectModel implements ObjectModelInterface {
		
		@Override
		@JavascriptInterface
		@org.chromium.content.browser.JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public String invokeHostRpc(String payload) {
			// Any exception from RPC is logged together with the payload, and the script receives
			// null instead of a result.
			String result = null;
			try {
				result = rpc.invoke(payload);
			} catch (Exception e) {
				android.util.Log.e(com.lanraria.util.Log.Facility.kioskAndroid, String.format("RPC failed: %s\n\n%s", payload, e.getMessage()), e);
			}
			return result;
		}
		
		@Override
		@JavascriptInterface
		@org.chromium.content.browser.JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public int getContextID() {
			return contextID;
		}
	}
	
	public interface ResponseListener<T> {
		void onResult(T value);
		void onError(Exception e);
	}
	
	/**
	 * The listener is stored before serialization. For handle 7 with params "a" and 2, the list
	 * [7, "a", 2] is serialized and passed to objectModelCallback.apply, so the handle arrives as
	 * the first argument.
	 */
	public void sendCallback(final int handle, ResponseListener<?> resultListener, Object... params) {
		if(resultListener != null)
			callbacksByHandle.put(handle, resultListener);
		
		String jsonParams;
		try {
			List<Object> p = new ArrayList<Object>(params.length+1);
			p.add(handle);
			p.addAll(Arrays.asList(params));
			jsonParams = Serializer.Serialize(p);
		} catch (JSONException e) {
			android.util.Log.e("ObjecModel", "e");
			// When serialization fails, the listener, if any, gets the exception and no script is
			// loaded.
			if(resultListener != null)
				resultListener.onError(e);
			return;
		} catch (IllegalAccessException e) {
			android.util.Log.e("ObjecModel", "e");
			if(resultListener != null)
				resultListener.onError(e);
			return;
		}

		StringBuilder builder = new StringBuilder();
		builder.append("javascript:");
		// With a listener, the callback runs inside a function that captures its return value as
		// JSON, or the thrown exception as JSON, and reports both with the handle to
		// dispatchHostCallbackResult; without a listener the callback is called bare and its
		// result is ignored.
		if(resultListener != null) {
			builder.append("(function () {");
			builder.append("var errorString = '';");
			builder.append("try {");
			builder.append(" var retObj = ");
			appendCallback(jsonParams, builder);
			builder.append(";");
			builder.append(" var resultString = JSON.stringify(retObj);");
			builder.append("} catch (ex) {");
			builder.append(" errorString = JSON.stringify(ex);");
			builder.append("}");
			builder.append("_lanraRia.dispatchHostCallbackResult(");
			builder.append(handle);
			builder.append(" , resultString, errorString)}());");
		} else
			appendCallback(jsonParams, builder);
		final String url = builder.toString();
		// Posted to the UI thread, where the scripting check and the load happen; a
		// NullPointerException there is logged instead of propagating.
		uiThread.run(new Runnable() {
			
			@Override
			public void run() {
				try{if(webView.getController().isScriptingAllowed(webView.getUrl())) webView.loadUrl(url);} catch(NullPointerException e) {android.util.Log.e(com.lanraria.util.Log.Facility.kioskAndroid, "javascript callback failed: " + url + ", exception: " + e.toString());}
			}
		});
	}
	
	private void appendCallback(String jsonParams, StringBuilder builder) {
		builder.append("_lanraRia.objectModelCallback.apply(_lanraRia, ");
		builder.append(jsonParams);
		builder.append(");");
	}
	
	/**
	 * Serializes each parameter on its own; a null array yields an empty list.
	 */
	private List<String> getJSONParams(Object[] params) throws JSONException, IllegalAccessException {
		List<String> result = new ArrayList<String>();
		if(params == null)
			return result;
		for(Object p : params)
			result.add(Serializer.Serialize(p));
		return result;
	}
	
	public void executeScript(String script) {
		// Posted through the web view's own View rather than uiThread, with the scripting check
		// made when the runnable runs.
		webView.getView().post(new Runnable() {
			
			@Override
			public void run() {
				if(webView.getController().isScriptingAllowed(webView.getUrl())) webView.loadUrl(String.format("javascript:%s", script));
			}
		});
	}

	public WebViewInterface getWebView() {
		return webView;
	}
	
	public class StringWrapper {
		public String Value = "";
	}
}
