package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanraria.KioskHost;
import com.lanraria.android.lite.R;
import com.lanraria.ui.view.video.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * The page's calls of ui.* and printing: native views over the page, the system dialog and
 * child browser views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PageScripts.class, PrintSpooler.class })
public class UiModulesTest extends KioskPage {

	@After
	public void emptySpooler() {
		PrintSpooler.jobs.clear();
	}

	@Test
	public void viewIsLaidOutAndFocused() throws Exception {
		int input = (Integer) call("ui.views.textInput.create");

		call("ui.view.left", input, 10);
		call("ui.view.width", input, 300);
		call("ui.view.focus", input);

		assertEquals(10, call("ui.view.left", input));
		assertEquals(300, call("ui.view.width", input));
		assertTrue(find(kiosk.getWindow().getDecorView(), EditText.class).hasFocus());
	}

	@Test
	public void textInputIsShownAndReportsTextAndSubmit() throws Exception {
		int input = (Integer) call("ui.views.textInput.create");
		call("ui.views.textInput.registerTextChangedListener", 51, input);
		call("ui.views.textInput.registerSubmitListener", 52, input);

		call("ui.views.textInput.text", input, "typed");

		assertEquals("typed", callback(51).getString(0));
		EditText shown = find(kiosk.getWindow().getDecorView(), EditText.class);
		assertEquals("typed", shown.getText().toString());
		shown.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("typed", callback(52).getString(0));
	}

	/**
	 * The system's part: the media player knows the file, and the surface comes up.
	 */
	@Test
	public void videoIsPreparedAndPlayed() throws Exception {
		Uri movie = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "movie.mp4"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), movie), new ShadowMediaPlayer.MediaInfo(5000, 0));
		int video = (Integer) call("ui.views.video.create");
		call("ui.views.video.registerPreloadedListener", 55, video);

		call("ui.views.video.path", video, movie.toString());
		SurfaceView surface = find(kiosk.getWindow().getDecorView(), VideoView.class);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());

		callback(55);
		call("ui.views.video.play", video);
		assertEquals(true, call("ui.views.video.isPlaying", video));
	}

	@Test
	public void systemDialogIsShownAndAnswered() throws Exception {
		call("ui.systemDialog.show", new JSONObject().put("title", "Question").put("message", "Go on?")
				.put("buttons", new JSONObject().put("confirm", "Yes").put("deny", "No")), 53);

		View dialog = null;
		for (View view : ((ShadowWindowManagerImpl) shadowOf(kiosk.getWindowManager())).getViews())
			if (view.findViewById(R.id.message) != null)
				dialog = view;
		List<String> texts = new ArrayList<String>();
		KioskHost.collectTexts(dialog, texts);
		assertTrue(texts.toString(), texts.contains("Go on?"));
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) dialog.getLayoutParams()).type);
		dialog.findViewById(R.id.button1).performClick();
		assertEquals("confirm", callback(53).getString(0));
	}

	@Test
	public void childWebViewIsNavigatedAndBlockedByItsUrlRule() throws Exception {
		int browser = (Integer) call("ui.views.web.create");
		call("ui.views.web.urlFilter", browser, new JSONArray().put(new JSONObject().put("pattern", "http://blocked.example/*").put("allow", false)));
		call("ui.views.web.registerPageBlockedListener", 54, browser);

		call("ui.views.web.navigate", browser, "open.example/start", true);
		call("ui.views.web.navigate", browser, "blocked.example/page", true);

		assertEquals("http://blocked.example/page", callback(54).getString(0));
		assertEquals("http://open.example/start", call("ui.views.web.url", browser));
		assertEquals(false, call("ui.views.web.isUrlAccessAllowed", browser, "http://blocked.example/other", true));
	}

	@Test
	public void printJobIsListed() throws Exception {
		int job = (Integer) call("ui.views.web.print", call("ui.view.current"), "page");

		assertEquals(new JSONArray().put(job).toString(), call("printing.printJobs").toString());
		assertEquals("page", ((JSONObject) call("printing.info", job)).getString("label"));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
