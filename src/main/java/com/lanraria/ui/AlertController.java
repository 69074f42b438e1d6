/*
 * Builds an alert dialog's content inside a given window from the alert_dialog layout. The setters
 * store the title, message, icon, buttons and an optional custom view, and installContent then
 * inflates the layout and shows or hides each panel from that state. setTitle, setMessage and
 * setIcon also update live views after installContent, while setView, setCustomTitle and setButton
 * only take effect if called before it. A button click sends a copy of that button's stored
 * Message and then queues a dismiss message on the dialog's handler, so a listener wrapped by
 * setButton runs before the dismiss.
 */
package com.lanraria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanraria.android.lite.R;

import java.lang.ref.WeakReference;

public class AlertController
{

	/**
	 * Bit flags recording which buttons have text, so setupButtons can tell when exactly one is
	 * shown.
	 */
	private static final int BIT_BUTTON_POSITIVE = 1;
	private static final int BIT_BUTTON_NEGATIVE = 2;
	private static final int BIT_BUTTON_NEUTRAL = 4;

	private Context context;
	private DialogInterface dialogInterface;
	private Handler handler;
	private View view;

	/**
	 * Used only when view is null; 0 means no layout resource.
	 */
	private int viewLayoutResId;
	private int viewPaddingLeft;
	private int viewPaddingTop;
	private int viewPaddingRight;
	private int viewPaddingBottom;
	private boolean viewHasPadding = false;

	private int iconId = 0;
	private Drawable iconDrawable;

	private View customTitleView;
	private CharSequence message;
	private CharSequence title;

	private CharSequence positiveButtonText;
	private Message positiveButtonMessage;
	private CharSequence negativeButtonText;
	private Message negativeButtonMessage;
	private CharSequence neutralButtonText;
	private Message neutralButtonMessage;

	private ScrollView scrollView;

	private ViewGroup window;
	private TextView messageView;
	private TextView titleView;
	private ImageView iconView;

	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;

	public AlertController(Context context, DialogInterface dialogInterface, ViewGroup window)
	{
		this.context = context;
		this.dialogInterface = dialogInterface;
		this.window = window;

		// DialogHandler reaches the dialog through a WeakReference and passes it to button
		// listeners.
		handler = new DialogHandler(dialogInterface);
	}

	public void installContent()
	{
		// The themed wrapper replaces context, so the custom layout inflated later in setupViews
		// uses the Holo theme too.
		context = new ContextThemeWrapper(context, android.R.style.Theme_Holo);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.alert_dialog, window);
		setupViews();
	}

	public void setTitle(CharSequence title)
	{
		this.title = title;
		// titleView is set only when installContent found a text title, so before that call, or on
		// a dialog installed without a title, the new title is only stored.
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	public void setCustomTitle(View customTitleView)
	{
		this.customTitleView = customTitleView;
	}

	public void setMessage(CharSequence message)
	{
		this.message = message;
		if (messageView != null)
		{
			messageView.setText(message);
		}
	}

	public void setView(int layoutResId)
	{
		// Each setView overload clears the other source, so the last call decides which custom
		// view setupViews uses.
		view = null;
		viewLayoutResId = layoutResId;
		viewHasPadding = false;
	}

	public void setView(View view)
	{
		this.view = view;
		viewLayoutResId = 0;
		viewHasPadding = false;
	}

	public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom)
	{
		this.view = view;
		viewLayoutResId = 0;
		viewHasPadding = true;
		viewPaddingLeft = viewSpacingLeft;
		viewPaddingTop = viewSpacingTop;
		viewPaddingRight = viewSpacingRight;
		viewPaddingBottom = viewSpacingBottom;
	}

	private void setupViews()
	{
		// Message, buttons and title each hide their own panel when empty; the custom panel and
		// the title divider are decided afterwards from the same state.
		LinearLayout contentPanel = (LinearLayout) window.findViewById(R.id.contentPanel);
		setupContentMessage(contentPanel);
		boolean hasButtons = setupButtons();

		LinearLayout topPanel = (LinearLayout) window.findViewById(R.id.topPanel);
		boolean hasTitle = setupTitle(topPanel);

		View buttonPanel = window.findViewById(R.id.buttonPanel);
		if (!hasButtons)
		{
			buttonPanel.setVisibility(View.GONE);
		}

		FrameLayout customPanel = (FrameLayout) window.findViewById(R.id.customPanel);

		View customView;
		if (view != null)
		{
			customView = view;
		}
		else if (viewLayoutResId != 0)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			// customPanel is passed as parent only for layout parameters and the view is not
			// attached, because it is added to the inner custom frame below.
			customView = inflater.inflate(viewLayoutResId, customPanel, false);
		}
		else
		{
			customView = null;
		}

		boolean hasCustomView = customView != null;
		if (hasCustomView)
		{
			FrameLayout custom = (FrameLayout) window.findViewById(R.id.custom);
			custom.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (viewHasPadding)
			{
				custom.setPadding(viewPaddingLeft, viewPaddingTop, viewPaddingRight, viewPaddingBottom);
			}
		}
		else
		{
			customPanel.setVisibility(View.GONE);
		}

		if (hasTitle)
		{
			View divider;
			// With a body below the title the lower divider is shown; a title-only dialog shows
			// the top divider instead.
			if (message != null || customView != null)
			{
				divider = window.findViewById(R.id.titleDivider);
			}
			else
			{
				divider = window.findViewById(R.id.titleDividerTop);
			}
			if (divider != null)
			{
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean setupTitle(LinearLayout topPanel)
	{
		boolean hasTitle = true;

		// A custom title replaces the whole title template and is inserted first in the top panel;
		// the icon and text title are then ignored.
		if (customTitleView != null)
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			topPanel.addView(customTitleView, 0, lp);

			View titleTemplate = window.findViewById(R.id.title_template);
			titleTemplate.setVisibility(View.GONE);
		}
		else
		{
			iconView = (ImageView) window.findViewById(R.id.icon);

			boolean hasTextTitle = !TextUtils.isEmpty(title);
			if (hasTextTitle)
			{
				titleView = (TextView) window.findViewById(R.id.alertTitle);
				titleView.setText(title);

				if (iconId != 0)
				{
					iconView.setImageResource(iconId);
				}
				else if (iconDrawable != null)
				{
					iconView.setImageDrawable(iconDrawable);
				}
				else
				{
					// With no icon, the title takes the icon's padding so its text keeps the same
					// inset once the icon is hidden.
					titleView.setPadding(iconView.getPaddingLeft(),
						iconView.getPaddingTop(),
						iconView.getPaddingRight(),
						iconView.getPaddingBottom());
					iconView.setVisibility(View.GONE);
				}
			}
			else
			{
				View titleTemplate = window.findViewById(R.id.title_template);
				titleTemplate.setVisibility(View.GONE);

				iconView.setVisibility(View.GONE);
				topPanel.setVisibility(View.GONE);
				// With neither a text title nor a custom title, the whole top panel is hidden,
				// which also keeps setupViews from showing a divider.
				hasTitle = false;
			}
		}

		return hasTitle;
	}

	private void setupContentMessage(LinearLayout contentPanel)
	{
		scrollView = (ScrollView) window.findViewById(R.id.scrollView);
		scrollView.setFocusable(false);

		messageView = (TextView) window.findViewById(R.id.message);
		if (messageView != null)
		{

			// A null message removes the message view from the scroll view and hides the content
			// panel; an empty but non-null message is still shown.
			if (message != null)
			{
				messageView.setText(message);
			}
			else
			{
				messageView.setVisibility(View.GONE);
				scrollView.removeView(messageView);
				contentPanel.setVisibility(View.GONE);
			}
		}
	}

	private boolean setupButtons()
	{
		int whichButtons = 0;

		positiveButton = (Button) window.findViewById(R.id.button1);
		positiveButton.setOnClickListener(buttonClickListener);

		if (TextUtils.isEmpty(positiveButtonText))
		{
			positiveButton.setVisibility(View.GONE);
		}
		else
		{
			positiveButton.setText(positiveButtonText);
			positiveButton.setVisibility(View.VISIBLE);
			whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
		}

		negativeButton = (Button) window.findViewById(R.id.button2);
		negativeButton.setOnClickListener(buttonClickListener);

		if (TextUtils.isEmpty(negativeButtonText))
		{
			negativeButton.setVisibility(View.GONE);
		}
		else
		{
			negativeButton.setText(negativeButtonText);
			negativeButton.setVisibility(View.VISIBLE);
			whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
		}

		neutralButton = (Button) window.findViewById(R.id.button3);
		neutralButton.setOnClickListener(buttonClickListener);

		if (TextUtils.isEmpty(neutralButtonText))
		{
			neutralButton.setVisibility(View.GONE);
		}
		else
		{
			neutralButton.setText(neutralButtonText);
			neutralButton.setVisibility(View.VISIBLE);
			whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
		}

		// Centering happens only when exactly one button is visible, i.e. whichButtons 1, 2 or 4;
		// combinations such as 3 keep the layout's placement.
		if (whichButtons == BIT_BUTTON_POSITIVE)
		{
			centerButton(positiveButton);
		}
		else if (whichButtons == BIT_BUTTON_NEGATIVE)
		{
			centerButton(negativeButton);
		}
		else if (whichButtons == BIT_BUTTON_NEUTRAL)
		{
			centerButton(neutralButton);
		}

		return whichButtons != 0;
	}

	private void centerButton(Button button)
	{
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.weight = 0.5f;
		button.setLayoutParams(params);
	}

	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener, Message msg)
	{

		// A listener without an explicit Message is wrapped into one whose what is the button
		// constant and whose obj is the listener, which DialogHandler later unpacks; a supplied
		// msg is used as is and the listener is ignored.
		if (msg == null && listener != null)
		{
			msg = handler.obtainMessage(whichButton, listener);
		}

		switch (whichButton)
		{
			case DialogInterface.BUTTON_POSITIVE:
			{
				positiveButtonText = text;
				positiveButtonMessage = msg;
			}
			break;
			case DialogInterface.BUTTON_NEUTRAL:
			{
				neutralButtonText = text;
				neutralButtonMessage = msg;
			}
			break;
			case DialogInterface.BUTTON_NEGATIVE:
			{
				negativeButtonText = text;
				negativeButtonMessage = msg;
			}
			break;
			// Only the three DialogInterface button constants are accepted.
			default:
			{
				throw new IllegalArgumentException("Button does not exist");
			}
		}
	}

	public void setIcon(int resId)
	{
		iconDrawable = null;
		// Setting a resource id clears any drawable, and the other overload clears the id, so
		// setupTitle sees at most one icon source.
		iconId = resId;

		if (iconView != null)
		{
			if (resId != 0)
			{
				iconView.setImageResource(iconId);
			}
			else
			{
				// After installContent, 0 hides the icon view.
				iconView.setVisibility(View.GONE);
			}
		}
	}

	public void setIcon(Drawable icon)
	{
		iconDrawable = icon;
		iconId = 0;

		if (iconView != null)
		{
			if (icon != null)
			{
				iconView.setImageDrawable(icon);
			}
			else
			{
				iconView.setVisibility(View.GONE);
			}
		}
	}

	private final Button.OnClickListener buttonClickListener = new Button.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Message m = null;
			if (v == positiveButton && positiveButtonMessage != null)
			{
				// A copy is sent so the stored message can be sent again on later clicks.
				m = Message.obtain(positiveButtonMessage);
			}
			else if (v == negativeButton && negativeButtonMessage != null)
			{
				m = Message.obtain(negativeButtonMessage);
			}
			else if (v == neutralButton && neutralButtonMessage != null)
			{
				m = Message.obtain(neutralButtonMessage);
			}
			if (m != null)
			{
				m.sendToTarget();
			}

			// Post a message so we dismiss after the above handlers are executed
			handler.obtainMessage(1, dialogInterface)
				.sendToTarget();
		}
	};

	private final class DialogHandler extends Handler
	{

		private WeakReference<DialogInterface> dialogRef;

		public DialogHandler(DialogInterface dialog)
		{
			dialogRef = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The DialogInterface button constants are negative, so what 1 is free for the dismiss
			// request queued after each click.
			switch (msg.what)
			{

				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
					((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
					break;

				// dismiss request
				case 1:
					((DialogInterface) msg.obj).dismiss();
			}
		}
	}
}
