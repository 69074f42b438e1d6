/*
 * Exposes native Android text fields to an RPC-driven object model. create inflates a field, adds
 * its id to the object model's view set, and wires text-change, focus and editor-action events to
 * listener lists. Every other RPC method looks the field up by id through the view manager; if the
 * id no longer resolves, it does nothing or returns a default ("", false or 0). The four listener
 * lists are shared by every field this instance creates. Each entry pairs a callback handle with a
 * view id, and an event reaches only the entries whose id matches the field that fired it.
 */
package com.lanraria.objectmodel.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.ObjectModelListener;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("ui.views.textInput")
public class TextInput {

	/**
	 * The contextID stored in each entry is compared with the id of the field that fires, so
	 * callers must register with the id returned by create.
	 */
	List<ObjectModelListener> submitListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> blurListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> focusListeners = new ArrayList<ObjectModelListener>();
	List<ObjectModelListener> textChangedListeners = new ArrayList<ObjectModelListener>();
	
	ViewManager viewManager;
	TextInputViewFactory textInputViewFactory;
	ObjectModelViews views;
	ObjectModel creatorObjectModel;
	App app;
	Context context;
	UIThread uiThread;
	ContextProvider contextProvider;
	InputMethodManager inputMethodManager;
	
	
	/**
	 * The InputMethodManager is fetched once here and reused by the focus handler and by setText.
	 */
	@Inject
	public TextInput(ContextProvider contextProvider, App app, ObjectModelViews views, ViewManager viewManager, ObjectModel creatorObjectModel, UIThread uiThread) {
		this.viewManager = viewManager;
		this.textInputViewFactory = new TextInputViewFactory(viewManager, contextProvider);
		this.creatorObjectModel = creatorObjectModel;
		this.views = views;
		this.app = app;
		this.context = contextProvider.getContext();
		this.uiThread = uiThread;
		this.contextProvider = contextProvider;
		this.inputMethodManager = (InputMethodManager)contextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@MethodRunOnUIThread
	@RPCMethod("create")
	public int create() {
		// The factory assigns the new id and builds the view, and findView below relies on the
		// view already being registered under that id.
		final int id = textInputViewFactory.create();
		
		views.add(id);
		
		final EditText editText = (EditText) viewManager.findView(id);
		// Selecting all on focus means the first keystroke after focusing replaces the whole
		// existing text.
		editText.setSelectAllOnFocus(true); 
		
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The full current text is sent as the single callback argument, not the changed
				// range described by start, before and count.
				invokeObjectModelListeners(textChangedListeners, id, editText.getText().toString());

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the soft keyboard before notifying focus listeners; losing
				// focus hides it by window token and then notifies blur listeners.
				if (hasFocus) {
					inputMethodManager.showSoftInput(v, 0);
					invokeObjectModelListeners(focusListeners, id);
				} else {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					invokeObjectModelListeners(blurListeners, id);
				}
			}
		});
		
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Every editor action reaches this handler, whether Go, Search, Next or a hardware
				// Enter key event, and each fires submit listeners with the current text. The
				// clearFocus that follows fires the blur branch above, so blur listeners always
				// run after submit listeners. Returning true consumes the action, so the IME's
				// default step, such as moving to the next field, does not happen.
				invokeObjectModelListeners(submitListeners, id, editText.getText().toString());
				editText.clearFocus();
               
				return true;
			}
		});
		
		return id;
	}
	
	
	
	@MethodRunOnUIThread
	@RPCMethod("type")
	public void setType(int textInputViewId, String type) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return;
		
		// Matching ignores case, and every other string, including "text", takes the last branch.
		// A null type throws before any branch runs.
		if (type.equalsIgnoreCase("url")) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			editText.setImeOptions(EditorInfo.IME_ACTION_GO);
		} else if (type.equalsIgnoreCase("search")) {
		    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
	}
	
	@MethodRunOnUIThread
	@RPCMethod("type")
	public String getType(int textInputViewId) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);

		if (editText == null)
			return "";

		String type = "text";
		
		// Reverses the mapping in setType using only the variation bits. URI maps to "url". Web
		// edit text maps to "search" when the IME action is exactly IME_ACTION_SEARCH, and to
		// "text" otherwise. Any other variation, such as one set by the layout, also gives "text".
		switch(editText.getInputType() & InputType.TYPE_MASK_VARIATION) {
		case InputType.TYPE_TEXT_VARIATION_URI:
			type = "url";
			break;
		case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
			type = editText.getImeOptions() == EditorInfo.IME_ACTION_SEARCH ? "search" : "text";
			break;
		}
	
		return type;
	}
	
	
	@MethodRunOnUIThread
	@RPCMethod("hint")
	public String getHint(int textInputViewId) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return "";
		
		return editText.getHint().toString();
	}
	
	@MethodRunOnUIThread
	@RPCMethod("hint")
	public void setHint(int textInputViewId, String hint) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return;
		
		editText.setHint(hint);
	}

	
	@MethodRunOnUIThread
	@RPCMethod("text")
	public String getText(int textInputViewId) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return "";
		
		return editText.getText().toString();
	}
	
	@MethodRunOnUIThread
	@RPCMethod("text")
	public void setText(int textInputViewId, String text) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return;
		
		editText.setText(text);
		// Restarting input makes the IME drop any composing state that belonged to the replaced
		// text.
		inputMethodManager.restartInput(editText);
	}
	
	
	@MethodRunOnUIThread
	@RPCMethod("textColor")
	public void setTextColor(int textInputViewId, String textColor) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return;
		
		// Color.parseColor accepts #RRGGBB, #AARRGGBB or a known colour name, and throws
		// IllegalArgumentException for any other string. The same rule applies to the two colour
		// setters below.
		editText.setTextColor(Color.parseColor(textColor));
	
	}
	
	@MethodRunOnUIThread
	@RPCMethod("highlightColor")
	public void setHighlightColor(int textInputViewId, String highlightColor) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return;
		
		editText.setHighlightColor(Color.parseColor(highlightColor));
	
	}
	
	@MethodRunOnUIThread
	@RPCMethod("backgroundColor")
	public void setBackgroundColor(int textInputViewId, String backgroundColor) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText == null)
			return;
		
		editText.setBackgroundColor(Color.parseColor(backgroundColor));
	
	}
	
	@MethodRunOnUIThread
	@RPCMethod("hasFocus")
	public boolean hasFocus(int textInputViewId) {
	
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText != null)
			return editText.hasFocus();
		else
			return false;
	}
	
	@MethodRunOnUIThread
	@RPCMethod("setSelection")
	public void setSelection(int textInputViewId, int start, int stop) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		if (editText != null)
			editText.setSelection(start, stop);
	}
	
	@MethodRunOnUIThread
	@RPCMethod("selectAll")
	public void selectAll(int textInputViewId) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		if (editText != null)
			editText.selectAll();
	}
	
	
	@MethodRunOnUIThread
	@RPCMethod("requestFocus")
	public boolean requestFocus(int textInputViewId) {
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		if (editText != null)
			return editText.requestFocus();
		
		return false;
	}
	
	@MethodRunOnUIThread
	@RPCMethod("clearFocus")
	public void clearFocus(int textInputViewId) {
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		if (editText != null)
			editText.clearFocus();
	}
	
	@MethodRunOnUIThread
	@RPCMethod("textSize")
	public void setTextSize(int textInputViewId, float size) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText != null)
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	@MethodRunOnUIThread
	@RPCMethod("textSize")
	public float getTextSize(int textInputViewId) {
		
		EditText editText = (EditText)viewManager.findView(textInputViewId);
		
		if (editText != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// getTextSize returns pixels, so dividing by densityDpi/160 gives dip again. For
			// example, 16 dip on a 240 dpi screen is 24 px, and 24 / 1.5 = 16.
			return editText.getTextSize() / (metrics.densityDpi / 160.0f);
		}
		
		return 0;
	}
	
	
	/**
	 * A listener matches only when both the handle and the id are equal. If no entry matches, this
	 * throws instead of returning null, so unregistering a pair that was never registered raises
	 * IllegalArgumentException.
	 */
	private ObjectModelListener findObjectModelListener(List<ObjectModelListener> list, int callbackHandle, int contextID) {
		for (ObjectModelListener listener : list) {
			if (listener.getCallbackHandle() == callbackHandle && listener.getContextID() == contextID)
				return listener;
		}

		throw new IllegalArgumentException("findObjectModelListener: could not find listener.");
	}
	
	
	/**
	 * Params carries the text for text-change and submit events and is empty for focus and blur
	 * events.
	 */
	private void invokeObjectModelListeners(List<ObjectModelListener> listeners, int textInputViewId, Object... params) {
		for (ObjectModelListener listener : listeners) {
			if (listener.getContextID() != textInputViewId)
				continue;
				
			creatorObjectModel.sendCallback(listener.getCallbackHandle(), null, params);
		}
	}
	
	/**
	 * Registration does not check for duplicates. A pair added twice fires twice, and each
	 * unregister call removes only one entry.
	 */
	public void registerSubmitListener(int callbackHandle, int contextID) {
		submitListeners.add(new ObjectModelListener(callbackHandle, contextID));
	}
	
	public void unregisterSubmitListener(int callbackHandle, int contextID) {
		submitListeners.remove(findObjectModelListener(submitListeners, callbackHandle, contextID));
	}
	
	public void registerBlurListener(int callbackHandle, int contextID) {
		blurListeners.add(new ObjectModelListener(callbackHandle, contextID));
	}
	
	public void unregisterBlurListener(int callbackHandle, int contextID) {
		blurListeners.remove(findObjectModelListener(blurListeners, callbackHandle, contextID));
	}
	
	public void registerFocusListener(int callbackHandle, int contextID) {
		focusListeners.add(new ObjectModelListener(callbackHandle, contextID));
	}
	
	public void unregisterFocusListener(int callbackHandle, int contextID) {
		focusListeners.remove(findObjectModelListener(focusListeners, callbackHandle, contextID));
	}
	
	public void registerTextChangedListener(int callbackHandle, int contextID) {
		textChangedListeners.add(new ObjectModelListener(callbackHandle, contextID));
	}
	
	public void unregisterTextChangedListener(int callbackHandle, int contextID) {
		textChangedListeners.remove(findObjectModelListener(textChangedListeners, callbackHandle, contextID));
	}
	
	/**
	 * Builds each field by inflating the edit_text layout with no root, so the parent argument is
	 * ignored.
	 */
	class TextInputViewFactory extends ViewFactory {

		private final ContextProvider contextProvider;
		
		public TextInputViewFactory(ViewManager viewManager, ContextProvider contextProvider) {
			super(viewManager);
			this.contextProvider = contextProvider;
		}

		@Override
		protected View createView(int viewId, ViewParent parent) {
			
			LayoutInflater inflater = (LayoutInflater) contextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			return inflater.inflate(R.layout.edit_text, null);
		}
	
	}

}
