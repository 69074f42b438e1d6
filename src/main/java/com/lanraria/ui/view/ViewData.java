package com.lanraria.ui.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placement of one view held by ViewManager. Left and Top are the distances from the top left
 * corner of Parent, Width and Height are pixels or ViewGroup.LayoutParams.MATCH_PARENT, and the
 * margins shrink a MATCH_PARENT size. Changes take effect with ViewManager.updatePositionAndSize,
 * which does nothing while Locked is set. ClipRect is in Parent coordinates and null when the view
 * is not clipped. Root is the view itself.
 */
public class ViewData {
	public int Left;
	public int Top;
	public int Width;
	public int Height;
	public int RightMargin;
	public int BottomMargin;
	public int ZIndex;
	public boolean Locked;
	public Rect ClipRect;
	public ViewGroup Parent;
	public View Root;
}
