package com.lanraria.ui.view.web;

import android.graphics.Bitmap;

/**
 * One entry of WebBackForwardListInterface.
 */
public interface WebHistoryItemInterface {
	public Bitmap getFavicon();
	public String getOriginalUrl();
	public String getTitle();
	public String getUrl();
}
