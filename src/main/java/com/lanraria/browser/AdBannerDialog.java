/*
 * Shows a banner popup on a repeating timer and opens the banner's link when its image is tapped.
 * The constructor builds the view once and loads the first banner. startRotation then schedules a
 * task whose ticks post to the handler created on the constructing thread. Each post attaches the
 * popup to the container given to setContainer or, when none is set, to the window manager as an
 * overlay window, and detaches it after displayDuration. The banners list also serves as the lock
 * for timer and index. Closing, tapping outside or following the link only hide the view, and the
 * timed removal still detaches it.
 */
package com.lanraria.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.core.LauncherController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AdBannerDialog {

	
	@Inject
	public AdBannerDialog (Context context, WindowManager windowManager, LayoutInflater inflater, LauncherController componentManager) {
		this.context = context;
		this.windowManager = windowManager;
		this.inflater = inflater;
		this.componentManager = componentManager;
		// Locale.equals needs an exact match with en_US, so any other locale, including English
		// with no country, takes the closable branch in createView.
		isUs = Locale.getDefault().equals(Locale.US);
		
		banners = new ArrayList<BannerItem>(1);
		handler = new Handler();
		
		// The list of banners and their linked URLs.
		banners.add(new BannerItem(R.drawable.browser_banner, R.string.product_url));

		// createView must run before advanceBanner, which sets the image on bannerImage, a field
		// only createView assigns.
		createView();
		
		// Render a banner right away.
		advanceBanner();
	}
	
	// This timer periodically (every rotatePeriod) shows the dialog.
	Timer timer;
	
	/**
	 * Cancels any running timer first, so repeated calls never stack schedules. With the defaults
	 * the first showing comes after 120000 - 15000 = 105000 ms, then every 120000 ms.
	 */
	public void startRotation() {
		synchronized(banners) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new BannerRotateTask(), rotatePeriod - displayDuration, rotatePeriod);
		};
	}
	
	/**
	 * Stops future ticks only; a popup already attached is still detached by its pending delayed
	 * removal.
	 */
	public void stopRotation() {
		synchronized(banners) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}		
		};
	}
	
	/**
	 * Runs on the Timer's background thread, so all view work is posted to handler instead of done
	 * here.
	 */
	private class BannerRotateTask extends TimerTask {

		@Override
		public void run() {
			// Read once so that the add and the delayed remove use the same parent even if
			// setContainer changes container in between.
			final ViewGroup target = container;
			if (target == null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								try {
									// The window type is TYPE_APPLICATION_OVERLAY from API 26 and
									// TYPE_SYSTEM_ERROR below it. FLAG_NOT_FOCUSABLE leaves key
									// input with the app underneath, and FLAG_WATCH_OUTSIDE_TOUCH
									// produces the ACTION_OUTSIDE events handled in createView.
									windowManager.addView(popupView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR , LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT));
									// Visibility is reset because the close button, outside touch
									// and link click set GONE but leave the view attached.
									popupView.setVisibility(View.VISIBLE);
									popupView.postDelayed(new Runnable() {
										@Override
										public void run() {
											windowManager.removeView(popupView);
										}
									}, displayDuration);
								}
								catch (IllegalStateException ex) {
									// Thrown if the popup is already attached to the window manager.
								}
							}
						});
			}
			else {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								// No exception is caught in this branch, so popupView must have no
								// parent when a tick arrives.
								target.addView(popupView);
								popupView.setVisibility(View.VISIBLE);
								popupView.postDelayed(new Runnable() {
									@Override
									public void run() {
										target.removeView(popupView);
									}
								}, displayDuration);
							}
						});
			}
		}
	}
	
	// Advances the image we'll display.
	private void advanceBanner() {
		synchronized(banners) {
		// Wraps to 0 past the end. With the single banner, index is (0 + 1) % 1 = 0 on every call.
		index = (index + 1) % banners.size();
		}
		currentBanner = banners.get(index);
		bannerImage.setImageResource(currentBanner.getDrawableRes());
	}

	/**
	 * Read on the next tick. Passing null switches back to the overlay window.
	 */
	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	/**
	 * Inflated with a null parent so either branch of the rotate task can attach it.
	 */
	private View createView() {
		popupView = (ViewGroup)inflater.inflate(R.layout.unlicensed_dialog, null);
		
		ImageButton closeBtn = ((ImageButton)popupView.findViewById(R.id.cancel));
		TextView text = ((TextView)popupView.findViewById(org.xwalk.core.R.id.text));
		
		bannerImage = (ImageView)popupView.findViewById(R.id.image);
		bannerImage.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = componentManager.createLaunchIntent();
						i.setAction(Intent.ACTION_VIEW);
						// The URL is read from currentBanner at click time, so it follows
						// whichever banner advanceBanner last selected.
						i.setData(Uri.parse(context.getResources().getString(currentBanner.getLinkRes())));
						context.startActivity(i);
						// Hides without removing; the rotate task's delayed removal still detaches
						// the view.
						popupView.setVisibility(View.GONE);
					}});
		
		// For US users, we don't allow users to close the banner.
		if (isUs){
			text.setText(R.string.browser_ads_notification_us);
			closeBtn.setVisibility(View.GONE);
		}
		// For intl users we allow them to hide the banner.
		else {
			closeBtn.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							popupView.setVisibility(View.GONE);
						}});
	
			// ACTION_OUTSIDE comes from the FLAG_WATCH_OUTSIDE_TOUCH flag on the overlay window,
			// so this path hides the banner in overlay mode.
			popupView.setOnTouchListener( new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getActionMasked()) {
					case MotionEvent.ACTION_OUTSIDE:
						popupView.setVisibility(View.GONE);
						break;
					}
					// Returning false leaves the event unconsumed.
					return false;
				}
			});
		}
		
		
		return popupView;
	}	
	
	ImageView bannerImage;
	BannerItem currentBanner;
	ViewGroup popupView;
	WindowManager windowManager;
	LayoutInflater inflater;
	ViewGroup container;
	boolean isUs;
	Handler handler;
	Context context;
	LauncherController componentManager;
	
	List<BannerItem> banners;
	int index;
	
	// Controls how often the banner is shown and for how long.
	static long rotatePeriod = 2 * 60 * 1000;
	/**
	 * Both values are static and mutable, so a change affects every instance but only timers
	 * created afterwards. displayDuration must not exceed rotatePeriod, or the first delay passed
	 * to scheduleAtFixedRate is negative and the call throws IllegalArgumentException.
	 */
	static long displayDuration = 15 * 1000;
	
	/**
	 * Holds two resource ids, not values: one for the image and one for a string that holds the
	 * link URL.
	 */
	private class BannerItem {
		public BannerItem(int drawable, int link) {
			drawableRes = drawable;
			linkRes = link;
		}
		
		// Drawable resource id for the banner image.
		int drawableRes;
		
		public int getLinkRes() {
			return linkRes;
		}

		public int getDrawableRes() {
			return drawableRes;
		}

		// R.STRING Resource id for the link URL.
		int linkRes;
	}
	
}
