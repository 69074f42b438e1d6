/*
 * Keeps a watchdog service started and bound. While bound, a background thread sends it a ping
 * each second, plus a heartbeat when startCounter reports started; the heartbeat goes through the
 * UI thread and then the handler given to setHandler. start2 starts and binds the service. stop
 * pauses it, unbinds and can also stop it, and onServiceDisconnected unbinds. bind, unbind and
 * stop change the flags and connection under lock, and the ping loop ends once connected clears or
 * connection changes. loadJsBridge creates a WebView that calls CoreThreadCall from JavaScript,
 * and setHandler destroys that WebView.
 */
package com.lanraria.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.lanraria.core.IWatchDogService;
import com.lanraria.core.StartCounter;
import com.lanraria.watchdog.WatchDogService;

/**
 * Starts, binds to and stops the watchdog service and sends it periodic heartbeats.
 */
public class WatchDogManager {
	
	WatchDogConnection connection = null;
	boolean bound = false;
	boolean connected = false;
	boolean running = false;
	
	final Object lock = new Object();
	Context context;
	IWatchDogService remoteService;
	private StartCounter startCounter;

	@Inject
	public WatchDogManager(Context context, StartCounter startCounter) {
		this.context = context;
		this.startCounter = startCounter;
	}
	
	private Handler handler;
	
	/**
	 * Keeps only the first non-null handler. Later calls keep the old one but still destroy any
	 * bridge WebView on its own thread.
	 */
	public void setHandler(Handler handler) {
		if (this.handler == null) {
			this.handler = handler;
		}
		
		if (webView != null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.destroy();
					webView = null;
				}
			});
		}
	}

	/**
	 * Loading about:blank fires onPageFinished, which then runs coreThreadCall.call() in the page.
	 */
	public void loadJsBridge() {
		webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new CoreThreadCall(this), "coreThreadCall");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// javascript hook into this application.
				webView.loadUrl("javascript:coreThreadCall.call();");
				super.onPageFinished(view, url);
			}
		});
		webView.loadUrl("about:blank");
	};
	
	private WebView webView;
	
	/**
	 * Because the service is started as well as bound, it keeps running after unbind until
	 * stop(true) calls stopService.
	 */
	public void start2(){		
		synchronized(lock){
			running = true;

			Intent intent = watchDogIntent();
			context.getApplicationContext().startService(intent);
			bind(intent, null);			
		}
	}
	
	private Intent watchDogIntent(){
		return new Intent(context, WatchDogService.class);
	}
	
	/**
	 * Pauses the service only when connected, since remoteService is set in onServiceConnected,
	 * and ignores RemoteException. Without force the service stays started and is only unbound.
	 */
	public void stop(boolean force) {
		synchronized(lock) {
			if(connected) {
				try { remoteService.pause(); } catch (RemoteException ex) { }
			}
			unbind();
			running = false;
	
			Intent watchdog = new Intent(context, WatchDogService.class);
			if(force) {
				Log.d("skreset", "stop watchdog service");
				context.stopService(watchdog);
			}
		}
	}
	
	/**
	 * BIND_ABOVE_CLIENT ranks the service above this app when processes are killed. bindFlags is
	 * static and mutable and is used by every bind.
	 */
	static int defaultFlags = Context.BIND_ABOVE_CLIENT;
	static int bindFlags = defaultFlags;
	
	/**
	 * Drops any earlier binding first, so at most one connection exists. If bindService returns
	 * false the callback runs at once, because onServiceConnected would never run it.
	 */
	private void bind(Intent intent, final Runnable callback) {
		synchronized(lock) {
			unbind();
			connection = new WatchDogConnection(callback);
			bound = context.bindService(intent, connection, bindFlags);
			if (callback != null && !bound) {
				callback.run();
			}
		}
	}
	
	/**
	 * Does nothing unless bound. Clearing connection also ends the ping loop, which checks
	 * connection identity.
	 */
	public void unbind() {
		synchronized(lock) {
			if(bound) {
				context.unbindService(connection);
				bound = false;
				connected = false;
				connection = null;
			}
		}
	}
	
	public void dispose() {
		synchronized(lock) {
			unbind();
		}
	}
	
	
	class WatchDogConnection implements ServiceConnection {
		Runnable connectCallback;
		
		WatchDogConnection(Runnable callback) {
			connectCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			connected = true;
			remoteService = IWatchDogService.Stub.asInterface(service);
			// The callback runs at most once per connection, then is cleared.
			if (connectCallback != null) {
				connectCallback.run();
				connectCallback = null;
			}
			// Each connect starts its own loop thread, which stops once connected is false or
			// connection no longer refers to this object.
			new Thread(new Runnable() {
				@Override
				public void run() {

					while (connected && connection == WatchDogConnection.this) {

						IWatchDogService service = remoteService;
						try {
							if (service != null) {
								service.ping();
							}
						}
						catch (RemoteException ex) {
						}
						
						if (startCounter.isStarted()) {
							// Casts the context to Activity, so the injected context must be an
							// Activity whenever startCounter reports started.
							Activity activity = (Activity)context;
								activity.runOnUiThread(new Runnable() {
								@Override public void run() {
									if (WatchDogManager.this.handler != null) {
										WatchDogManager.this.handler.post(new Runnable() {
											@Override public void run() {
												IWatchDogService service = remoteService;
												try {
													if (service != null) {
														service.heartbeat();
													}
												}
												catch (RemoteException e) {
												}
											}
										});;
									}
								}});
						}							
			
						try {
							// With this pause, ping runs about once a second and at most one
							// heartbeat is queued per second.
							Thread.sleep(1000);
						}
						catch ( InterruptedException ex ) { }
					}
				}
			}).start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing connected and remoteService ends the ping loop at its next check; unbind
			// then releases the binding and nulls connection.
			connected = false;
			remoteService = null;
			unbind();			
		}
	}
}
