/*
 * Finds views and the layout inflater through whichever Activity the ActivityProvider currently
 * holds; both calls need an Activity to have been attached first.
 */
package com.lanraria.core;

import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;

public class ViewFinder {
	final ActivityProvider activityProvider;

	@Inject
	public ViewFinder(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}

	public View findView(int id) {
		return activityProvider.getActivity().findViewById(id);
	}

	public LayoutInflater getInflater() {
		return activityProvider.getActivity().getLayoutInflater();
	}

}
