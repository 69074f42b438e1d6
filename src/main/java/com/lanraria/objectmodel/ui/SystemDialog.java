/*
 * Shows alert-style dialogs as overlay windows for RPC callers under "ui.systemDialog". show
 * builds each dialog in a FrameLayout through AlertController, stores its DialogInterface in views
 * under an integer handle, and adds the layout to the WindowManager. Button clicks report the
 * pressed key through ObjectModel.sendCallback. close and dispose take dialogs down through that
 * DialogInterface, whose dismiss removes both the view and the map entry, and all access to views
 * and nextId happens while holding the views lock.
 */
package com.lanraria.objectmodel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.AlertController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("ui.systemDialog")
public class SystemDialog implements Disposable {
	ContextProvider contextProvider;
	WindowManager windowManager;
	/**
	 * Maps each handle to its live dialog; an entry exists from the end of show until its dismiss
	 * runs.
	 */
	HashMap<Integer, DialogInterface> views;
	ObjectModel objectModel;
	/**
	 * Incremented only inside synchronized(views), so concurrent show calls get distinct handles.
	 */
	int nextId = 0;
	
	@Inject
	public SystemDialog(ContextProvider contextProvider, ObjectModel objectModel, WindowManager windowManager) {
		this.contextProvider = contextProvider;
		this.windowManager = windowManager;
		this.objectModel = objectModel;
		this.views = new HashMap<>();		
	}
	
	@MethodRunOnUIThread
	@RPCMethod("show")
	public int show(JSONObject options, final int callback) {
		synchronized(views) {
			try {
				final int dialogId = nextId++;
				final Context context = contextProvider.getContext();
				final FrameLayout layout = new FrameLayout(context);	
				// Given to AlertController as the dialog's interface; cancel and dismiss both
				// remove the window and forget the handle.
				final DialogInterface dialogInterface = new DialogInterface() {
					@Override
					public void cancel() {
						dismiss();
					}
					@Override
					public void dismiss() {						
						// When dismiss is called from close or dispose, which already hold this
						// lock, taking it again succeeds because Java monitors are reentrant.
						synchronized(views) {
							windowManager.removeView(layout);
							views.remove(dialogId);						
						}
					}
				};
				final AlertController controller = new AlertController(context, dialogInterface, layout);	
				if (options.has("message")) {
					controller.setMessage(options.getString("message"));
				}
				if (options.has("title")) {
					controller.setTitle(options.getString("title"));
				}
				
				if (options.has("buttons")) {
					JSONObject buttons = options.getJSONObject("buttons");										
					// Only the keys "confirm", "deny" and "cancel" make buttons, mapped to
					// positive, negative and neutral, and any other key is skipped. For example,
					// {"confirm":"OK","deny":"No"} gives two buttons.
					for (Iterator<String> iterator = buttons.keys(); iterator.hasNext(); ) {
							final String key = iterator.next();
							int which;					
							if (key.equals("confirm")) {
								which = AlertDialog.BUTTON_POSITIVE;
							} else if (key.equals("deny")) {
								which = AlertDialog.BUTTON_NEGATIVE;
							} else if (key.equals("cancel")) {
								which = AlertDialog.BUTTON_NEUTRAL;
							} else {
								continue;
							}
							
							String buttonText = buttons.getString(key);
							controller.setButton(which, buttonText,new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The callback receives the JSON key, not the button text, so
									// pressing "OK" in the example above sends "confirm".
									objectModel.sendCallback(callback,  null, key);
								}
							}, null);
					}
				}
				
				controller.installContent();
				
				views.put(dialogId, dialogInterface);
				
				// The window is sized to wrap its content and is not focusable while watching
				// outside touches, so touches outside the dialog reach whatever lies beneath it;
				// the translucent pixel format allows transparent areas.
				windowManager.addView(layout, new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						// From API 26 an app's overlay window may only be of the overlay type.
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,													
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT));	
				
				return dialogId;
				
			} catch (JSONException e) {
				// A missing or mistyped option value ends in IllegalArgumentException. Because the
				// handle is stored only after all options are read, a failed show leaves no entry
				// behind.
				throw new IllegalArgumentException("options");
			}
        }

	}
	
	@MethodRunOnUIThread
	@RPCMethod("close")
	public void close(int handle) {
				synchronized(views) {
					// Unknown or already closed handles are ignored.
					if (views.containsKey(handle)) {
						DialogInterface dialogInterface = views.get(handle);
						dialogInterface.dismiss();
						// dismiss has already removed the entry, so this second remove finds
						// nothing.
						views.remove(handle);
					}
				}
	}

	
	@Override
	public void dispose() {
		synchronized(views) {			
			// dismiss() removes the dialog from views, so iterate over a copy
			for (DialogInterface dialog : new ArrayList<>(views.values())) {
				dialog.dismiss();
			}
			// Each dismiss has already removed its own entry; clear leaves the map empty in either
			// case.
			views.clear();
		}	
	}
}
