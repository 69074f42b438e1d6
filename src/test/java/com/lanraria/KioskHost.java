package com.lanraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.lanraria.android.lite.R;
import com.lanraria.browser.ProtectedActivityBase;
import com.lanraria.browser.WatchDogManager;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.objectmodel.core.ObjectModelInterface;
import com.lanraria.ui.view.web.KioskWebViewImpl;
import com.lanraria.watchdog.WatchDogService;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays Android's part for the kiosk under Robolectric: starts the activities and services the
 * app asks for, hands results back to the caller, binds the watchdog, and answers the system
 * screens the setup sends the user to (usage access, write settings, permissions, overlays,
 * device admin consent, device password) by granting what they ask for. The user's own choice in
 * the app's dialogs comes from the given answer.
 */
public class KioskHost {

	/**
	 * The user's choice in a dialog of the app: the button to press, or null to leave it open.
	 */
	public interface User {
		Integer answer(Activity activity, Dialog dialog);
	}

	/** Presses the positive button of every dialog, after reading a list to its end. */
	public static final User AGREES = new User() {
		@Override
		public Integer answer(Activity activity, Dialog dialog) {
			return DialogInterface.BUTTON_POSITIVE;
		}
	};

	private final Application app = RuntimeEnvironment.getApplication();
	private final PrintStream out;
	private final User user;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> requests = new HashMap<ActivityController<? extends Activity>, ShadowActivity.IntentForResult>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<Dialog> answered = new ArrayList<Dialog>();
	private final List<ShadowActivity.PermissionsRequest> permissionRequests = new ArrayList<ShadowActivity.PermissionsRequest>();
	private Activity described;
	/** The renderer's script thread, which runs page scripts' calls into the app and what the app posts back to it. */
	private HandlerThread scriptThread;

	public KioskHost(PrintStream out, User user) {
		this.out = out;
		this.user = user;
		// Robolectric's clock starts at boot; the kiosk starts on a device that has been up a while.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// The watchdog runs in a service the kiosk binds; the system hands it the service's binder.
		ServiceController<WatchDogService> watchdog = Robolectric.buildService(WatchDogService.class).create();
		services.put(WatchDogService.class, watchdog);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WatchDogService.class), watchdog.get().onBind(new Intent()));
		// A device with memory to spare and auto-rotation on.
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 2L << 30;
		memory.availMem = 1L << 30;
		memory.threshold = 64L << 20;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		// The device's settings app offers the screens the setup sends the user to.
		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
		for (String action : new String[] { Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_MANAGE_WRITE_SETTINGS,
				Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_WIFI_SETTINGS }) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("package");
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
		}
	}

	/**
	 * Starts the app the way the launcher does.
	 */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		out.println("launcher: " + intent.getComponent().getClassName());
		return start(intent, null);
	}

	/**
	 * Starts an activity as the system does for the given intent (HOME, VIEW, a command...).
	 */
	public Activity startActivity(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return start(new Intent(intent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name)), null);
	}

	/**
	 * The device as the setup leaves it: the kiosk is the enabled home screen and owns the device.
	 */
	public void setUpDevice() {
		ComponentName admin = new ComponentName(app, DeviceAdmin.Receiver.class);
		DevicePolicyManager policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(policyManager).setActiveAdmin(admin);
		shadowOf(policyManager).setDeviceOwner(admin);
		app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, LanraRiaActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/**
	 * Lets the app and the host run until the condition holds (or the time is up).
	 */
	public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline) {
			step();
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	public <T extends Activity> T runUntilTop(final Class<T> type, long timeoutMs) throws Exception {
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.isInstance(top());
			}
		}, timeoutMs);
		return type.isInstance(top()) ? type.cast(top()) : null;
	}

	private void step() {
		// While one of its activities runs, the app has a task (the watchdog looks for it).
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setAppTasks(stack.isEmpty() ? Collections.<ActivityManager.AppTask>emptyList()
				: Collections.singletonList(ShadowAppTask.newInstance()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		startRequestedServices();
		stopRequestedServices();
		startRequestedActivities();
		finishActivities();
		describeTop();
		answerPermissionRequest();
		answerDialogs();
	}

	private void startRequestedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null || !component.getPackageName().equals(app.getPackageName()))
				continue;
			try {
				Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> service = services.get(type);
				if (service == null) {
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
					// A started service is bound without being created again (by its own intent: the
					// host's default binding stays the watchdog's).
					IBinder binder = service.get().onBind(intent);
					if (binder != null)
						shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
				}
				service.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void stopRequestedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(classOf(intent.getComponent()));
			if (service != null)
				service.destroy();
		}
	}

	private static Class<?> classOf(ComponentName component) {
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startRequestedActivities() {
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
			started.add(next);
		shadowOf(app).clearNextStartedActivities();
		Collections.reverse(started);
		for (ShadowActivity.IntentForResult request : started) {
			Intent intent = request.intent;
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (info != null && info.activityInfo.packageName.equals(app.getPackageName()))
					component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
			if (component != null && component.getPackageName().equals(app.getPackageName()))
				start(new Intent(intent).setComponent(component), request);
			else
				systemScreen(request);
		}
	}

	private Activity start(Intent intent, ShadowActivity.IntentForResult request) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// A singleTask activity that runs already gets the intent as a new one.
			for (ActivityController<? extends Activity> running : stack) {
				if (running.get().getClass() == type && !running.get().isFinishing()) {
					out.println("new intent for " + type.getSimpleName() + ": " + intent);
					running.newIntent(intent);
					return running.get();
				}
			}
			if (!stack.isEmpty() && !stack.peek().get().isFinishing())
				stack.peek().pause().stop();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.push(controller);
			if (request != null && request.requestCode >= 0)
				requests.put(controller, request);
			controller.setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Activities that finished leave the stack; a caller waiting for a result gets it and comes
	 * back to the front.
	 */
	private void finishActivities() {
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(stack)) {
			Activity activity = controller.get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = stack.peek() == controller;
			stack.remove(controller);
			ShadowActivity.IntentForResult request = requests.remove(controller);
			if (!activity.isDestroyed())
				controller.pause().stop().destroy();
			out.println("closed: " + activity.getClass().getSimpleName());
			if (stack.isEmpty() || !wasTop)
				continue;
			ActivityController<? extends Activity> caller = stack.peek();
			if (request != null)
				shadowOf(caller.get()).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			if (!caller.get().isFinishing())
				caller.restart().resume();
		}
	}

	/**
	 * The system's own screens: each grants what it is for and answers the caller.
	 */
	private void systemScreen(ShadowActivity.IntentForResult request) {
		String action = request.intent.getAction();
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action))
			return; // the permission dialog, answered below
		out.println("system screen: " + action);
		int result = Activity.RESULT_OK;
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(action))
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		else if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(action))
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action))
			ShadowSettings.setCanDrawOverlays(true);
		else if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(action))
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
					.setActiveAdmin(new ComponentName(app, DeviceAdmin.Receiver.class));
		else if (DevicePolicyManager.ACTION_SET_NEW_PASSWORD.equals(action)) {
			shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActivePasswordSufficient(true);
		} else
			result = Activity.RESULT_CANCELED;
		if (request.requestCode >= 0 && !stack.isEmpty()) {
			ActivityController<? extends Activity> caller = stack.peek();
			caller.pause();
			shadowOf(caller.get()).receiveResult(request.intent, result, null);
			caller.resume();
		}
	}

	/**
	 * The system's permission dialog grants every permission asked for.
	 */
	private void answerPermissionRequest() {
		Activity activity = top();
		if (activity == null)
			return;
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || permissionRequests.contains(request))
			return;
		permissionRequests.add(request);
		out.println("system permission dialog: grants " + String.join(", ", request.requestedPermissions));
		shadowOf(app).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		ActivityController<? extends Activity> controller = stack.peek();
		controller.pause().resume();
	}

	private void answerDialogs() {
		// A copy: answering a dialog may show the next one.
		for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
			if (!dialog.isShowing() || answered.contains(dialog))
				continue;
			describe(dialog);
			Integer button = user.answer(top(), dialog);
			if (button == null || !(dialog instanceof AlertDialog))
				continue;
			Button view = ((AlertDialog) dialog).getButton(button);
			readToEnd(dialog.getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).idle();
			if (view == null || !view.isEnabled())
				continue;
			answered.add(dialog);
			out.println("  user presses: " + view.getText());
			view.performClick();
		}
	}

	/**
	 * The user scrolls every list of the dialog to its last line.
	 */
	private static void readToEnd(View view) {
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			if (list.getAdapter() != null && list.getAdapter().getCount() > 0)
				list.setSelection(list.getAdapter().getCount() - 1);
			list.layout(0, 0, 1080, 20000);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				readToEnd(((ViewGroup) view).getChildAt(i));
	}

	private void describeTop() {
		Activity activity = top();
		if (activity == null || activity == described || activity.getWindow() == null)
			return;
		described = activity;
		describe(activity);
	}

	public void describe(Activity activity) {
		out.println("screen: " + activity.getClass().getSimpleName());
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		for (String text : texts)
			out.println("  shows: " + text);
	}

	private void describe(Dialog dialog) {
		List<String> texts = new ArrayList<String>();
		collectTexts(dialog.getWindow().getDecorView(), texts);
		out.println("  dialog: " + String.join(" | ", texts));
	}

	/**
	 * The visible texts, and for a web view the page it shows.
	 */
	public static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView)
			texts.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * Makes a call the way the page in the web view does: through the JavaScript interface the
	 * kiosk registered on it, from the web view's own script thread. Returns the JSON answer.
	 */
	public String callFromPage(WebView webView, final String request) throws Exception {
		final ObjectModelInterface bridge = (ObjectModelInterface) shadowOf(webView).getJavascriptInterface(KioskWebViewImpl.JAVASCRIPT_INTERFACE_NAME);
		final String[] response = new String[1];
		final Thread scriptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				response[0] = bridge.invokeHostRpc(request);
			}
		}, "JavaBridge");
		scriptThread.start();
		runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !scriptThread.isAlive();
			}
		}, 10000);
		out.println("page calls " + request + " -> " + response[0]);
		return response[0];
	}

	/**
	 * Plays the renderer for the hidden page the kiosk's watchdog manager loads: the page finishes
	 * loading, and the script the app then loads ("javascript:object.method();") calls the object
	 * the app registered, on the renderer's script thread.
	 */
	public void loadWatchdogBridge(Activity kiosk) throws Exception {
		Field manager = ProtectedActivityBase.class.getDeclaredField("watchDogConnection");
		Field view = WatchDogManager.class.getDeclaredField("webView");
		manager.setAccessible(true);
		view.setAccessible(true);
		WebView bridge = (WebView) view.get(manager.get(kiosk));
		shadowOf(bridge).getWebViewClient().onPageFinished(bridge, shadowOf(bridge).getLastLoadedUrl());
		String script = shadowOf(bridge).getLastLoadedUrl();
		Matcher call = Pattern.compile("javascript:(\\w+)\\.(\\w+)\\(\\);").matcher(script);
		if (!call.matches())
			throw new IllegalStateException("no script call: " + script);
		final Object target = shadowOf(bridge).getJavascriptInterface(call.group(1));
		final Method method = target.getClass().getMethod(call.group(2));
		method.setAccessible(true);
		if (scriptThread == null) {
			scriptThread = new HandlerThread("JavaBridge");
			scriptThread.start();
		}
		new Handler(scriptThread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					method.invoke(target);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		out.println("bridge page runs " + script);
	}

	/**
	 * The renderer hangs: its script thread runs nothing more.
	 */
	public void hangRenderer() {
		scriptThread.quit();
	}

	/**
	 * The service of this type the host runs for the app, or null.
	 */
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> service = services.get(type);
		return service == null ? null : type.cast(service.get());
	}

	/**
	 * Starts the kiosk as the home screen of the set-up device (what a test prepares must be in
	 * place before) and waits for its root app's page, page(kiosk).
	 */
	public LanraRiaActivity startHome() throws Exception {
		setUpDevice();
		final LanraRiaActivity kiosk = (LanraRiaActivity) startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		runUntil(() -> page(kiosk) != null, 20000);
		return kiosk;
	}

	/**
	 * The root app's page in the kiosk's app area, or null.
	 */
	public static WebView page(Activity kiosk) {
		return findWebView(kiosk.findViewById(R.id.app_root));
	}

	/**
	 * The web view the kiosk shows in its app area.
	 */
	public static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Waits for the background work the app started, so nothing of this run reaches the next one.
	 */
	public void shutDown() throws InterruptedException {
		// The kiosk learns that the watchdog is gone, as when the watchdog's process ends.
		for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections()))
			if (connection.getClass().getEnclosingClass() == WatchDogManager.class)
				connection.onServiceDisconnected(new ComponentName(app, WatchDogService.class));
		// The app's activities end with it, so none of them hears what a later run posts.
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller == stack.peek() && !controller.get().isFinishing())
				controller.pause().stop();
			if (!controller.get().isDestroyed())
				controller.destroy();
		}
		stack.clear();
		((LanraRiaApplication) app).getExecutor().shutdownNow();
		((LanraRiaApplication) app).getExecutor().awaitTermination(10, TimeUnit.SECONDS);
		// The services stop.
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
		services.clear();
		if (scriptThread != null)
			scriptThread.quit();
	}

	/**
	 * One gesture that touches the four corners of the activity's gesture overlay.
	 */
	public static void touchFourCorners(Activity activity) {
		View overlay = activity.getWindow().getDecorView().findViewWithTag("gesture_overlay");
		float w = overlay.getWidth(), h = overlay.getHeight();
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w - 1, 1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, h - 1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w - 1, h - 1, 0));
	}
}
