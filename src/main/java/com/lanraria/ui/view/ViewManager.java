package com.lanraria.ui.view;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The views of one app, each under an integer id. They are children of the root given to setRoot,
 * which must be a FrameLayout: each view is placed by the margins and size of its ViewData and
 * stacked by ZIndex. Ids start at 1 and are never reused, so 0 never names a view.
 */
public class ViewManager {

	ViewGroup root;
	int lastId = 0;
	final Map<Integer, ViewData> views = new ConcurrentHashMap<Integer, ViewData>();

	@Inject
	public ViewManager() {
	}

	public void setRoot(ViewGroup root) {
		this.root = root;
	}

	public ViewGroup getRoot() {
		return root;
	}

	synchronized int nextId() {
		return ++lastId;
	}

	/**
	 * Adds the view to the root under id. Layout params the view already has (margins and size) are
	 * taken over into its ViewData; a view without them fills the root.
	 */
	void add(int id, View view) {
		ViewData viewData = new ViewData();
		viewData.Root = view;
		viewData.Parent = root;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			viewData.Left = margins.leftMargin;
			viewData.Top = margins.topMargin;
			viewData.RightMargin = margins.rightMargin;
			viewData.BottomMargin = margins.bottomMargin;
			viewData.Width = margins.width;
			viewData.Height = margins.height;
		} else {
			viewData.Width = ViewGroup.LayoutParams.MATCH_PARENT;
			viewData.Height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		views.put(id, viewData);
		root.addView(view, generateLayoutParams(root, viewData.Left, viewData.Top, viewData.Width, viewData.Height, viewData.RightMargin, viewData.BottomMargin));
		reorderViews(root);
	}

	public View findView(int id) {
		ViewData viewData = views.get(id);
		return viewData == null ? null : viewData.Root;
	}

	public ViewData findViewData(int id) {
		return views.get(id);
	}

	/**
	 * Returns 0 for a view that is not held here.
	 */
	public int findId(View view) {
		for (Map.Entry<Integer, ViewData> entry : views.entrySet()) {
			if (entry.getValue().Root == view)
				return entry.getKey();
		}
		return 0;
	}

	public ViewGroup.LayoutParams generateLayoutParams(ViewParent parent, int left, int top, int width, int height, int rightMargin, int bottomMargin) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.setMargins(left, top, rightMargin, bottomMargin);
		return params;
	}

	public void updatePositionAndSize(ViewData viewData) {
		if (viewData.Locked)
			return;
		viewData.Root.setLayoutParams(generateLayoutParams(viewData.Parent, viewData.Left, viewData.Top, viewData.Width, viewData.Height, viewData.RightMargin, viewData.BottomMargin));
		// The clip is kept in parent coordinates, so it moves into the view's own coordinates again.
		if (viewData.ClipRect != null)
			applyClipRect(viewData);
	}

	/**
	 * Stacks the views of parent by ZIndex, the highest on top; equal ZIndex keeps creation order.
	 */
	public void reorderViews(ViewGroup parent) {
		List<Map.Entry<Integer, ViewData>> siblings = new ArrayList<Map.Entry<Integer, ViewData>>();
		for (Map.Entry<Integer, ViewData> entry : views.entrySet()) {
			if (entry.getValue().Parent == parent)
				siblings.add(entry);
		}
		Collections.sort(siblings, new Comparator<Map.Entry<Integer, ViewData>>() {
			@Override
			public int compare(Map.Entry<Integer, ViewData> lhs, Map.Entry<Integer, ViewData> rhs) {
				int byZIndex = Integer.compare(lhs.getValue().ZIndex, rhs.getValue().ZIndex);
				return byZIndex != 0 ? byZIndex : Integer.compare(lhs.getKey(), rhs.getKey());
			}
		});
		for (Map.Entry<Integer, ViewData> entry : siblings)
			entry.getValue().Root.bringToFront();
	}

	/**
	 * rect is in parent coordinates. Only the part of the view inside it is drawn.
	 */
	public void createOrUpdateClipRect(ViewData viewData, Rect rect) {
		viewData.ClipRect = new Rect(rect);
		applyClipRect(viewData);
	}

	public void removeClipRect(ViewData viewData) {
		viewData.ClipRect = null;
		viewData.Root.setClipBounds(null);
	}

	private void applyClipRect(ViewData viewData) {
		Rect clip = new Rect(viewData.ClipRect);
		clip.offset(-viewData.Left, -viewData.Top);
		viewData.Root.setClipBounds(clip);
	}

	/**
	 * Takes the view out of the layout and then lets a Removable view release what it holds.
	 * Unknown ids are ignored.
	 */
	public void remove(int id) {
		ViewData viewData = views.remove(id);
		if (viewData == null)
			return;
		viewData.Parent.removeView(viewData.Root);
		if (viewData.Root instanceof Removable)
			((Removable) viewData.Root).remove();
	}

	/**
	 * Removing a view can remove others (a web view's object model removes the views it created),
	 * so this works on a copy of the ids.
	 */
	public void removeAll() {
		for (int id : new ArrayList<Integer>(views.keySet()))
			remove(id);
	}
}
